/*
 * Keeps one shared Volley RequestQueue and the Context in static fields, plus common headers and
 * parameters set by callers. getInstance creates the singleton on its first call, and the
 * constructor stores the Context and creates the queue if none exists yet. Requests go through
 * addToRequestQueue, which logs the URL and then adds them to that queue. isNetworkConnected and
 * getRequestQueue both read sContext, so getInstance must have run first, as CommonApplication
 * does in onCreate.
 */
package jp.lanmezo.android.freeml.common.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;

import jp.lanmezo.android.freeml.util.DebugLog;
import jp.lanmezo.android.freeml.common.util.Utils;

public class NetworkUtils {

    /**
     * Overwritten by every constructor call, while the queue is created only once, from whichever
     * Context was set first.
     */
    private static Context sContext;

    private static NetworkUtils sInstance;
    private static RequestQueue sRequestQueue;

    private static HashMap<String, String> commonHeaders;
    private static HashMap<String, String> commonParams;

    /**
     * NetworkUtilsを取得する
     */
    public static synchronized NetworkUtils getInstance(Context context) {
        // synchronized on the class, so concurrent first calls create a single instance; the
        // public constructor can still make more.
        if (sInstance == null) {
            sInstance = new NetworkUtils(context);
        }
        return sInstance;
    }

    /**
     * コンストラクタ
     */
    public NetworkUtils(Context context) {
        initNetworkConfig(context);
    }

    /**
     * ネットワークに接続されているか
     */
    public static boolean isNetworkConnected() {
        // Before any instance exists, sContext is null, so the call throws and the catch returns
        // false.
        try {
            ConnectivityManager mConnectivity = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            return (mConnectivity.getActiveNetworkInfo() != null &&
                    mConnectivity.getActiveNetworkInfo().isAvailable() &&
                    mConnectivity.getActiveNetworkInfo().isConnected());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 共通ヘッダー項目の設定
     */
    public static void setCommonHeaders(HashMap<String, String> commonHeaders) {
        NetworkUtils.commonHeaders = commonHeaders;
    }

    /**
     * 共通パラメータ項目の設定
     */
    public static void setCommonParams(HashMap<String, String> commonParams) {
        NetworkUtils.commonParams = commonParams;
    }

    /**
     * RequestQueueを取得する
     */
    public RequestQueue getRequestQueue() {
        if (sRequestQueue == null) {
            // Built once from the application Context of sContext; every later call returns this
            // same queue.
            sRequestQueue = Volley.newRequestQueue(sContext.getApplicationContext());
        }
        return sRequestQueue;
    }

    /**
     * HashMapに設定された共通ヘッダー項目を返す
     */
    public HashMap<String, String> getCommonHeaders() {
        // null until setCommonHeaders is called; the returned map is the same object that was set.
        return commonHeaders;
    }

    /**
     * HashMapに設定された共通パラメータ項目を返す
     */
    public HashMap<String, String> getCommonParams() {
        return commonParams;
    }

    /**
     * 共通ヘッダー項目をログ出力する
     */
    public static void logHeaders(HashMap<String, String> headers) {
        if (DebugLog.isDebuggable()) {
            DebugLog.i("----------- API HEADER ------------");
            Utils.log(headers);
        }
    }

    /**
     * リクエストキューにAddする
     */
    public <T> void addToRequestQueue(Request<T> request) {
        DebugLog.i("Request: " + request.getUrl());
        getRequestQueue().add(request);
    }

    /**
     * ネットワーク設定初期化
     */
    public void initNetworkConfig(Context context) {
        NetworkUtils.sContext = context;
        // getRequestQueue reads sContext, so the line above must assign it first.
        NetworkUtils.sRequestQueue = getRequestQueue();
    }

    @NonNull
    public static String getErrorMessage(VolleyError error) {
        String body = "";
        // Decodes the response bytes with the platform default charset. When the error, its
        // response or its data is null, the result is the empty string.
        if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
            body = new String(error.networkResponse.data);
        }
        return body;
    }

}
