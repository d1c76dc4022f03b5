/*
 * Rebuilds the device's scheduled garbage-collection reminders from scratch. One call first
 * cancels the pending alarm for the local-notification receiver. It then clears every reserved
 * notification id and its stored payload in the app's private preferences. Next it gathers the
 * user's selected streets, fetches upcoming pickups over HTTP for each street with reminders
 * switched on, and schedules them through the push service under consecutive ids. The preferences
 * file named by buildAppPreference is shared state: the payload keys written here are the same
 * ones the next renewal removes.
 */
package lu.aldeza.configuration;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import lu.aldeza.dev.BuildConfig;
import lu.aldeza.push.impl.PushServiceImpl;
import lu.aldeza.push.local.AlarmReceiverLocalNotification;
import lu.aldeza.service.push.PushService;

import org.json.JSONArray;
import org.json.JSONObject;

public class GarbagesConfiguration {

    private static final String TAG = "GarbagesConfiguration";

    /**
     * Supplies the context for preferences, the alarm service and the push service; every step of
     * a renewal uses it.
     */
    private Activity activity;

    public GarbagesConfiguration(Activity activity) {
        this.activity = activity;
    }

    /**
     * Runs the whole cancel, clear, fetch and schedule sequence on the calling thread, so the
     * caller blocks for as long as the network requests take.
     */
    public void renewLocalNotification() {
        this.callGarbagesCalendar();
    }

    private void callGarbagesCalendar() {

        SharedPreferences preferences = this.activity.getSharedPreferences(
                buildAppPreference(), Context.MODE_PRIVATE);

        PushService pushService = new PushServiceImpl(this.activity);

        // Cancelling the pending garbage alarm
        AlarmManager alarmManagerGarbages = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
        Intent alarmIntentgarbages = new Intent(activity, AlarmReceiverLocalNotification.class);
        // Request code 0 and the receiver class define which PendingIntent cancel matches; an
        // intent built differently would leave the existing alarm in place.
        PendingIntent pendingIntentGarbages = PendingIntent.getService(activity, 0, alarmIntentgarbages, 0);

        // A failed cancel is only logged, so the clearing and rescheduling still run.
        try {
            alarmManagerGarbages.cancel(pendingIntentGarbages);
        } catch (Exception e) {
            Log.e(TAG, "AlarmManager update was not canceled. " + e.toString());
        }

        // Notification ids 2500 to 2529 are reserved for garbage reminders
        for (int i = 2500; i < 2530; i++) {
            pushService.printLocalNotification(i);
            // This key pattern matches the one the scheduling loop writes, so each reminder's
            // stored payload is removed along with its notification.
            String cleanNotificationsKey = "cityAppStorageLocalNotification" + i;
            if (preferences.contains(cleanNotificationsKey)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(cleanNotificationsKey);
                editor.apply();
            }
            pushService.removeLocalNotification(i);
            pushService.printLocalNotification(i);
        }

        try{
            JSONArray notificationObjects = null;

            JSONArray streets = new JSONArray();
            // Streets come from two stored keys: a JSON array of selected streets, and a single
            // selected street that is appended to that array. A missing key contributes nothing.
            String localSelectedStreets = preferences.getString("cityAppStorageselectedStreets", null);
            if(localSelectedStreets != null) {
                streets = new JSONArray(localSelectedStreets);
            }
            String localSelectedStreet = preferences.getString("cityAppStorageselectedStreet", null);
            if(localSelectedStreet != null) {
                streets.put(new JSONObject(localSelectedStreet));
            }

            // The build-time default street is used only when nothing is stored and its JSON
            // carries an id.
            if(streets.length() == 0 && new JSONObject(BuildConfig.selectedStreet).has("id") ){
                streets.put(new JSONObject(BuildConfig.selectedStreet));
            }

            if(streets.length() > 0) {

                // Ten reminders in total are shared among at most ten streets. Example: 3 streets
                // give streetsOffset 3 and itemsPerStreet 10 / 3 = 3; 15 streets give
                // streetsOffset 10, so only the first 10 are processed, one reminder each.
                Integer itemsOffset = 10;
                Integer streetsOffset = itemsOffset;
                if(streets != null && streets.length() > 0) {
                    if (streets.length() < itemsOffset){
                        streetsOffset = streets.length();
                    }
                }
                Integer itemsPerStreet = itemsOffset /streetsOffset;

                int notificationId = 2500;
                for (int i = 0; i < streetsOffset; i++) {
                    JSONObject selectedStreet = streets.getJSONObject(i);

                    // Only waste types whose pushIsActive is true become query filters; a waste
                    // entry without that field throws and ends the whole renewal.
                    JSONArray activeGarbages = new JSONArray();
                    if(selectedStreet.has("wasteTypes") && selectedStreet.getJSONArray("wasteTypes").length() > 0) {
                        for (int j = 0; j < selectedStreet.getJSONArray("wasteTypes").length(); j++) {
                            JSONObject waste = selectedStreet.getJSONArray("wasteTypes").getJSONObject(j);
                            if(waste.getBoolean("pushIsActive")) {
                                activeGarbages.put(waste);
                            }
                        }
                    }

                    // A street without pushIsActive counts as off, and skipped streets use up no
                    // notification ids.
                    Boolean notificationSelectedStreet = selectedStreet.has("pushIsActive") ? selectedStreet.getBoolean("pushIsActive") : false;

                    if (notificationSelectedStreet) {
                        Log.i(TAG, "Gabages notification active for " + selectedStreet.getString("name"));

                        // Fills the address placeholders with the lower-cased flavor and the
                        // street id. Each active waste type then adds one garbages[] parameter:
                        // identifiers a and b give "?garbages[]=a&garbages[]=b", and none gives no
                        // query string.
                        String urlNotifications = BuildConfig.deviceGarbagesNotificationUrl
                                .replace("${configuration}", BuildConfig.FLAVOR.toLowerCase())
                                .replace("${tourId}", selectedStreet.getString("id"));

                        for (int j = 0; j < activeGarbages.length(); j++) {
                            JSONObject waste = activeGarbages.getJSONObject(j);
                            if(j == 0) {
                                urlNotifications += "?garbages[]=" + waste.getString("identifier");
                            } else {
                                urlNotifications += "&garbages[]=" + waste.getString("identifier");
                            }
                        }

                        URL urlGarbages = new URL(urlNotifications);
                        HttpURLConnection connectionGarbages = (HttpURLConnection) urlGarbages.openConnection();
                        connectionGarbages.setRequestMethod("GET");
                        connectionGarbages.setRequestProperty("Accept","application/json");
                        connectionGarbages.setRequestProperty("Content-Type","application/json");

                        // The body is read as UTF-8 and its lines are joined without separators
                        // before being parsed as a JSON array of reminder objects.
                        InputStreamReader isr = new InputStreamReader(connectionGarbages.getInputStream(),"utf-8");
                        BufferedReader br = new BufferedReader(isr);

                        String inline = new String();

                        String oneline;
                        while ((oneline = br.readLine()) != null) {
                            inline += oneline;
                        }
                        br.close();
                        connectionGarbages.disconnect();

                        Log.d(TAG, "Json : " + inline);

                        notificationObjects = new JSONArray(inline);

                        // Takes at most itemsPerStreet reminders from the response, or fewer when
                        // the server returns fewer.
                        Number nb = notificationObjects.length() < itemsPerStreet ? notificationObjects.length() : itemsPerStreet;

                        // Notification ids continue from the previous street, nb of them
                        Integer endKey = notificationId + nb.intValue();

                        // Keeps ids inside the reserved 2500 to 2529 range. Example: nb 3 after
                        // street 0's ids 2500 to 2502 gives endKey 2506, so ids 2503 to 2505.
                        if (endKey > 2530) {
                            endKey = 2530;
                        }
                        Integer myArrayCounter = 0;
                        for (; notificationId < endKey; notificationId++) {
                            // myArrayCounter walks this street's response from its start, while
                            // notificationId keeps counting across streets.
                            JSONObject notification = notificationObjects.getJSONObject(myArrayCounter++);

                            Log.d(TAG, "scheduleNotification " + notification.getString("text"));

                            JSONObject dataPush = new JSONObject();

                            // Each response object needs title, text and date. A missing one
                            // throws and stops the remaining scheduling, but reminders already
                            // added stay in place.
                            dataPush.put("title", notification.getString("title"));
                            dataPush.put("message", notification.getString("text"));

                            String schemaUrl = BuildConfig.FLAVOR.toLowerCase()+"://garbages";
                            dataPush.put("schema", schemaUrl);

                            String storageName = "cityAppStorageLocalNotification" + notificationId;
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString(storageName, dataPush.toString());
                            // commit writes synchronously, so the payload is stored before the
                            // notification for this id is scheduled.
                            editor.commit();

                            String dateStr = notification.getString("date");
                            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // The date is parsed in the device's default time zone; any other
                            // format throws into the outer handler.
                            Date date = sdf.parse(dateStr);

                            pushService.addLocalNotification(date, notificationId);
                        }
                    }
                }
            }

        }catch (Exception e) {
            // Any network, JSON or date failure ends up here and is only logged. Streets not yet
            // processed get no reminders, while earlier ones keep theirs.
            Log.e(TAG, "Error when trying to get garbages local notification ", e);
        }
    }

    /**
     * Names the preferences file from flavor and build type, e.g. "HABSCHTPreferences_RELEASE" for
     * flavor habscht and build type release.
     */
    public static String buildAppPreference() {
        return BuildConfig.FLAVOR.toUpperCase()
                + "Preferences" + "_" + BuildConfig.BUILD_TYPE.toUpperCase();
    }
}
