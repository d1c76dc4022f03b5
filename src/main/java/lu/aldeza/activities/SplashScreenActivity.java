/*
 * Shows the splash layout and starts loading the device configuration, handing it any parameters
 * found in a custom-scheme URI. The URI comes either from the data of an ACTION_VIEW intent in
 * onCreate or from a string extra read in onResume, and both go through handleSchemeIntent, which
 * fills customUrlScheme. Because onResume runs after onCreate, the map is built before the load
 * task is created, and isFirstLaunch lets the task start only once per activity instance.
 */
package lu.aldeza.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lu.habscht.R;
import lu.aldeza.dev.BuildConfig;
import lu.aldeza.tasks.LoadDeviceConfigurationTask;

/**
 * Activity having the splash screen content and used to load device configuration
 * <p/>
 * BACK button closes the activity
 */
public class SplashScreenActivity extends Activity {

    private static final String TAG = "SplashScreenActivity";

    /**
     * Lets onResume launch the configuration task on the first resume only, so later resumes skip
     * it; only a new activity instance resets it.
     */
    private boolean isFirstLaunch = true;

    /**
     * Parsed URI values keyed "identifier", "serviceUrl", "servicePath" and "serviceKeyValuePair";
     * stays null when no URI was handled, and that null is what the task then receives.
     */
    private Map<String, String> customUrlScheme;
    private String shellIdentifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen_activity);

        // Build flavor name in lower case, used here only for logging.
        shellIdentifier = BuildConfig.FLAVOR.toLowerCase();
        Log.d(TAG, "Shell identifier: " + shellIdentifier);

        // coming through NFC intent - hotcity://ident
        if (getIntent() != null) {
            String action = getIntent().getAction();

            // Only VIEW intents carry the scheme URI in their data; any other action leaves
            // customUrlScheme untouched.
            if (Intent.ACTION_VIEW.equals(action)) {
                handleSchemeIntent(getIntent().getData());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // custom scheme forwarded as extra - hotcity.intent.action.NFC_TO_SCHEME
        String customUri = (String) getIntent().getSerializableExtra("hotcity.intent.action.NFC_TO_SCHEME");

        // The extra is read again on every resume and re-parsed each time, but only the map
        // present at the first resume reaches the task.
        if (customUri != null && customUri.length() > 0) {
            handleSchemeIntent(Uri.parse(customUri));
        }

        if (this.isFirstLaunch) {
            this.isFirstLaunch = false;

            LoadDeviceConfigurationTask loadDeviceConfigurationTask = new LoadDeviceConfigurationTask(this, customUrlScheme);
            loadDeviceConfigurationTask.execute();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Replaces customUrlScheme with a new map whenever the URI is non-empty, even if it has no
     * host. The host becomes "identifier", serviceUrl and servicePath are stored as given, and
     * every other query parameter is rejoined into one "key=value&key=value" string.
     */
    public void handleSchemeIntent(Uri customIntentUri) {
        Log.d(TAG, "Handle intent");
        // hotcity://identifier?serviceUrl=...&servicePath=...&key=value

        if (customIntentUri != null && customIntentUri.toString().length() > 0) {
            Log.d(TAG, "URL scheme : " + customIntentUri.toString());

            Log.d(TAG, "URL host" + customIntentUri.getHost());
            Log.d(TAG, "URL parameters: " + customIntentUri.getQuery());

            StringBuilder keysValues = null;
            Set<String> parameters;

            // host (shell identifer)
            customUrlScheme = new HashMap<>();

            // Without a host the query is ignored and the new map stays empty.
            if (customIntentUri.getHost() != null && customIntentUri.getHost().length() > 0) {
                customUrlScheme.put("identifier", customIntentUri.getHost());

                // parameters
                if (customIntentUri.getQuery() != null && customIntentUri.getQuery().length() > 0) {
                    // Names come back distinct, in order of first appearance, and
                    // getQueryParameter returns the first value, so a repeated parameter keeps
                    // only its first value.
                    parameters = customIntentUri.getQueryParameterNames();
                    keysValues = new StringBuilder();

                    for (String key : parameters) {
                        if ("serviceUrl".equals(key)) {
                            String param = customIntentUri.getQueryParameter("serviceUrl");
                            Log.d(TAG, "Service url: " + param);
                            customUrlScheme.put("serviceUrl", param);
                        } else if ("servicePath".equals(key)) {
                            String param = customIntentUri.getQueryParameter("servicePath");
                            Log.d(TAG, "Service path: " + param);
                            customUrlScheme.put("servicePath", param);
                        } else {
                            // Example: "?serviceUrl=u&a=1&b=2" stores serviceUrl "u" and
                            // serviceKeyValuePair "a=1&b=2", using the decoded values.
                            if (keysValues.length() == 0) {
                                keysValues.append(key + "=" + customIntentUri.getQueryParameter(key));
                            } else if (keysValues.length() > 0) {
                                keysValues.append("&");
                                keysValues.append(key + "=" + customIntentUri.getQueryParameter(key));
                            }
                        }
                    }

                    // The pair key is added only when at least one parameter other than serviceUrl
                    // and servicePath was present.
                    if (keysValues.length() > 0) {
                        Log.d(TAG, "KeysValues pair: " + keysValues.toString());
                        customUrlScheme.put("serviceKeyValuePair", keysValues.toString());
                    }
                }
            }
        }
    }
}
