/*
 * Checks that streets stored through the page's storage bridge become scheduled local reminders.
 * renewLocalNotification reads the stored streets and writes one JSON payload per reminder under
 * cityAppStorageLocalNotification plus an id from 2500 upward, setting one alarm for each. The
 * tests count those keys and alarms, fire one alarm through AlarmReceiverLocalNotification, and
 * inspect the notification it shows. Every rebuild first drops what the previous one stored.
 */
package lu.aldeza.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import lu.aldeza.AppTest;
import lu.aldeza.activities.HcActivity;
import lu.aldeza.push.local.AlarmReceiverLocalNotification;
import lu.aldeza.web.HcWebViewInterface;

public class GarbagesConfigurationTest extends AppTest {

    /**
     * Street template: the first %s is the street's own switch, the second is glass's switch, and
     * paper is always on. With (true, false) this gives one active street with paper only.
     */
    private static final String STREET = "{\"id\":\"1234\",\"name\":\"Rue de la Gare\",\"pushIsActive\":%s,"
            + "\"wasteTypes\":[{\"identifier\":\"paper\",\"pushIsActive\":true},{\"identifier\":\"glass\",\"pushIsActive\":%s}]}";

    @Test
    public void storedStreetsScheduleTheirCollections() throws Exception {
        HcActivity main = launch().get();
        HcWebViewInterface bridge = bridge(main);
        bridge.storagePush("ok", "ko", new JSONObject().put("key", "selectedStreets")
                .put("value", "[" + String.format(STREET, true, false) + "]").toString());

        new GarbagesConfiguration(main).renewLocalNotification();

        // Paper only, one collection a week for the eight weeks the garbage API lists
        SharedPreferences preferences = main.getSharedPreferences(GarbagesConfiguration.buildAppPreference(), Context.MODE_PRIVATE);
        // Ids 2500 to 2507 hold one paper collection each, and the absent 2508 shows that nothing
        // was stored beyond them.
        for (int id = 2500; id < 2508; id++) {
            JSONObject payload = new JSONObject(preferences.getString("cityAppStorageLocalNotification" + id, "{}"));
            assertEquals("Paper", payload.getString("title"));
            assertEquals("habscht://garbages", payload.getString("schema"));
        }
        assertFalse(preferences.contains("cityAppStorageLocalNotification2508"));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(8, alarms.size());

        ShadowAlarmManager.ScheduledAlarm first = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The saved intent of the next alarm is handed straight to the receiver, as firing would.
        // The notification id is read from the intent's uid extra.
        Intent fired = shadowOf(first.operation).getSavedIntent();
        new AlarmReceiverLocalNotification().onReceive(main, fired);
        Notification shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(fired.getIntExtra("uid", 0));
        assertEquals("Paper", shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).startsWith("Paper is collected on "));
        // Opening the notification sends the payload's schema link.
        assertEquals("habscht://garbages", shadowOf(shown.contentIntent).getSavedIntents()[0].getDataString());
    }

    @Test
    public void streetsShareTheReminderSlotsAndASwitchedOffStreetHasNone() throws Exception {
        HcActivity main = launch().get();
        HcWebViewInterface bridge = bridge(main);
        // selectedStreets, a list, and selectedStreet, a single street, are separate keys, and
        // both feed the rebuild.
        bridge.storagePush("ok", "ko", new JSONObject().put("key", "selectedStreets")
                .put("value", "[" + String.format(STREET, true, true) + "]").toString());
        bridge.storagePush("ok", "ko", new JSONObject().put("key", "selectedStreet")
                .put("value", String.format(STREET, false, true)).toString());

        new GarbagesConfiguration(main).renewLocalNotification();

        // Two streets: five slots each; the second is switched off
        SharedPreferences preferences = main.getSharedPreferences(GarbagesConfiguration.buildAppPreference(), Context.MODE_PRIVATE);
        // The first street fills 2500 to 2504. The slots from 2505 on would be the second
        // street's, but it is switched off, so they stay empty.
        assertTrue(preferences.contains("cityAppStorageLocalNotification2504"));
        assertFalse(preferences.contains("cityAppStorageLocalNotification2505"));
        assertEquals(5, shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

        // A rebuild clears what an earlier one stored
        bridge.storageRemove("ok", "ko", "{\"keyToRemove\":\"selectedStreets\"}");
        new GarbagesConfiguration(main).renewLocalNotification();
        assertFalse(preferences.contains("cityAppStorageLocalNotification2500"));

        // A switched-off street first: the next one still gets its five, from the first id
        bridge.storagePush("ok", "ko", new JSONObject().put("key", "selectedStreets")
                .put("value", "[" + String.format(STREET, false, true) + "]").toString());
        bridge.storagePush("ok", "ko", new JSONObject().put("key", "selectedStreet")
                .put("value", String.format(STREET, true, true)).toString());
        new GarbagesConfiguration(main).renewLocalNotification();
        // The active street now comes second, yet it fills 2500 to 2504, because the switched-off
        // street before it claimed no slots.
        assertTrue(preferences.contains("cityAppStorageLocalNotification2504"));
        assertFalse(preferences.contains("cityAppStorageLocalNotification2505"));
    }
}
