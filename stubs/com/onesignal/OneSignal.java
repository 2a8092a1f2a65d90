// Stand-in for the OneSignal push notification service: there is no push server or registration
// here. init keeps what it is handed and gives this device a user id; the registration id stays
// null. notificationTapped is the one entry through which an arriving, tapped notification
// reaches the app, in place of the push server.
package com.onesignal;

import android.app.Activity;

import org.json.JSONObject;

import java.util.UUID;

public final class OneSignal {
    public enum LOG_LEVEL { NONE, DEBUG }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(String message, JSONObject additionalData, boolean isActive);
    }

    private static String googleProjectNumber, appId, userId;
    private static NotificationOpenedHandler openedHandler;
    private static IdsAvailableHandler idsHandler;
    private static LOG_LEVEL logCatLevel = LOG_LEVEL.NONE, visualLevel = LOG_LEVEL.NONE;
    private static boolean inForeground;

    private OneSignal() {
    }

    public static synchronized void init(Activity theActivity, String theGoogleProjectNumber,
                                         String theAppId, NotificationOpenedHandler handler) {
        googleProjectNumber = theGoogleProjectNumber;
        appId = theAppId;
        openedHandler = handler;
        // init is handed a running activity, so the app is in the foreground.
        inForeground = true;
        if (userId == null)
            userId = UUID.randomUUID().toString();
        if (idsHandler != null)
            answerIds();
    }

    public static synchronized void idsAvailable(IdsAvailableHandler handler) {
        idsHandler = handler;
        if (userId != null)
            answerIds();
    }

    private static void answerIds() {
        IdsAvailableHandler handler = idsHandler;
        idsHandler = null;
        handler.idsAvailable(userId, null);
    }

    public static synchronized void setLogLevel(LOG_LEVEL logCat, LOG_LEVEL visual) {
        logCatLevel = logCat;
        visualLevel = visual;
    }

    public static synchronized void onPaused() {
        inForeground = false;
    }

    public static synchronized void onResumed() {
        inForeground = true;
    }

    // A notification arrives and is tapped: the handler that init was given receives it.
    public static void notificationTapped(String message, JSONObject additionalData) {
        NotificationOpenedHandler handler;
        boolean isActive;
        synchronized (OneSignal.class) {
            handler = openedHandler;
            isActive = inForeground;
        }
        if (handler != null)
            handler.notificationOpened(message, additionalData, isActive);
    }

    public static synchronized String getAppId() {
        return appId;
    }

    public static synchronized String getGoogleProjectNumber() {
        return googleProjectNumber;
    }

    public static synchronized String getUserId() {
        return userId;
    }

    public static synchronized LOG_LEVEL getLogCatLevel() {
        return logCatLevel;
    }

    public static synchronized LOG_LEVEL getVisualLevel() {
        return visualLevel;
    }

    public static synchronized boolean isInForeground() {
        return inForeground;
    }
}
