/*
 * Turns each incoming Firebase data message into a system notification. onMessageReceived reads
 * "title", "body" and an optional "target" from the data map and hands them to sendNotification.
 * sendNotification builds a notification with the app icon, big-text style and the default
 * notification sound, attaches a view intent for the target URI when there is one, and posts it,
 * creating the channel first on API 26 and above.
 */
package lu.aldeza.push.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

import lu.aldeza.push.R;

public class HotCityFirebaseListenerService extends FirebaseMessagingService {

    private static final String TAG = "HotCityGcmLS";

    public HotCityFirebaseListenerService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> data = message.getData();
        Log.d(TAG, "Message received from "+from);

        // Title and body come only from the data payload; if a key is absent the value is null and
        // is passed to the builder as is.
        String title = data.get("title");
        Log.d(TAG, "Title= "+title);
        String body = data.get("body");
        Log.d(TAG, "Body= "+body);
        String target = "";
        if (data.containsKey("target")) {
            target = data.get("target");
        }
        else {
            target = "habscht://";
        }
        sendNotification(title, body, target);
    }

    private void sendNotification(String title, String body, String target) {
        // A random notification id, so a new message does not replace an earlier one unless the ids
        // collide. On API 26+ all messages share one channel.
        Integer idObj = new Random().nextInt();

        Notification.Builder mBuilder = null;
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent intent = null;
        if (target != null && !target.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        }

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        //si version api >= 26 (canal de notification)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id here must match the one created at 182; on API 26+ a notification
            // posted to a channel that does not exist is not shown.
            mBuilder = new Notification.Builder(this, "my_channel_push")
                    .setSmallIcon(R.drawable.notif)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notif))
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setSound(soundUri);
        }else{
            mBuilder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.notif)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notif))
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
            .setStyle(new Notification.BigTextStyle().bigText(body))
             .setSound(soundUri);
        }

        if (intent != null) {
            // Tapping starts the activity that handles the target URI, and setAutoCancel then
            // removes the notification.
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
            mBuilder.setContentIntent(pi);
        }

        if (mBuilder != null) {
            NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

            //si api >= 26 (canal de notification)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not add a second one, so calling
                // this for every message keeps a single "my_channel_push" channel; it has to run
                // before notify.
                NotificationChannel channel = new NotificationChannel("my_channel_push", "Notification habscht", NotificationManager.IMPORTANCE_DEFAULT);
                mNotifyMgr.createNotificationChannel(channel);
            }
            // idObj is unboxed to the int notification id.
            mNotifyMgr.notify(idObj,mBuilder.build());
        }
    }
}
