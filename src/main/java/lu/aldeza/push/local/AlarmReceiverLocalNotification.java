/*
 * Turns scheduled alarm broadcasts into visible notifications. onReceive reads the uid extra and
 * loads a JSON entry stored under "cityAppStorageLocalNotification" plus that uid in a fixed
 * preferences file. It passes the entry's title, message and link schema to showNotification.
 * showNotification builds a tap intent and a Notification suited to the API level, then posts it
 * with the uid as its id.
 */
package lu.aldeza.push.local;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import lu.aldeza.configuration.CityAppConfiguration;
import lu.aldeza.push.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiverLocalNotification extends BroadcastReceiver {

    private static final String TAG = "AlarmReceiverLocalNotification";

    @Override
    public void onReceive(Context context, Intent intent) {
        String applicationName = "habscht";
        String environment = "release";

        // The file name is built as "HABSCHTPreferences_RELEASE", so entries written to any other
        // preference file are not seen here.
        SharedPreferences mSharedPref = context.getSharedPreferences(
                applicationName.toUpperCase() + "Preferences_" + environment.toUpperCase(), Context.MODE_PRIVATE);

        // A missing uid extra falls back to 1, giving the key cityAppStorageLocalNotification1.
        Integer uid = intent.getIntExtra("uid", 1);

        // For example, uid 42 gives the key cityAppStorageLocalNotification42.
        String key = "cityAppStorageLocalNotification" + uid;

        // Without a stored entry, the alarm is dropped and nothing is shown.
        if( mSharedPref.contains(key) ) {
            try {
                // The value must be a JSON object. Anything else throws JSONException, which is
                // logged, and no notification appears. Missing fields stay empty strings.
                JSONObject jsonObject = new JSONObject(mSharedPref.getString(key, ""));

                String message = "";
                if( jsonObject.has("message" ) ){
                    message = jsonObject.getString( "message" );
                }

                String titleLc = "";
                if( jsonObject.has("title" ) ){
                    titleLc = jsonObject.getString( "title" );
                }

                String schemaLc = "";
                if( jsonObject.has("schema" ) ){
                    schemaLc = jsonObject.getString( "schema" );
                }

                // An empty schema falls back to the flavor name plus "://", so a tap still opens a
                // link of the form <flavor>://.
                if( schemaLc == null || schemaLc.isEmpty() ){
                    schemaLc = CityAppConfiguration.getSharedInstance().getFlavor() + "://";
                }

                showNotification( titleLc, message, schemaLc, uid, context );
            }
            catch( JSONException jsonE ){
                Log.e( "AlarmReceiverLclNotif", "Error when trying to parse json local notification ", jsonE);
            }
        }

    }


    // -------------------------------------------------------
    // -------- PRIVATE & PROTECTED METHODS
    // -------------------------------------------------------

    private void showNotification(String title, String text, String schema, Integer uid, Context context)
    {
        // ACTION_MAIN is only the fallback. It is replaced by an ACTION_VIEW of the schema
        // whenever the schema is non-empty, which onReceive always ensures.
        Intent mainIntent = new Intent( Intent.ACTION_MAIN );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && schema != null &&  ! schema.isEmpty() ){
            mainIntent = new Intent( Intent.ACTION_VIEW, Uri.parse(schema ));
        }
        mainIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );

        // Request code 0 with FLAG_UPDATE_CURRENT makes notifications whose intents share an
        // action and data share one PendingIntent.
        PendingIntent pi = PendingIntent.getActivities(context, 0, new Intent[]{ mainIntent }, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notif = null;

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // API 26 and up require a channel id. The same id is created below before notify, and
            // creating an existing channel again does not reset its importance.
            Notification.Builder builder = new Notification.Builder(context, "my_channel_garbages")
                    .setSmallIcon(R.drawable.notif)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setAutoCancel(true)
                    .setContentIntent(pi);

            notif = builder.build();
            // Adds the default sound to whatever defaults the builder produced.
            notif.defaults |= Notification.DEFAULT_SOUND;
        }
        else {
            Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.notif)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(pi);

            notif = builder.build();
            notif.defaults |= Notification.DEFAULT_SOUND;
        }

        if( notif != null ){
            NotificationManager nm = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
                NotificationChannel channel = new NotificationChannel("my_channel_garbages", "Channel garbages", NotificationManager.IMPORTANCE_DEFAULT);

                //IMPORTANCE_MAX <=> heads-up display
                //IMPORTANCE_HIGH <=> high importance
                //IMPORTANCE_NONE <=> do not show
                nm.createNotificationChannel(channel);
            }
            // The uid is the notification id, so a second alarm with the same uid replaces the
            // shown notification rather than adding another.
            nm.notify(uid, notif);
        }
    }

}
