package jp.lanmezo.android.freeml;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.analytics.Tracker;

import jp.lanmezo.android.freeml.util.AnalyticsUtil;
import jp.lanmezo.android.freeml.util.ApplicationUtil;

/**
 * Base of the app's screens: the analytics tracker, the ad hook and the
 * preSetContentView / initView / initData steps of onCreate.
 */
public class BaseActivity extends Activity {

    protected Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preSetContentView();
        initView();
        initData();
    }

    protected void preSetContentView() {
    }

    protected void initView() {
    }

    protected void initData() {
    }

    // Googleアナリティクスの画面計測
    protected void initGoogleAnalytics(String screenPath) {
        tracker = ((ApplicationUtil) getApplication()).getTracker(ApplicationUtil.TrackerName.APP_TRACKER);
        AnalyticsUtil.setupScreen(tracker, screenPath);
    }

    // 広告は表示しない
    protected void onCreateAd(Activity activity) {
    }
}
