// Stand-in for Crashlytics (a crash-report service, not served): the kit and its log calls, kept
// in this process only.
package com.crashlytics.android;

public class Crashlytics {

    private static volatile String sUserIdentifier;

    public static void log(String message) {
    }

    public static void setUserIdentifier(String identifier) {
        sUserIdentifier = identifier;
    }
}
