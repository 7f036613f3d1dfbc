/*
 * Static helpers that send Google Analytics event and screen-view hits through a given Tracker and
 * log each hit that is sent. A null tracker makes either call a silent no-op, so callers can pass
 * one that may not be set up.
 */
package jp.lanmezo.android.freeml.util;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 *
 * GoogleAnalyticsの計測ロジックをまとめる
 */

public class AnalyticsUtil {
    public AnalyticsUtil(){}

    // GAイベント計測を設定
    public static void setupEvent(Tracker tracker, String categoryId, String actionId, String labelId) {
        // Category, action and label go out as given even when null; only the tracker is checked.
        if(tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(categoryId)
                    .setAction(actionId)
                    .setLabel(labelId)
                    .build());
            DebugLog.i("GA Event: " + categoryId + " - " + actionId + " - " + labelId);
        }
    }

    // GA画面計測を設定
    public static void setupScreen(Tracker tracker, String screenId) {
        // Setting the screen name first makes it part of the screen-view hit built right after,
        // and of later hits from this tracker.
        if(tracker != null && screenId != null) {
            tracker.setScreenName(screenId);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
            DebugLog.i("GA Screen: " + screenId);
        }
    }
}
