/*
 * Checks the push flow end to end against the push API. Launching the main screen starts
 * RegistrationIntentService, whose onHandleIntent stores a token, a device UUID and a sent flag in
 * the app preferences and registers or updates that device. device() then reads the device back
 * over HTTPS. A changed token or a device the API no longer knows leads to an update or a new
 * registration under the same UUID. The listener services are driven directly: a new token
 * restarts registration, and an incoming message becomes a notification whose tap intent carries
 * its target.
 */
package lu.aldeza.push.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import lu.aldeza.AppTest;
import lu.aldeza.activities.HcActivity;

public class PushTest extends AppTest {

    private static final String DEVICES = "https://api.vendor.example/push/api/mobile-applications/habscht/devices/";

    @Test
    public void startRegistersTheDeviceThenAChangedTokenIsPatched() throws Exception {
        HcActivity main = launch().get();
        // Before the service has run, the bridge reports push as off; it turns on only once the
        // token has reached the server.
        assertFalse(bridge(main).getPushStatus());
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());

        // Robolectric records the started service without running it, so the test builds it with
        // the same intent and calls onHandleIntent itself.
        RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class, started).create().get();
        service.onHandleIntent(started);
        SharedPreferences preferences = preferences();
        String token = preferences.getString(RegistrationIntentService.PROPERTY_REG_ID, null);
        String uuid = preferences.getString("deviceUUID", null);
        assertTrue(preferences.getBoolean(RegistrationIntentService.SENT_TOKEN_TO_SERVER, false));
        // The device is looked up under the UUID the service saved, so a stored UUID that differs
        // from the registered one fails here.
        JSONObject device = device(uuid);
        assertEquals(token, device.getString("deviceToken"));
        assertEquals("google", device.getString("type"));
        assertTrue(bridge(main).getPushStatus());

        // The token changed: the device known to the push API is updated
        RuntimeEnvironment.getApplication().getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE)
                .edit().putString("token", "rotated-token").commit();
        // Same service and same UUID: the second run must update the existing device rather than
        // add another, and its type must survive the update.
        service.onHandleIntent(started);
        assertEquals("rotated-token", preferences.getString(RegistrationIntentService.PROPERTY_REG_ID, null));
        assertEquals("rotated-token", device(uuid).getString("deviceToken"));
        assertEquals("google", device(uuid).getString("type"));
    }

    @Test
    public void deviceUnknownToThePushApiIsRegisteredAgain() throws Exception {
        // A random UUID the push API has never seen, paired with a stored token, makes the service
        // find its device missing and register again under that same UUID.
        String uuid = UUID.randomUUID().toString().toUpperCase();
        preferences().edit().putString("deviceUUID", uuid).putString(RegistrationIntentService.PROPERTY_REG_ID, "stale").commit();

        RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class).create().get();
        service.onHandleIntent(new Intent());

        String token = preferences().getString(RegistrationIntentService.PROPERTY_REG_ID, null);
        // The stale token must be replaced, not sent again.
        assertFalse("stale".equals(token));
        assertEquals(token, device(uuid).getString("deviceToken"));
    }

    @Test
    public void newTokenStartsTheRegistration() {
        HotCityInstanceIDListenerService listener = Robolectric.buildService(HotCityInstanceIDListenerService.class).create().get();
        // The token argument is not checked; the test only requires that a new token starts the
        // registration service.
        listener.onNewToken("fresh-token");
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(listener).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void messageBecomesANotificationOpeningItsTarget() {
        HotCityFirebaseListenerService listener = Robolectric.buildService(HotCityFirebaseListenerService.class).create().get();
        Bundle data = new Bundle();
        data.putString("from", "habscht-push");
        data.putString("title", "Road works");
        data.putString("body", "Rue de la Gare is closed");
        data.putString("target", "habscht://news?servicePath=works");
        listener.onMessageReceived(new RemoteMessage(data));
        // The same bundle without a target gives a second message, whose notification must fall
        // back to the root of the app scheme.
        data.remove("target");
        listener.onMessageReceived(new RemoteMessage(data));

        NotificationManager notifications = (NotificationManager) listener.getSystemService(Context.NOTIFICATION_SERVICE);
        // A set, because the order of shown notifications is not relied on; two distinct entries
        // also prove the second message did not replace the first.
        java.util.Set<String> targets = new java.util.HashSet<>();
        for (Notification shown : shadowOf(notifications).getAllNotifications()) {
            assertEquals("Road works", shown.extras.getString(Notification.EXTRA_TITLE));
            targets.add(shadowOf(shown.contentIntent).getSavedIntent().getDataString());
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("habscht://news?servicePath=works", "habscht://")), targets);
        // Both notifications must share a single channel.
        assertEquals(1, notifications.getNotificationChannels().size());
    }

    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                RegistrationIntentService.buildAppPreference(), Context.MODE_PRIVATE);
    }

    /** The device as the push API (the backend stand-in) holds it. */
    private static JSONObject device(String uuid) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(DEVICES + uuid).openConnection();
        // Any status other than 200 means the push API does not know this UUID.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }
}
