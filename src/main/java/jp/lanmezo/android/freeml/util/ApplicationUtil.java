package jp.lanmezo.android.freeml.util;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.common.CommonApplication;

/**
 * The application: the request queue (CommonApplication), the local ORM database and the
 * analytics trackers.
 */
public class ApplicationUtil extends CommonApplication {

    public enum TrackerName {
        APP_TRACKER
    }

    private static ApplicationUtil instance;

    // チャット画面表示中はプッシュ通知を出さない
    public boolean isChatViewActive = false;

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    public ApplicationUtil() {
        super();
        instance = this;
    }

    public static ApplicationUtil getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }

    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {
            trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker));
        }
        return trackers.get(trackerId);
    }
}
