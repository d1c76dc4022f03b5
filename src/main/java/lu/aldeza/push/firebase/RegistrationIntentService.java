/*
 * Registers the device's Firebase token with a push backend and remembers the last token sent in
 * app-private SharedPreferences. onHandleIntent fetches the token and, under a lock, POSTs a full
 * device record if no token is stored or PATCHes the existing record if the stored token differs,
 * saving the token and a sent flag only when the server confirms. sendRegistrationToServer builds
 * the URL from the EnvironmentPush entry matching the build type and the app flavor, writes a JSON
 * body and treats a non-empty response with 200 (PATCH) or 201 (POST) as success; a PATCH answered
 * 404 falls back to POST. buildAppPreference names the preference file both methods use.
 */
package lu.aldeza.push.firebase;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lu.aldeza.common.utils.NetUtils;
import lu.aldeza.configuration.CityAppConfiguration;
import lu.aldeza.configuration.EnvironmentPush;
import lu.aldeza.push.BuildConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegistrationIntentSrv";

    /**
     * Preference key of the last token the server accepted; whether it exists decides between POST
     * and PATCH.
     */
    public static final String PROPERTY_REG_ID = "registrationId";

    /**
     * Set true after a confirmed send and false when handling the token throws.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    public static final String POST_METHOD = "POST";
    public static final String PATCH_METHOD = "PATCH";

    /**
     * Sent as the "type" field of the POST body.
     */
    public static final String GOOGLE = "google";

    public RegistrationIntentService() {
        // The name is used for the IntentService worker thread.
        super(TAG);
    }

    /**
     * Called to Register the device and create the new registration ID
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Obtain the Firebase instance ID token. The listener runs on the thread that completes the
        // task (this worker thread when the token is known), not on the main thread.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(Runnable::run, new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // On failure nothing is sent or stored; a later start of the service tries
                        // again.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        Log.e("newToken", token);

                        SharedPreferences sharedPreferences = getSharedPreferences(
                                buildAppPreference(), Context.MODE_PRIVATE);
                        try {
                            // TAG is a String constant, so every callback of this class locks the
                            // same object and two runs cannot both find no stored token and both
                            // POST.
                            synchronized (TAG) {
                                // Stays false when the stored token equals the current one, so
                                // nothing is sent or written in that case.
                                boolean sendRegistration = false;
                                Log.i(TAG, "GCM Registration Token: " + token);


                                // A token containing "BLACKLISTED" in any letter case is stored as
                                // sent without contacting the server, so later runs see it as
                                // already registered.
                                if (token != null && token.toUpperCase().contains("BLACKLISTED")) {
                                    sendRegistration = true;
                                } else if (!sharedPreferences.contains(PROPERTY_REG_ID)) {
                                    // register device use POST method to server
                                    sendRegistration = sendRegistrationToServer(token, POST_METHOD);

                                } else if (!sharedPreferences.getString(PROPERTY_REG_ID, "").equals(token)) {
                                    // update device use PATCH method to server
                                    sendRegistration = sendRegistrationToServer(token, PATCH_METHOD);

                                }

                                // Both values are written only after a confirmed send; when the
                                // send fails the old token stays, so the next run retries.
                                if (sendRegistration) {
                                    // Save the state so we don't have to call the method
                                    // again
                                    // even if we change activities/this activity gets
                                    // killed.
                                    sharedPreferences.edit()
                                            .putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
                                    // Store registration id locally
                                    sharedPreferences.edit().putString(PROPERTY_REG_ID, token)
                                            .apply();

                                }
                            }
                        } catch (Exception e) {
                            // Any exception, including one from the network call, lands here and
                            // leaves the stored token unchanged.
                            Log.d(TAG, "Failed to complete token refresh", e);
                            // If an exception happens while fetching the new token or
                            // updating our registration data
                            // on a third-party server, this ensures that we'll attempt
                            // the update at a later time.
                            sharedPreferences.edit()
                                    .putBoolean(SENT_TOKEN_TO_SERVER, false).apply();


                        }

                    }
                });
    }


    /**
     * Persist the registration to third-party apps servers
     *
     * @param method Method used to send data.
     */

    private boolean sendRegistrationToServer(final String gcmRegId, String method) {

        // Stays false unless a response body confirms the request or the 404 fallback POST
        // succeeds; every exception below is logged and also gives false.
        boolean isRegistered = false;

        Log.d(TAG, "Register device for PushNotifications");

        String appType = CityAppConfiguration.getSharedInstance().getFlavor();
        String appMode = CityAppConfiguration.getSharedInstance().getBuildType();

        SharedPreferences sharedPreferences = getSharedPreferences(
                buildAppPreference(), Context.MODE_PRIVATE);

        // A missing UUID becomes "UNKNOWN" after upper-casing, and that value is sent both as the
        // POST deviceUuid and as the PATCH path segment.
        String deviceUUID = sharedPreferences.getString("deviceUUID",
                "unknown");
        deviceUUID = deviceUUID.toUpperCase();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // permitAll lifts StrictMode's checks for the current thread, so the blocking HTTP
            // call below is not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll()
                    .build();
            StrictMode.setThreadPolicy(policy);
        }

        try {
            // Every "{mobileApplication}" in the environment URL becomes the flavor. If no
            // environment matches, url is "" and new URL throws MalformedURLException, caught
            // below; a null build type throws in toUpperCase and reaches the last catch.
            String url = buildUrlForNotification(appMode)
                    .replace("{mobileApplication}", appType);
            // PATCH addresses the existing device record as that URL + "/" + UUID.
            if (PATCH_METHOD.equals(method)) {
                url += "/" + deviceUUID;
            }

            URL myURL = new URL(url);

            HttpURLConnection myURLConnection = (HttpURLConnection) myURL
                    .openConnection();

            myURLConnection.setRequestMethod(method);

            // Constant HTTP Accept
            myURLConnection.setRequestProperty("Accept",
                    "application/json");

            // Constant HTTP Content Type
            myURLConnection.setRequestProperty(
                    "Content-Type",
                    "application/json");

            myURLConnection.setUseCaches(false);
            myURLConnection.setDoInput(true);
            // Needed so getOutputStream below can write the request body.
            myURLConnection.setDoOutput(true);

            JSONObject params = new JSONObject();

            Log.d(TAG, "DeviceToken: " + gcmRegId);
            // A PATCH body holds only deviceToken; a POST adds the device details below.
            params.put("deviceToken", gcmRegId);
            if (POST_METHOD.equals(method)) {
                Log.d(TAG, "DeviceUuid: " + deviceUUID);
                params.put("deviceUuid", deviceUUID);

                Log.d(TAG, "Type: " + GOOGLE);
                params.put("type", GOOGLE);

                Log.d(TAG, "DeviceInformation :" + Build.MANUFACTURER);
                params.put("deviceInformation", Build.MANUFACTURER);

                Log.d(TAG, "Device model :" + Build.MODEL);
                params.put("deviceModel", Build.MODEL);

                Log.d(TAG, "DeviceName: "
                        + NetUtils.getHostName("unknown"));
                params.put("deviceName", NetUtils.getHostName("unknown"));

                Log.d(TAG, "SystemVersion: " + Build.VERSION.RELEASE);
                params.put("systemVersion", Build.VERSION.RELEASE);

                if (BuildConfig.pushSubscriptions != null && !BuildConfig.pushSubscriptions.isEmpty()) {
                    Log.d(TAG, "Subscriptions: "
                            + BuildConfig.pushSubscriptions);
                    List<Map> subscriptions = new ArrayList<>();
                    for (int i = 0; i < BuildConfig.pushSubscriptions.size(); i++) {
                        if (BuildConfig.pushSubscriptions.get(i) == null || BuildConfig.pushSubscriptions.get(i).isEmpty()) continue;
                        Map<String, String> mapSubscription = new HashMap<String, String>();
                        mapSubscription.put("identifier", BuildConfig.pushSubscriptions.get(i));
                        subscriptions.add(mapSubscription);

                        // The array is rebuilt from the growing list after each kept entry, so
                        // after the loop it holds every non-empty identifier in order. Example:
                        // ["a", "", "b"] gives [{"identifier":"a"},{"identifier":"b"}]; if every
                        // entry is null or empty, no "subscriptions" key is added.
                        params.put("subscriptions", new JSONArray(subscriptions));
                    }
                }
            }

            Log.e(TAG, "params.toString() " + params.toString());
            // Subscriptions serialized as Java objects cause a bad request
            if (params.toString().contains("Ljava.lang")) {
                params.remove("subscriptions");
            }

            OutputStream os = myURLConnection.getOutputStream();

            // The body is written as UTF-8 JSON and the streams are closed before the response is
            // read.
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            osw.write(params.toString());

            osw.flush();
            osw.close();
            os.close();

            // getResponseCode waits for the server's answer; the later calls return the same code
            // without resending.
            Log.d(TAG, "myURLConnection.getResponseCode(): "
                    + myURLConnection.getResponseCode());
            Log.d(TAG, "myURLConnection.getResponseMessage(): "
                    + myURLConnection.getResponseMessage());

            // A PATCH counts only with status 200 and a non-empty body.
            if (PATCH_METHOD.equals(method) && myURLConnection.getResponseCode() == 200) {
                // Request was successful
                BufferedReader respBody = new BufferedReader(new InputStreamReader(
                        myURLConnection.getInputStream(), "utf-8"));
                String output = "";
                String line;
                while ((line = respBody.readLine()) != null) {
                    output = output + line;
                }
                respBody.close();

                // output starts as "" and is never null, so an empty body with status 200 is
                // treated as a failure.
                if (output != null && !output.isEmpty()) {
                    isRegistered = true;
                } else {
                    Log.e(TAG, "Error with registration of the device : " + output);
                }
            } else if (PATCH_METHOD.equals(method) && myURLConnection.getResponseCode() == 404) {
                // the device is not known by the server yet : register it
                isRegistered = sendRegistrationToServer(gcmRegId, POST_METHOD);
            }

            // A POST counts only with status 201 and a non-empty body.
            if (POST_METHOD.equals(method) && myURLConnection.getResponseCode() == 201) {
                // Request was successful
                BufferedReader respBody = new BufferedReader(new InputStreamReader(
                        myURLConnection.getInputStream(), "utf-8"));
                String output = "";
                String line;
                while ((line = respBody.readLine()) != null) {
                    output = output + line;
                }
                respBody.close();

                if (output != null && !output.isEmpty()) {
                    isRegistered = true;
                } else {
                    Log.e(TAG, "Error with registration of the device : " + output);
                }
            }
            myURLConnection.disconnect();
        } catch (JSONException e) {
            Log.e(TAG, "Error JSON Exception", e);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error Unsupported Encoding Exception", e);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Error Client Protocol Exception", e);
        } catch (IOException e) {
            Log.e(TAG, "Error IO Exception", e);
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
        return isRegistered;
    }


    /**
     * Example: flavor "habscht" and build type "debug" give "HABSCHTPreferences_DEBUG"; a null
     * flavor or build type falls back to "habscht" or "release", for instance
     * "HABSCHTPreferences_RELEASE".
     */
    public static String buildAppPreference() {
        String appType = "habscht";

        String appMode = "release";

        if (CityAppConfiguration.getSharedInstance().getFlavor() != null) {
            appType = CityAppConfiguration.getSharedInstance().getFlavor();

        }
        if (CityAppConfiguration.getSharedInstance().getBuildType() != null) {

            appMode = CityAppConfiguration.getSharedInstance().getBuildType();
        }

        return appType.toUpperCase() + "Preferences_"
                + appMode
                .toUpperCase();
    }


    /**
     * Returns the push URL of the environment whose name matches the build type,
     * or an empty string if none matches.
     */
    private String buildUrlForNotification(String appMode) {
        String apiUrl = "";
        for (EnvironmentPush env : EnvironmentPush.values()) {
            // The build type is upper-cased before the comparison, so "release" matches an
            // environment named RELEASE; the first match wins.
            if (env.name().equals(appMode.toUpperCase())) {
                apiUrl = env.getUrl();
                break;

            }
        }

        return apiUrl;
    }

    /**
     * Commits an empty edit of the application's {@code SharedPreferences};
     * the registration id itself is not stored here.
     *
     * @param regId registration id
     */

    private void storeRegistrationId(String regId) {
        SharedPreferences prefs = this.getSharedPreferences(buildAppPreference(), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.commit();
    }
}
