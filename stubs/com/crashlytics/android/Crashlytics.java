// Stand-in for the Crashlytics crash reporting kit: its core keeps the keys and the user's
// identity that a crash report would carry. Nothing is sent anywhere.
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

import io.fabric.sdk.android.Fabric;

public class Crashlytics {
    public final Core core = new Core();

    // The kit that Fabric was started with, or null before that.
    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    public static class Core {
        private final Map<String, String> keys = new HashMap<>();
        private String userIdentifier, userEmail, userName;

        public synchronized void setInt(String key, int value) {
            keys.put(key, Integer.toString(value));
        }

        public synchronized void setBool(String key, boolean value) {
            keys.put(key, Boolean.toString(value));
        }

        public synchronized void setFloat(String key, float value) {
            keys.put(key, Float.toString(value));
        }

        public synchronized void setString(String key, String value) {
            keys.put(key, value);
        }

        public synchronized void setUserIdentifier(String value) {
            userIdentifier = value;
        }

        public synchronized void setUserEmail(String value) {
            userEmail = value;
        }

        public synchronized void setUserName(String value) {
            userName = value;
        }

        public synchronized String getKey(String key) {
            return keys.get(key);
        }

        public synchronized String getUserIdentifier() {
            return userIdentifier;
        }

        public synchronized String getUserEmail() {
            return userEmail;
        }

        public synchronized String getUserName() {
            return userName;
        }
    }
}
