package lu.aldeza.push.firebase;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Reacts to FCM token changes by handing the work to RegistrationIntentService.
 */
public class HotCityInstanceIDListenerService extends FirebaseMessagingService {

    private static final String TAG = "HotCityInstanceIDLS";

    public HotCityInstanceIDListenerService() {
    }

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onNewToken(String registrationId) {
        super.onNewToken(registrationId);
        Log.d(TAG, "NEW_TOKEN " + registrationId);
        // Fetch updated Instance ID token and notify our app's server of any token changes.

        Intent intent = new Intent(this, RegistrationIntentService.class);
        // That service compares the new token with the stored one and then POSTs or PATCHes it.
        startService(intent);
    }
}
