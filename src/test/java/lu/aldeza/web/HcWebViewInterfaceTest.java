/*
 * Calls the JavaScript bridge of the main screen as a page would: each method takes a success
 * callback name, an error callback name and a JSON argument. Methods that start a system activity
 * do so for a result. Its request code routes the outcome back to the page as a javascript: call
 * of the ok or ko callback with a status and a message. Other methods answer at once in the same
 * way. The tests cover phone, SMS, mail, contact and calendar intents, parse errors, schemes and
 * settings, service redirects, the Base64 storage, device statuses and local notifications
 * scheduled with AlarmManager.
 */
package lu.aldeza.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import lu.aldeza.AppTest;
import lu.aldeza.activities.HcActivity;
import lu.aldeza.common.intent.EventIntent;
import lu.aldeza.common.intent.TelIntent;
import lu.aldeza.push.local.AlarmReceiverLocalNotification;

public class HcWebViewInterfaceTest extends AppTest {

    private HcActivity main;
    private HcWebView page;
    private HcWebViewInterface bridge;

    /**
     * Each test starts from a freshly launched main screen, whose current web view is the one the
     * bridge answers on.
     */
    @Before
    public void openMainScreen() {
        main = launch().get();
        page = main.getCurrentWebView();
        bridge = bridge(main);
    }

    @Test
    public void systemIntentsAndTheirResultsReachThePage() {
        bridge.tel("ok", "ko", "{\"phoneNumber\":\"+352 4796\"}");
        ShadowActivity.IntentForResult tel = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TelIntent.REQ_CODE.getCode(), tel.requestCode);
        assertEquals("tel://+352 4796", tel.intent.getDataString());
        // A result under the tel request code becomes the ok callback with 200 and OK.
        shadowOf(main).receiveResult(tel.intent, Activity.RESULT_OK, new Intent());
        assertEquals("javascript:ok('200','OK')", lastLoaded(page));

        bridge.sms("ok", "ko", "{\"to\":\"661\",\"message\":\"Hello%20there+now\"}");
        Intent sms = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("smsto:661", sms.getDataString());
        // The message is URL-decoded: both %20 and + become spaces.
        assertEquals("Hello there now", sms.getStringExtra("sms_body"));

        bridge.email("ok", "ko", "{\"to\":\"info@habscht.example\",\"subject\":\"Bins\",\"body\":\"a U+0026 b U+003D c\"}");
        Intent email = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("info@habscht.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // U+XXXX sequences in the body are turned into their characters before the mail is built.
        assertEquals("a & b = c", email.getStringExtra(Intent.EXTRA_TEXT));

        bridge.addContact("ok", "ko", "{\"firstname\":\"Anna\",\"lastname\":\"Muller\",\"zip\":\"1009\",\"city\":\"Luxembourg\"}");
        Intent contact = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("Anna Muller", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        // Zip and city are joined by a space and the postal text ends with a space, so any change
        // to that formatting breaks this exact match.
        assertEquals("1009 Luxembourg ", contact.getStringExtra(ContactsContract.Intents.Insert.POSTAL));

        bridge.addEvent("ok", "ko", "{\"title\":\"Fair\",\"startDate\":\"202612201000\"}");
        ShadowActivity.IntentForResult event = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EventIntent.REQ_CODE.getCode(), event.requestCode);
        assertEquals("Fair", event.intent.getStringExtra(CalendarContract.Events.TITLE));
        // This checks only that the start was parsed into epoch milliseconds, not its value.
        assertTrue(event.intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0) > 0);
        shadowOf(main).receiveResult(event.intent, Activity.RESULT_CANCELED, null);
        // A cancelled result reaches the error callback with 500 and Cancelled.
        assertEquals("javascript:ko('500','Cancelled')", lastLoaded(page));
    }

    @Test
    public void badInputFromThePageReachesTheErrorCallback() {
        bridge.tel("ok", "ko", "not json");
        // Every failure takes the same shape, the error callback with 500 and a message naming the
        // cause: here unparsable JSON, an unreadable start date and an unknown service identifier.
        assertEquals("javascript:ko('500','Cannot parse JSON object')", lastLoaded(page));
        bridge.addEvent("ok", "ko2", "{\"startDate\":\"tomorrow\"}");
        assertEquals("javascript:ko2('500','Error while trying to parse date')", lastLoaded(page));
        bridge.redirect("ok", "ko3", "{\"serviceIdentifier\":\"nowhere\"}");
        assertEquals("javascript:ko3('500','No service with identifier equals to nowhere found')", lastLoaded(page));
    }

    @Test
    public void schemesAndSettings() {
        // The app's own scheme can be opened; any other scheme answers NO through the error
        // callback.
        bridge.canOpenScheme("ok", "ko", "{\"scheme\":\"habscht://news\"}");
        assertEquals("javascript:ok('200','YES')", lastLoaded(page));
        bridge.canOpenScheme("ok", "ko", "{\"scheme\":\"nowhere://x\"}");
        assertEquals("javascript:ko('500','NO')", lastLoaded(page));

        bridge.openScheme("ok", "ko", "{\"scheme\":\"habscht://agenda\"}");
        assertEquals("habscht://agenda", shadowOf(main).getNextStartedActivity().getDataString());

        bridge.openPrefs("ok", "ko", "{\"prefs\":\"WiFi\"}");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // Reloads the start page of the current service, here news.
        bridge.okErrorConnectionAction();
        assertEquals("https://api.vendor.example/pages/news/", lastLoaded(page));
    }

    @Test
    public void redirectByPathOrFunction() {
        bridge.redirect("ok", "ko", "{\"serviceIdentifier\":\"agenda\",\"action\":\"path\",\"param\":\"week\"}");
        // The redirect takes effect only after queued work runs, so the test idles before reading
        // the current web view.
        idle();
        HcWebView agenda = main.getCurrentWebView();
        assertEquals("agenda", agenda.getService().getIdentifier());
        // The path is checked only after the agenda page reports loaded, and it is appended to the
        // service's page address.
        pageLoaded(agenda);
        assertEquals("https://api.vendor.example/pages/agenda/week", lastLoaded(agenda));

        bridge.redirect("ok", "ko", "{\"serviceIdentifier\":\"news\",\"action\":\"function\",\"param\":\"openTab(2)\"}");
        idle();
        // The function action runs the parameter as JavaScript on the news view obtained in setup,
        // so going back to a service reuses its view.
        assertEquals("javascript: openTab(2)", lastLoaded(page));
    }

    @Test
    public void storagePushReadAndRemove() throws Exception {
        bridge.storagePush("ok", "ko", "{\"key\":\"street\",\"value\":\"Rue de la Gare\"}");
        assertEquals("javascript:ok('200','Data saved with key= street')", lastLoaded(page));
        // getStorage gives every stored pair as one JSON object, UTF-8 encoded and then Base64
        // encoded without line breaks.
        JSONObject storage = new JSONObject(new String(Base64.decode(bridge.getStorage(), Base64.NO_WRAP), "UTF-8"));
        assertEquals("Rue de la Gare", storage.getString("street"));

        bridge.storageRemove("ok", "ko", "{\"keyToRemove\":\"street\"}");
        // Removing the last key leaves an empty object; removing it again reports that the key is
        // not found.
        assertEquals("{}", new String(Base64.decode(bridge.getStorage(), Base64.NO_WRAP), "UTF-8"));
        bridge.storageRemove("ok", "ko", "{\"keyToRemove\":\"street\"}");
        assertEquals("javascript:ko('500','Key street not found')", lastLoaded(page));
    }

    @Test
    public void devicesStatuses() {
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Each status getter both returns its value and pushes it to the page through a setter
        // call on window.cityapp.
        assertTrue(bridge.getGpsStatus());
        assertEquals("javascript:window.cityapp.setGpsStatus(true);", lastLoaded(page));
        // Neither NFC nor Bluetooth is set up in this test, so both report false.
        assertFalse(bridge.getNfcStatus());
        assertEquals("javascript:javascript: window.cityapp.setNfcStatus(false);", lastLoaded(page));
        assertFalse(bridge.getBluetoothStatus());
        assertEquals("javascript:window.cityapp.setBluetoothStatus(false);", lastLoaded(page));
    }

    @Test
    public void localNotificationAlarmShowsTheStoredMessage() {
        bridge.addLocalNotification("ok", "ko",
                "{\"identifier\":3100,\"title\":\"Market\",\"text\":\"Opens at 8\",\"date\":\"2030-12-24T08:00:00.000+0100\"}");
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The +0100 offset is honoured: the trigger is 07:00 UTC of the given day, in epoch
        // milliseconds.
        assertEquals(1924326000000L, alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();

        // The alarm's saved intent carries the title and the text, so the receiver can show them
        // without the bridge.
        new AlarmReceiverLocalNotification().onReceive(main, fired);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the identifier given to addLocalNotification.
        android.app.Notification shown = shadowOf(notifications).getNotification(3100);
        assertEquals("Market", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Opens at 8", shown.extras.getString(android.app.Notification.EXTRA_TEXT));
        // Tapping the notification opens the root of the app scheme.
        assertEquals("habscht://", shadowOf(shown.contentIntent).getSavedIntents()[0].getDataString());

        // Removal takes the bare identifier, not JSON, and cancels the same pending intent the
        // alarm was scheduled with.
        bridge.removeLocalNotification("ok", "ko", "3100");
        assertTrue(shadowOf(alarm.operation).isCanceled());

        bridge.addLocalNotification("ok", "ko", "{\"title\":\"No date\",\"text\":\"x\"}");
        // Date, title and text are all required; missing only the date is enough to get this
        // error.
        assertEquals("javascript:ko('500','Schedule date, title and message is required.')", lastLoaded(page));
    }
}
