// Stand-in for the Crashlytics kit that catches native crashes; the crash reporting service is
// not rebuilt, so this kit only takes its place among the started kits.
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
