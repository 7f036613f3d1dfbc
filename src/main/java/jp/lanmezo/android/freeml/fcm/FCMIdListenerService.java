/*
 * Re-registers the push token with the Freeml server whenever Firebase issues a new one, but only
 * when ParamUtil's parameters already hold a user id.
 */
package jp.lanmezo.android.freeml.fcm;

import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceIdService;

import jp.lanmezo.android.freeml.util.ApplicationUtil;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.util.Utils;

public class FCMIdListenerService extends FirebaseInstanceIdService {
    private static final String TAG = "FCMIdListenerService";

    /**
     * トークンの更新があったときに来る。
     */
    @Override
    public void onTokenRefresh() {
        Log.d(TAG, "Refreshed token");

        String userId = ParamUtil.getParams().getUserId();
        if(userId != null) {
            // Failures while fetching the token, reading the version or registering are printed
            // and dropped, so these exceptions do not escape the refresh callback.
            try {
                String token = FCMHelper.getFcmToken();
                Context context = ApplicationUtil.getContext();
                String version = Utils.getVersionName(context);
                FCMHelper.registerToFreeml(token, userId, version);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
