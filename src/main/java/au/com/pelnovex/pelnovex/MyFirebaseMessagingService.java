/*
 * Receives Firebase Cloud Messaging pushes and turns each into a system notification that opens
 * MainActivity, and stores each refreshed registration token through PrefStore. onMessageReceived
 * prefers the data payload over the notification payload and hands one of them to
 * sendNotification. sendNotification copies the data keys into intent extras and creates the
 * notification channel on Android O and later. It posts the notification only when the
 * POST_NOTIFICATIONS permission is held on Android 13 and later.
 */
package au.com.pelnovex.pelnovex;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import au.com.pelnovex.utils.Common;
import au.com.pelnovex.utils.PrefStore;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Common.printLog("MyFirebaseMsgService From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Common.printLog("MyFirebaseMsgService Message data payload: " + remoteMessage.getData());
            // The body is empty here because a typed data push takes its text from the map. A data
            // payload without "type" falls to the else branch and shows the app name with empty
            // text.
            sendNotification(remoteMessage.getData(), "");
        }

        // Check if message contains a notification payload.
        else if (remoteMessage.getNotification() != null) {
            Common.printLog("MyFirebaseMsgService Message Notification Body: " + remoteMessage.getNotification().getBody());
            // A null map forces the else branch, so the notification body becomes the text, the
            // title stays the app name and no extras are added.
            sendNotification(null, remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        Common.printLog("Refreshed token received");
        // The token is saved as the device id, with this service as the Context.
        PrefStore.setDeviceId(MyFirebaseMessagingService.this, token);
    }

    private void sendNotification(Map<String, String> dataMap, String body) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // nextInt(50) gives 0 to 49 and is used as the request code, the action suffix (for
        // example "7_action") and the notification id.
        int notificationId = new Random().nextInt(50);
        intent.setAction(notificationId + "_action");

        // These defaults are the values sent whenever the matching key or type branch does not set
        // them.
        int shopId = 0;
        int resId = 0;
        String shopName = "";
        String shopImg = "";
        String message = null;
        String promoCode = "";
        String trackCode = "";
        String type = "";
        String title = getResources().getString(R.string.app_name);

        // Only the presence of "type" is checked, and the other keys are read directly. parseInt
        // needs shop_id as integer text, otherwise a NumberFormatException leaves this method.
        if (dataMap != null && dataMap.containsKey("type")) {
            shopId = Integer.parseInt(dataMap.get("shop_id"));
            shopName = dataMap.get("shop_name");
            // A typed push is titled with the shop name unless the satisfaction branch replaces
            // it.
            title = shopName;
            message = dataMap.get("message");
            promoCode = dataMap.get("promo_code");
            trackCode = dataMap.get("track_code");
            type = dataMap.get("type");

            // The match ignores case. For shop_name "Ace" the text becomes "You have successfully
            // completed service at Ace. Would you like to give feedback?".
            if (dataMap.get("type").compareToIgnoreCase("satisfaction") == 0) {
                resId = Integer.parseInt(dataMap.get("reservation_id"));
                shopImg = dataMap.get("background_image");
                title = "Satisfaction Rating";
                message = "You have successfully completed service at " + shopName + ". Would you like to give feedback?";
            }

            // Track pushes also need reservation_id, while any other type keeps resId at 0.
            if (dataMap.get("type").compareToIgnoreCase("track_reservation") == 0) {
                resId = Integer.parseInt(dataMap.get("reservation_id"));
            }

            // The extras carry the parsed values to MainActivity, and isPushNotification marks a
            // launch from a push.
            intent.putExtra("shopId", shopId);
            intent.putExtra("resId", resId);
            intent.putExtra("shopName", shopName);
            intent.putExtra("shopImg", shopImg);
            intent.putExtra("promoCode", promoCode);
            intent.putExtra("trackCode", trackCode);
            intent.putExtra("type", type);
            intent.putExtra("isPushNotification", true);
        }
        else {
            message = body;
        }

        // An id reused while its notification is still shown gets this push's extras, not the old ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The builder below must use the same id. Repeat creation of an existing channel keeps the
        // settings the system already holds.
        String channelId = "pelnovex_main";
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_MAX;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Notification", importance);
            notificationChannel.setDescription("Notifications");
            notificationChannel.enableLights(true);
            // The pattern waits 0 ms, vibrates for 1000 ms, pauses for 500 ms, then vibrates for
            // 1000 ms.
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The priority setting governs devices before O, where channels do not exist.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_pelnovex_logo)
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setWhen(System.currentTimeMillis())
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        // Without the runtime permission on Android 13 and later, the push is dropped silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Posting under an id that is still shown replaces that notification.
        notificationManagerCompat.notify(notificationId, notificationBuilder.build());
    }
}
