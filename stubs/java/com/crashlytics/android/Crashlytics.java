// Stand-in for Crashlytics (a crash-report service, not served): the kit and its log calls, kept
// nowhere.
package com.crashlytics.android;

public class Crashlytics {

    public static void log(String message) {
    }

    public static void setUserIdentifier(String identifier) {
    }
}
