/*
 * Sends the device's advertising ID to a recording endpoint as an HTTP GET, together with an
 * optional user ID, the package name, an ad-tracking flag and a debug flag, but only when
 * something has changed. Each record call starts a one-shot background task. doInBackground reads
 * the ID and asks shouldSend to compare it with values kept in a private preferences file, then
 * send issues the request. Only an HTTP 200 reply stores the ID, user ID and time, so a failed
 * send is retried on the next call. The last send time is also cached in a static field shared by
 * all instances.
 */
package jp.lanmezo.android.freeml;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * AAIDをサーバに送信する
 */
public class AAIDRecorder extends AsyncTask<Void, Void, Void> {

    /**
     * Preference keys for the last ID that was sent successfully, the user ID sent with it, and
     * the send time in epoch milliseconds.
     */
    private static final String GMOM_AAID = "GMOM_AAID";
    private static final String GMOM_AAID_USER_ID = "GMOM_AAID_USER_ID";
    private static final String GMOM_AAID_RECORDED_AT = "GMOM_AAID_RECORDED_AT";

    /**
     * Last send time, shared across tasks; 0 means it has not been read yet or nothing was ever
     * sent, and hasExpired fills it from preferences.
     */
    private static long recordedAt;

    private final Context context;
    private final String userId;
    private final boolean isDebug;

    public static void record(@NonNull Context context, boolean isDebug) {

        record(context, null, isDebug);
    }

    public static void record(@NonNull Context context, @Nullable String userId, boolean isDebug) {

        // Each call builds a new task, because an AsyncTask instance can only be executed once.
        new AAIDRecorder(context, isDebug, userId).execute();
    }

    private AAIDRecorder(Context context, boolean isDebug, @Nullable String userId) {
        this.context = context;
        this.userId = null == userId ? "" : userId;
        this.isDebug = isDebug;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The advertising ID lookup blocks and throws on the main thread, which is why it runs
            // here; any failure, including a null ID, lands in the catch below and nothing is
            // sent.
            AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            final String adId = advertisingIdInfo.getId();
            final SharedPreferences prefs = context.getSharedPreferences("AAIDRecorder", Context.MODE_PRIVATE);

            // oldAdId is only the value reported as "old"; shouldSend gets the stored value read
            // again, so blanking it below cannot turn a repeat into a first send.
            String oldAdId = prefs.getString(GMOM_AAID, "");
            // IDが同じなら古いIDはなしとする
            if (adId.equals(oldAdId)) oldAdId = "";

            if (!adId.isEmpty() && shouldSend(adId, prefs, prefs.getString(GMOM_AAID, ""))) {
                send(adId,
                        oldAdId,
                        !advertisingIdInfo.isLimitAdTrackingEnabled(),
                        prefs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns true for a first send (nothing stored), a changed ID, a send older than a week, or a
     * different user ID. The checks run in that order, so the expiry check is skipped when an
     * earlier case already applies.
     */
    private boolean shouldSend(String adId, SharedPreferences prefs, String oldId) {

        if (oldId.isEmpty()) {
            // 初回
            return true;
        }

        if (!adId.equals(oldId)) {
            // IDが変わった
            return true;
        }

        if (hasExpired(prefs)) {
            // 有効期限切れ
            return true;
        }

        // Userが変わった
        return userIdHasChanged(prefs);
    }

    private boolean userIdHasChanged(SharedPreferences prefs) {
        return !prefs.getString(GMOM_AAID_USER_ID, "").equals(userId);
    }

    /**
     * IO failures are swallowed and nothing is saved, so the next record call tries again; the
     * connection is released in finally either way.
     */
    private void send(String adId, String oldId, boolean isGaid, SharedPreferences prefs) {

        HttpURLConnection conn = null;
        try {
            conn = prepareConnection(adId, oldId, isGaid);
            conn.connect();
            final int responseCode = conn.getResponseCode();

            if (HttpURLConnection.HTTP_OK == responseCode) {
                saveResult(adId, prefs);
            }
        } catch (IOException ignored) {

        } finally {
            if (null != conn) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {}
            }
        }
    }

    private void saveResult(String adId, SharedPreferences prefs) {

        final SharedPreferences.Editor edt = prefs.edit();
        edt.putString(GMOM_AAID, adId);
        edt.putString(GMOM_AAID_USER_ID, userId);
        // Updating the static cache here keeps later tasks in this process from checking expiry
        // against an older time.
        recordedAt = System.currentTimeMillis();
        edt.putLong(GMOM_AAID_RECORDED_AT, recordedAt);
        edt.apply();
    }

    private boolean hasExpired(SharedPreferences prefs) {

        /* 1週間以上経過した場合は通信を行う
         *
         * recordedAt == 0 は未記録を意味します。
         */
        recordedAt = recordedAt > 0 ? recordedAt : prefs.getLong(GMOM_AAID_RECORDED_AT, 0);
        // 7 × 24 × 3600 × 1000 = 604,800,000 ms, one week; the product still fits in an int before
        // it is widened to long.
        final long expiredAtMs = 7 * 24 * 3600 * 1000;

        // Example: a send 8 days ago gives 691,200,000 ms elapsed, which is over 604,800,000, so
        // the result is true.
        return recordedAt == 0 || System.currentTimeMillis() - recordedAt > expiredAtMs;
    }

    private HttpURLConnection prepareConnection(String adId, String oldId, boolean isGaid) throws IOException {
        // enabled is true when the user has not limited ad tracking.
        final String enabled = isGaid ? "true" : "false";
        final String debug = isDebug ? "true" : "false";
        final String parameters = String.format("id=%s&old=%s&userId=%s&enabled=%s&package=%s&debug=%s",
                urlEncode(adId),
                urlEncode(oldId),
                urlEncode(userId),
                enabled,
                urlEncode(context.getPackageName()),
                debug);
        // The freeml.aaid system property can override the endpoint. The four text values are
        // URL-encoded as UTF-8, while the two flags are already plain.
        final URL url = new URL(System.getProperty("freeml.aaid", "http://127.0.0.1:18080/aaid/record.html") + "?" + parameters);
        return (HttpURLConnection) url.openConnection();
    }

    private String urlEncode(String str) throws UnsupportedEncodingException {
        return URLEncoder.encode(str, "UTF-8");
    }
}
