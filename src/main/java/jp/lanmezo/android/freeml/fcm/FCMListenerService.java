/*
 * Turns an incoming FCM data message into a system notification. onMessageReceived passes the
 * data's "message" value to sendNotification. That method decodes the value and splits out the
 * message, user id, room local part, sequence and sender. It notifies only when GCMessaging lists
 * the user id, push is on for that user and room, and no chat screen is active. Vibration and the
 * LED follow per-room settings read from the same store.
 */
package jp.lanmezo.android.freeml.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.util.ApplicationUtil;
import jp.lanmezo.android.freeml.util.GCMessaging;
import jp.lanmezo.android.freeml.util.Logger;
import jp.lanmezo.android.freeml.util.UnicodeEscape;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMListenerService extends FirebaseMessagingService {
    private static final String TAG = "FCMListenerService";

    /**
     * Called when message is received.
     *
     * @param message FCMから来たメッセージ。
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Wrapping the data map in a JSONObject makes a missing "message" key surface as a
        // JSONException instead of a null.
        JSONObject jsonParam = new JSONObject(data);
        String messageContents = null;
        try {
            messageContents = jsonParam.getString("message");
        } catch (JSONException e) {
            Logger.e(e);
            // Without the key there is nothing to show.
            return;
        }
        sendNotification(messageContents);
    }

    private void sendNotification(String messageBody) {
        Context context = ApplicationUtil.getContext();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = getString(R.string.default_notification_channel_id);
        String channelTitle = getString(R.string.default_notification_channel_name);

        // Android O and later drop notifications posted to a channel that does not exist, so the
        // channel is created on every call; repeating this for an existing id does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelTitle, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        String userId = null;
        String decodeData = null;
        // The payload arrives URL-encoded as UTF-8 and then passes through UnicodeEscape, so both
        // layers are undone before splitting.
        try {
            decodeData = URLDecoder.decode(messageBody,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.e(e);
        }
        Log.d(TAG, "onMessage() data " + decodeData);

        decodeData = UnicodeEscape.decode(decodeData);
        String message, sender, localpart, sequence;
        message = sender = localpart = sequence = null;

        // Fields are separated by '|'. For "hi|u1|room|42|nick", message is hi, userId u1,
        // localpart room, sequence 42 and sender nick. With fewer than five fields every value
        // stays null, and fields past the fifth are ignored.
        String[] unicodedString = decodeData.split("\\|");
        if (unicodedString != null && unicodedString.length >= 5) {
            message = unicodedString[0];
            userId = unicodedString[1];
            localpart = unicodedString[2];
            sequence = unicodedString[3];
            sender = unicodedString[4];
            Log.d(TAG, "onMessage() message, userId, localpart, sequence, sender " + message + "," + userId + "," + localpart + "," + sequence + "," + sender);
        }

        // 自分が存在するかのリストにいなければ帰る
        if(!GCMessaging.isExistUserId(ApplicationUtil.getContext(), userId)) {
            Log.d(TAG, "onMessage() userIdリストに該当のuserIdが存在しないのでメッセージは表示しません。" + userId);
            return;
        }

        // pushEnable = 通知を出すかどうか
        boolean pushEnable = GCMessaging.getPushCheckbox(context, userId, localpart);

        // activeFlag = チャット画面を見ているかどうか
        boolean activeFlag = ApplicationUtil.getInstance().isChatViewActive;

        // A notification is posted only when the room's push setting is on and isChatViewActive is
        // false, so a chat already on screen gets no alert.
        if(pushEnable == true && activeFlag == false) {
            // クリックしたときのIntent情報を持つPendingIntentを作成
            Uri uri = Uri.parse("freeml://www.freeml.com?" + "user_id=" +
                    userId + "&" + "local_part=" + localpart + "&" + "sequence=" + sequence);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent intent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_ONE_SHOT);


            // Because the result is posted below with the fixed id 1, each new message replaces
            // the previous notification instead of stacking.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setTicker("freeml")
                    .setContentTitle("from " + sender)
                    .setContentText(message)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setContentIntent(intent)
                    .setAutoCancel(true);  // タップして消えるようにするには必須

            // vibrationEnable = バイブをするかどうか
            boolean vibrationEnable = GCMessaging.getVibrationCheckbox(context, userId, localpart);
            // The device vibrates at once, separately from the notification itself, whenever this
            // setting is on.
            if(vibrationEnable == true) {
                acVibration(context);
            }

            boolean ledEnable = GCMessaging.getLedCheckbox(context, userId, localpart);
            // The light blinks green, 300 ms on and 1000 ms off.
            if (ledEnable == true) {
                notificationBuilder.setLights(Color.GREEN, 300, 1000);
                notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
            }

            // notify(): 通知を表示し、タスクバーにアイコンを表示
            // 第1引数：任意のID
            // 第2引数：Notificationオブジェクト
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    /**
     * バイブを鳴らす。
     *
     * @param context コンテキスト。
     */
    private static void acVibration(Context context) {
        Log.d(TAG, "vibrationCheckbox true");
        // Pattern: wait 0 ms, vibrate 100 ms, pause 200 ms, vibrate 300 ms; the repeat index -1
        // plays it only once.
        long[] pattern = {0, 100, 200, 300};
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vib != null) {
            vib.vibrate(pattern, -1);
        }
    }
}
