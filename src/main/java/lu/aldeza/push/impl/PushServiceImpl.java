/*
 * Implements the PushService contract on Android. It starts RegistrationIntentService for remote
 * push when Google Play Services is present. It schedules or cancels local notifications as
 * AlarmManager broadcasts to AlarmReceiverLocalNotification, each keyed by an integer uid.
 * isPushEnabled chains three checks: the Play Services check, the stored registration state and
 * the system notification setting. The registration check also restarts registration when the
 * stored id or the sent flag is missing. All work goes through the single context given to the
 * constructor.
 */
package lu.aldeza.push.impl;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Date;
import java.util.UUID;

import lu.aldeza.push.firebase.RegistrationIntentService;
import lu.aldeza.push.local.AlarmReceiverLocalNotification;
import lu.aldeza.service.push.PushService;

public class PushServiceImpl implements PushService {

    private static final String TAG = "PushServiceImpl";
    private Context context;

    /**
     * Request code handed to the Play Services error dialog, so the hosting Activity can identify
     * that dialog's result.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public PushServiceImpl( Context context ){
        this.context = context;
    }

    @Override
    public void configurePushNotifications() {
        Log.d(TAG, "Configure push notifications for running app");
        // Check Google Play Services availability
        if (checkPlayServices()) {
            try {
                Intent intent = new Intent(context, RegistrationIntentService.class);
                context.startService(intent);
            }
            catch( Exception e ){
                try {
                    Intent intent = new Intent(context, RegistrationIntentService.class);
                    context.startService(intent);
                }
                catch( Exception e2 ){
                    Log.e( TAG, "Error during start intent : ", e2 );
                }
            }
        }
    }

    @Override
    public String addLocalNotification(Date date) {
        // The UUID hash can be any int, negative ones included, and it becomes both the alarm
        // request code and the returned id.
        int uid = UUID.randomUUID().hashCode();
        return addLocalNotification(date, uid);
    }

    @Override
    public String addLocalNotification(Date when, int uid ) {
        AlarmManager am = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE);

        Intent intent = new Intent( context, AlarmReceiverLocalNotification.class );
        // The uid extra lets AlarmReceiverLocalNotification find the stored notification content
        // and reuse the uid as the notification id.
        intent.putExtra("uid", uid);

        // The uid is the request code, so scheduling twice with the same uid cancels the earlier
        // PendingIntent and the new alarm takes its place. Extras play no part in that match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast( context, uid, intent, PendingIntent.FLAG_CANCEL_CURRENT );
        // On API 23 and up the alarm is exact and may fire while the device idles. Any exception
        // here is only logged, and the uid is still returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when.getTime(), pendingIntent);
            }
            catch( Exception e ){
                Log.e( TAG, "Error during schedule local notification, ", e);
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // API 21 and 22 get an exact alarm. Below that, set() is used, which from API 19 may
            // be delivered at a batched time.
            am.setExact(AlarmManager.RTC_WAKEUP, when.getTime(), pendingIntent);
        }
        else {
            am.set(AlarmManager.RTC_WAKEUP, when.getTime(), pendingIntent);
        }
        printLocalNotification( uid );
        // The uid is returned in decimal form, e.g. 42 becomes "42". removeLocalNotification takes
        // that number back.
        return uid + "";
    }


    @Override
    public void printLocalNotification( Integer uid ) {
        Intent intent = new Intent( context, AlarmReceiverLocalNotification.class );
        intent.putExtra("uid", uid);

        // Looks up the pending broadcast without creating it
        PendingIntent.getBroadcast( context, uid, new Intent( context, AlarmReceiverLocalNotification.class ), PendingIntent.FLAG_NO_CREATE );
    }

    @Override
    public String removeLocalNotification( Integer uid ) {
        Intent intent = new Intent( context, AlarmReceiverLocalNotification.class );
        intent.putExtra("uid", uid);
        // FLAG_NO_CREATE returns null when no alarm with this uid exists, so removing an unknown
        // or already cancelled uid does nothing. A null uid throws here on unboxing.
        PendingIntent pendingIntent = PendingIntent.getBroadcast( context, uid, intent, PendingIntent.FLAG_NO_CREATE );
        if (pendingIntent != null) {
            pendingIntent.cancel();
        }
        // The uid string is returned whether or not anything was cancelled.
        return uid + "";
    }

    @Override
    public boolean isPushEnabled() {
        // Short-circuit order matters. Without Play Services the registration check never runs.
        // isRegisterNeeded may start registration, so a later call can return true once the token
        // has been sent.
        return checkPlayServices() && !isRegisterNeeded() && isNotificationAllowShow();
    }

    // -------------------------------------------------------
    // -------- PRIVATE METHODS
    // -------------------------------------------------------

    /**
     * Must use this method to check if the device is registered for a specific
     * hotcity application configuration
     *
     * @return true if a registration is needed
     */
    private boolean isRegisterNeeded() {
        // An empty stored id or a missing sent-to-server flag counts as unregistered and starts
        // registration again every time this is asked.
        if (getRegistrationId().isEmpty() ||
                ! hasSentTokenToServer() ) {
            this.configurePushNotifications();
            Log.i(TAG, "Registration id is empty.");
            return true;
        }
        return false;
    }


    /**
     * Return the device registration id for push notifications
     * Note : Hotcity device registration is bind to an application configuration.
     *
     * @return the registration id, or an empty string if none is stored
     */
    private String getRegistrationId() {
        // Reads the same preferences file as hasSentTokenToServer, named by
        // RegistrationIntentService.buildAppPreference().
        SharedPreferences
                sharedPreferences = context.
                getSharedPreferences(
                        RegistrationIntentService.buildAppPreference(),
                        Context.MODE_PRIVATE );
        String registrationId = sharedPreferences
                .getString( RegistrationIntentService.PROPERTY_REG_ID, "" );    // REGISTRATION_ID is bind to application configuration

        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        return registrationId;
    }

    private Boolean hasSentTokenToServer() {
        SharedPreferences
                sharedPreferences = context.
                getSharedPreferences(
                        RegistrationIntentService.buildAppPreference(),
                        Context.MODE_PRIVATE );
        // Defaults to false when the flag was never written.
        return sharedPreferences
                .getBoolean( RegistrationIntentService.SENT_TOKEN_TO_SERVER, false );
    }

    /**
     * Check if Google Play Services is available
     */
    private boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Any result other than success returns false. A resolvable error shows the Play Services
        // dialog; otherwise the Activity is finished. Both branches cast context to Activity, so
        // it must be one whenever Play Services is unavailable.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                GoogleApiAvailability.getInstance().getErrorDialog((Activity) context, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                ((Activity) context).finish();
            }
            return false;
        }
        return true;
    }

    private boolean isNotificationAllowShow(){
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // False when the user has blocked this app's notifications, which makes isPushEnabled
        // false even when the device is registered.
        return notificationManagerCompat.areNotificationsEnabled();
    }

}
