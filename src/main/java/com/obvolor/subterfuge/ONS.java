/*
 * Sets up OneSignal push notifications and forwards their results to native methods. init marks
 * itself as called, then posts two runnables to the UI thread. The first runnable initializes
 * OneSignal with the notification-opened handler and optional debug logging. The second registers
 * for the user and registration ids, which go to IdsAvailableCallback. When a notification is
 * opened, its message and extra data are converted to byte arrays by CTypes and passed to
 * ONSNotificationOpenedCallback.
 */
package com.obvolor.subterfuge;

import android.app.Activity;
import android.util.Log;

import com.onesignal.OneSignal;
import com.obvolor.subterfuge.util.CTypes;

import org.json.JSONObject;

public class ONS {

    private Activity activity;
    private boolean initCalled;
    private String userId;
    private String registrationId;

    ONS(Activity activity) {
        this.activity = activity;
        this.initCalled = false;
    }

    public void init(final String appId, final String googleProjectNumber, final boolean debug) {

        Log.i("sub", "OneSignal init");
        // This flag is set before the UI-thread work runs, so initCalled() reports true even
        // before OneSignal.init has executed.
        initCalled = true;

        activity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        OneSignal.init(activity, googleProjectNumber, appId, new SubterfugeNotificationOpenedHandler());
                        if (debug)
                            OneSignal.setLogLevel(OneSignal.LOG_LEVEL.DEBUG, OneSignal.LOG_LEVEL.DEBUG);
                    }
                }
        );

        // Posted after the init runnable, and the UI thread runs posted work in order, so the ids
        // are requested only after OneSignal.init.
        activity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
                            @Override
                            public void idsAvailable(String userId, String registrationId) {
                                IdsAvailableCallback(userId, registrationId);
                            }
                        });
                    }
                }
        );
    }

    public boolean initCalled() {
        return initCalled;
    }

    private class SubterfugeNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
        // This fires when a notification is opened by tapping on it.
        @Override
        public void notificationOpened(String message, JSONObject additionalData, boolean isActive) {
            // Both values are handed to native code as byte arrays rather than Java strings or
            // JSON objects.
            byte[] messageBytes = CTypes.CStrFromString(message);
            byte[] additionalDataBytes = CTypes.CStrFromJSONObject(additionalData);
            ONSNotificationOpenedCallback(messageBytes, additionalDataBytes, isActive);
        }
    }

    public native void IdsAvailableCallback(String userId, String registrationId);

    public native void ONSNotificationOpenedCallback(byte[] message, byte[] additionalData, boolean isActive);
}
