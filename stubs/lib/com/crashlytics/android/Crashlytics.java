// Stand-in for Crashlytics: crash reporting is not sent anywhere; callers log locally themselves.
package com.crashlytics.android;

public final class Crashlytics {

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        // Nothing is reported to a remote service.
    }
}
