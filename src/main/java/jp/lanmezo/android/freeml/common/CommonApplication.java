/*
 * Application class that keeps a static reference to itself and sets up the shared network queue
 * at startup.
 */
package jp.lanmezo.android.freeml.common;

import android.support.multidex.MultiDexApplication;

import jp.lanmezo.android.freeml.common.api.NetworkUtils;

public class CommonApplication extends MultiDexApplication {

    private static CommonApplication instance;

    public static CommonApplication getInstance() {
        return instance;
    }

    public CommonApplication() {
        super();
        // Set in the constructor, so getInstance returns this object even before onCreate runs.
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Volleyのリクエストを貯めておくキューを作成
        NetworkUtils.getInstance(getApplicationContext());
    }
}
