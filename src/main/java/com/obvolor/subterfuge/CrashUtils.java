/*
 * Static helpers that pass custom keys and user details to the Crashlytics core instance so that
 * crash reports carry them. Each helper makes exactly one Crashlytics call with its arguments.
 */
package com.obvolor.subterfuge;

import com.crashlytics.android.Crashlytics;

public class CrashUtils {

    /**
     * Key and value go straight through with no checks, as in every helper here.
     */
    static void setInt(String key, int value) {
        Crashlytics.getInstance().core.setInt(key, value);
    }

    static void setBool(String key, boolean value) {
        Crashlytics.getInstance().core.setBool(key, value);
    }

    static void setFloat(String key, float value) {
        Crashlytics.getInstance().core.setFloat(key, value);
    }

    static void setString(String key, String value) {
        Crashlytics.getInstance().core.setString(key, value);
    }

    static void setUserIdentifier(String value) {
        Crashlytics.getInstance().core.setUserIdentifier(value);
    }

    static void setUserEmail(String value) {
        Crashlytics.getInstance().core.setUserEmail(value);
    }

    static void setUserName(String value) {
        Crashlytics.getInstance().core.setUserName(value);
    }

}
