/*
 * Turns incoming Firebase data messages into system notifications that open a screen chosen by the
 * payload. Two payload shapes are handled. In the first, a top-level user_id matches the logged-in
 * user and notify_type picks the activity and its extras. In the second there is no top-level
 * user_id and "message" holds a JSON object; only chatNotify is acted on there, and it also sends
 * a "notification" broadcast. A notification is posted only when an intent was built and send_noti
 * is true, and the manager is kept in a static field so cancelNotification can remove it later by
 * ID.
 */
package stn.akj.app.sama.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

import model_classes.UserDetail;

import org.json.JSONException;
import org.json.JSONObject;

import stn.akj.app.sama.R;

public class MyFcmListenerService extends FirebaseMessagingService {
    /**
     * Static so cancelNotification can reach it without a service instance; it stays null until
     * the first notification is posted, and until then a cancel does nothing.
     */
    private static NotificationManager mNotificationManager;
    /**
     * Drawn once per service instance from 0 to 543253, so every notification posted by the same
     * instance shares this ID and a later one replaces the one shown before it.
     */
    private int NOTIFICATION_ID = new Random().nextInt(543254);

    public static void cancelNotification(int NOTIFICATION_ID) {
        if (mNotificationManager != null) mNotificationManager.cancel(NOTIFICATION_ID);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d("NotificationPush", "receive message: " + message);
        String from = message.getFrom();
        Log.d("NotificationPush", "receive from: " + from);

        Map<String, String> data = message.getData();
        Log.d("NotificationPush", "receive data: " + data);

        sendNotification(data);

    }

    private void sendNotification(Map<String, String> data) {
        boolean send_noti = false;
        String tabOpen = "";
        String title = "";
        String lat, lng, address, notify_type;
        Intent intent = null;
        String message = data.get("message");
        String user_id = data.get("user_id");
        // The preferences file is named after the app's name string, and the stored login ID
        // defaults to "" so equals below is never called on null.
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        String user_id_login = sharedPreferences.getString("user_id", "");


        // A payload without user_id yields null here, which never matches and falls through to the
        // null branch below.
        if (user_id_login.equals(user_id)) {
            title = getString(R.string.app_name);
            lat = data.get("lat");
            lng = data.get("lng");
            address = data.get("address");
            notify_type = "";
            // With no notify_type key the value stays "", which lands in the default case.
            if (data.containsKey("notify_type")) {
                notify_type = data.get("notify_type");
            }

            send_noti = true;

            switch (notify_type) {
                case "friend_request":
                    tabOpen = "2";
                    // Only friend requests take their title from the payload; the other cases here
                    // keep the app name.
                    title = data.get("title");
                    intent = new Intent(this, MyFriendsActivity.class);
                    intent.putExtra("tab_open", tabOpen);
                    break;

                case "friend_request_accept":
                    tabOpen = "2";
                    intent = new Intent(this, MyFriendsActivity.class);
                    intent.putExtra("tab_open", tabOpen);
                    break;

                case "empty_address":
                    intent = new Intent(this, MyProfileActivity.class);
                    intent.putExtra("notify_type", notify_type);
                    intent.putExtra("message", message);
                    break;

                case "chatNotify":
                    UserDetail modelUser = new UserDetail();
                    String userDetailData = data.get("data");
                    try {
                        // The "data" value is a JSON string; getString throws when id or image is
                        // missing, leaving later fields unset, while optString gives "" for
                        // missing fields.
                        JSONObject jsonObject = new JSONObject(userDetailData);
                        modelUser.setUser_id(jsonObject.getString("id"));
                        modelUser.setFirst_name(jsonObject.optString("first_name"));
                        modelUser.setLast_name(jsonObject.optString("last_name"));
                        modelUser.setUser_type(jsonObject.optString("user_type"));
                        modelUser.setImage(jsonObject.getString("image"));
                    } catch (JSONException e) {
                        // A parse failure is only logged, and the chat screen still opens with
                        // whatever fields were set before it.
                        e.printStackTrace();
                    }


                    if (ChatHistoryActivity.active) {
                        if (!ChatHistoryActivity.active) {
                        } else if (!ChatHistoryActivity.detailUser.getUser_id().equals(modelUser.getUser_id())) {
                        }
                    } else {
                    }
                    // The parsed user rides along as an extra, so the chat screen can tell which
                    // conversation to open.
                    intent = new Intent(this, ChatHistoryActivity.class);
                    intent.putExtra("data", modelUser);
                    break;

                default:
                    String sender_name = data.get("sender_name");
                    String sender_id = data.get("sender_id");
                    // These static fields on HomeActivity are set when the message arrives, not
                    // when the notification is tapped.
                    HomeActivity.str_search_user_id = sender_id;
                    HomeActivity.isSeeFavUSers = "1";
                    intent = new Intent(this, HomeSearchActivity.class);
                    intent.putExtra("lat", lat);
                    intent.putExtra("lng", lng);
                    intent.putExtra("address", address);
                    intent.putExtra("sender_name", sender_name);
                    intent.putExtra("sender_id", sender_id);
                    break;
            }
        } else if (user_id == null) {
            try {
                // In this shape the whole "message" value is a JSON object carrying its own
                // user_id, notify_type, message and data.
                JSONObject jsb = new JSONObject(message);
                String userID = jsb.optString("user_id");
                String notify = jsb.optString("notify_type");
                // The inner text replaces the outer JSON, so the notification shows readable text
                // rather than the raw object.
                message = jsb.optString("message");
                UserDetail modelUser = new UserDetail();
                // Only chatNotify builds an intent; any other type leaves intent null, so nothing
                // is posted.
                switch (notify) {
                    case "chatNotify":
                        try {
                            // Here "data" is a nested object, and optString turns missing fields
                            // into "".
                            JSONObject jsonObject = jsb.getJSONObject("data");
                            modelUser.setUser_id(jsonObject.optString("id"));
                            modelUser.setFirst_name(jsonObject.optString("first_name"));
                            modelUser.setLast_name(jsonObject.optString("last_name"));
                            modelUser.setUser_type(jsonObject.optString("user_type"));
                            modelUser.setImage(jsonObject.optString("image"));
                            title = jsb.optString("title");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The notification is dropped when the chat screen is open on the same
                        // user. Example: an open chat with user "7" and a message from "7" gives
                        // false; a message from "9" gives true.
                        if (!ChatHistoryActivity.active) {
                            send_noti = true;
                        } else if (!ChatHistoryActivity.active
                                || ChatHistoryActivity.detailUser.getUser_id().equals(modelUser.getUser_id())) {
                            send_noti = false;
                        } else {
                            send_noti = true;
                        }
                        intent = new Intent(this, ChatHistoryActivity.class);
                        intent.putExtra("data", modelUser);
                        // The broadcast goes out even when the notification is dropped, so an open
                        // screen can react; it carries the ID the notification would use.
                        Intent dndIntent = new Intent("notification");
                        dndIntent.putExtra("notify_type", jsb.optString("notify_type"));
                        dndIntent.putExtra("title", data.get("title"));
                        dndIntent.putExtra("message", jsb.optString("message"));
                        dndIntent.putExtra("notification_id", NOTIFICATION_ID);
                        dndIntent.putExtra("data", modelUser);
                        getApplicationContext().sendBroadcast(dndIntent);
                        break;


                }

            } catch (JSONException e) {
                // If "message" is not JSON, intent stays null and no notification is posted.
                e.printStackTrace();
            }

        }

        /*
         * Create notification as per pay-load
         */

        if (intent != null && send_noti) {

            // Any copy of the target activity above an existing one in the task is cleared, so a
            // tap returns to it instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets this pending intent fire only once. The request code is the
            // notification's ID and FLAG_UPDATE_CURRENT puts in this payload's extras, so each
            // notification opens what it shows. From Android 12 a pending intent must say whether
            // it is mutable; this one is not.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Bitmap bm_notify_large = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);

            // On Android 8 and later a channel's importance, lights and vibration are fixed once
            // it exists, so changing them here has no effect on devices that already created
            // "my_channel_01".
            String channelId = "my_channel_01";
            CharSequence name = getString(R.string.app_name);// The user-visible name of the channel
            String description = getString(R.string.app_name);// The user-visible description of the channel
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setLargeIcon(bm_notify_large)
                    .setSmallIcon(R.mipmap.ic_state_notify_small)
                    .setTicker(message)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(message)))
                    .setContentText(Html.fromHtml(message))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            // Kept in the static field for later use by cancelNotification.
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // From Android 8 sound, lights and vibration come from the channel; older versions
            // take the default sound from the builder instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
                mChannel.setDescription(description);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                mNotificationManager.createNotificationChannel(mChannel);
            } else {
                notificationBuilder.setSound(defaultSoundUri).setChannelId(channelId);
            }

            // Posting with an ID already shown replaces that notification in place.
            mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }
}
