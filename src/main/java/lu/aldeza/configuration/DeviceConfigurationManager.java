/*
 * Keeps a device configuration JSON cached in the app's private shared preferences and loads it
 * into the shared DeviceConfiguration instance. The JSON comes from an HTTPS GET whose query
 * string describes the device; when nothing is cached and the request yields nothing, a bundled
 * asset named after the build flavor is read instead. loadDeviceConfiguration clears the cache
 * when the system language differs from the saved one, fetches only when the cache is empty, and
 * after a fresh fetch stores the logo and service images as private files that loadImage reads
 * back. checkDeviceConfiguration compares the update timestamps of the cached and fetched JSON and
 * reloads when the fetched one is newer. All network calls run on the caller's thread.
 */
package lu.aldeza.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

import lu.aldeza.dev.BuildConfig;
import lu.aldeza.model.Category;
import lu.aldeza.model.DeviceConfiguration;
import lu.aldeza.model.Service;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceConfigurationManager {

    private final static String TAG = "DeviceConfigManager";

    /**
     * Used for preferences, assets, private files, display metrics and package features; set once
     * by the constructor.
     */
    private Activity activity = null;

    /**
     * Asks Google Play services to update the security provider before any HTTPS request is made;
     * if Play services are missing or need repair, the error is only logged and construction
     * continues.
     */
    public DeviceConfigurationManager(Activity activity) {
        try {
            ProviderInstaller.installIfNeeded(activity);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException googleExceptions) {
            Log.e(TAG, "GooglePlayServicesRepairableException " + googleExceptions);
        }
        this.activity = activity;
    }

    /**
     * Removes only the cached JSON; the saved language and deviceUUID stay. commit returns only
     * after the write is done.
     */
    public void clear() {
        SharedPreferences preferences = this.activity.getSharedPreferences(buildAppPreference(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("deviceConfiguration");
        editor.commit();
    }

    public void loadDeviceConfiguration() {
        String language = Locale.getDefault().getLanguage().toLowerCase();
        boolean downloadImages = false;
        SharedPreferences preferences = this.activity.getSharedPreferences(buildAppPreference(), Context.MODE_PRIVATE);
        String previousLanguage = preferences.getString("language", null);

        // A null saved language counts as a change, so the first run always starts from an empty
        // cache. Example: saved "fr", locale now "de", so the cache is cleared, "de" is stored and
        // a fresh fetch follows below.
        if (previousLanguage == null || !language.equals(previousLanguage)) {
            Log.i(TAG, "Language has changed or has never been set, clearing device configuration");
            clear();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("language", language);
            editor.commit();
        }
        // The same preferences object already reflects the removal made by clear(), so after a
        // language change this reads null.
        String deviceConfiguration = preferences.getString("deviceConfiguration", null);
        if (deviceConfiguration == null || deviceConfiguration.isEmpty()) {
            Log.i(TAG, "No device configuration stored, downloading a new one");
            deviceConfiguration = requestDeviceConfigurationFromMidApp();

            // Only a response containing the text "identifier" is cached and triggers the image
            // download; any other result is neither stored nor parsed.
            if (deviceConfiguration != null && deviceConfiguration.contains("identifier")) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("deviceConfiguration", deviceConfiguration);
                editor.commit();
                downloadImages = true;
            }
        }

        // A cached string is parsed here as well, so later loads reuse the stored JSON without a
        // request. Parse errors are only logged.
        if (deviceConfiguration != null && !deviceConfiguration.isEmpty() && deviceConfiguration.contains("identifier")) {
            Log.i(TAG, "JSON to load for device configuration: " + deviceConfiguration);
            try {
                DeviceConfiguration.getSharedInstance().parse(deviceConfiguration);
            } catch (JSONException e) {
                Log.e(TAG, "Error when trying to load DeviceConfiguration: " + e.getMessage());
            }
        }

        // Images are fetched only right after a new configuration was stored, so later loads from
        // the cache do not download them again. Every service icon URL is requested; the header
        // image only when it is non-empty.
        if (downloadImages && deviceConfiguration != null && !deviceConfiguration.isEmpty()) {
            downloadImage(DeviceConfiguration.getSharedInstance().getNavigationBarLogo());
            for (Category category : DeviceConfiguration.getSharedInstance().getCategories()) {
                for (Service service : category.getServices()) {
                    downloadImage(service.getIconUrl());
                    if (service.getHeaderTitleImage() != null && !service.getHeaderTitleImage().isEmpty()) {
                        downloadImage(service.getHeaderTitleImage());
                    }
                }
            }
        }
    }

    /**
     * Returns true when the configuration was replaced. Cached and fetched: true only when the
     * fetched timestamp is newer. Fetch failed: the cached JSON is loaded and false is returned.
     * Nothing cached: true when the load managed to store a configuration.
     */
    public boolean checkDeviceConfiguration() {
        boolean dataReloaded = false;

        // Renews local garbage notifications first when the build flag is set, whatever happens
        // below.
        if (BuildConfig.UseLocalNotificationGarbages) {
            GarbagesConfiguration garbagesConfiguration = new GarbagesConfiguration(this.activity);
            garbagesConfiguration.renewLocalNotification();
        }

        SharedPreferences preferences = this.activity.getSharedPreferences(buildAppPreference(), Context.MODE_PRIVATE);
        String deviceConfigurationJson = preferences.getString("deviceConfiguration", null);

        if (deviceConfigurationJson != null) {
            String newConfigurationJson = requestDeviceConfigurationFromMidApp();
            if (newConfigurationJson != null) {
                try {
                    JSONObject deviceConfigurationObject = new JSONObject(deviceConfigurationJson);
                    JSONObject newConfigurationObject = new JSONObject(newConfigurationJson);
                    JSONObject currentVersion = getVersion(deviceConfigurationObject);
                    JSONObject newVersion = getVersion(newConfigurationObject);

                    // The defaults 1 for the fetched JSON and 0 for the cached one make a JSON
                    // without updateMessageUpdatedAt count as newer. Example: cached 1700, fetched
                    // 1800 gives a reload; cached 1800, fetched without the key gives 1 > 1800, so
                    // no reload.
                    long newUpdatedAt = 1;
                    if (newVersion.has("updateMessageUpdatedAt")) {
                        newUpdatedAt = newVersion.getLong("updateMessageUpdatedAt");
                    }

                    long actualUpdatedAt = 0;
                    if (currentVersion.has("updateMessageUpdatedAt")) {
                        actualUpdatedAt = currentVersion.getLong("updateMessageUpdatedAt");
                    }

                    if (newUpdatedAt > actualUpdatedAt) {
                        Log.d(TAG, "Device configuration change : " + actualUpdatedAt + " < " + newUpdatedAt);
                        dataReloaded = true;
                    }
                    Log.d(TAG, "Has new device configuration with reload : " + dataReloaded);

                    DeviceConfiguration conf = DeviceConfiguration.getSharedInstance();

                    // Also reloads when the shared instance holds no categories yet. Because
                    // clear() runs first, loadDeviceConfiguration sends a second request instead
                    // of parsing the cached JSON.
                    if (dataReloaded || conf.getCategories() == null) {
                        clear();
                        loadDeviceConfiguration();
                    }
                } catch (JSONException je) {
                    Log.e(TAG, "Error when trying to check configuration " + je.getMessage());
                }
            } else {
                // With the request failed but the language unchanged, loadDeviceConfiguration
                // finds the cached JSON and parses it without a new request.
                loadDeviceConfiguration();
            }
        } else {
            clear();
            loadDeviceConfiguration();
            // True only if the load stored a response, which needs the text "identifier" in it.
            dataReloaded = preferences.getString("deviceConfiguration", null) != null;
        }
        return dataReloaded;
    }

    /**
     * Yields the first entry of "versions", or an empty object when the key is absent or the array
     * is empty, so the has() checks in checkDeviceConfiguration fail and their defaults apply.
     */
    private JSONObject getVersion(JSONObject serialisedConf) throws JSONException {
        JSONObject currentVersion = new JSONObject();
        if (serialisedConf.has("versions")) {
            JSONArray versions = serialisedConf.getJSONArray("versions");
            if (versions.length() > 0) {
                currentVersion = (JSONObject) versions.get(0);
            }
        }
        return currentVersion;
    }

    /**
     * Reads a file from private app storage by the name downloadImage gives it, the last URL path
     * segment. Returns null when the file is missing, empty or unreadable; the stream is closed in
     * every case.
     */
    public Drawable loadImage(String filename) {
        Drawable image = null;
        Log.d(TAG, "Filename " + filename);
        FileInputStream fis = null;
        try {
            fis = this.activity.openFileInput(filename);
            if (fis != null && fis.available() > 0) {
                image = BitmapDrawable.createFromStream(fis, null);
            }
        } catch (FileNotFoundException fnf) {
            Log.e(TAG, "File not found exception " + fnf.getMessage());
        } catch (IOException ie) {
            Log.e(TAG, "IO Exception " + ie.getMessage());
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ioe) {
                Log.e(TAG, "IO Exception " + ioe.getMessage());
            }
        }

        return image;
    }

    /**
     * Returns the response body, null on any IOException (an HTTP error status also makes
     * getInputStream throw), or the bundled asset content when no cached copy exists and the
     * response is null or empty.
     */
    public String requestDeviceConfigurationFromMidApp() {
        String serializedConfiguration = null;

        String apiUrl = buildMidAppURL();
        try {
            URL url = new URL(apiUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");

            InputStreamReader isr = new InputStreamReader(conn.getInputStream(), "utf-8");
            BufferedReader br = new BufferedReader(isr);

            String line;
            // Lines are joined without separators; a successful response with an empty body leaves
            // "" rather than null.
            serializedConfiguration = new String();
            while ((line = br.readLine()) != null) {
                serializedConfiguration += line;
            }
            br.close();
            conn.disconnect();
            Log.d(TAG, "Json : " + serializedConfiguration);

        } catch (IOException e) {
            serializedConfiguration = null;
            Log.e(TAG, "Error when trying to retrieve configuration file", e);
        }

        // The asset is read only on a first run without a usable response. The name is the
        // lowercase flavor plus "-DeviceConfiguration.json", and any failure to read it is only
        // logged.
        SharedPreferences preferences = this.activity.getSharedPreferences(buildAppPreference(), Context.MODE_PRIVATE);
        String existingString = preferences.getString("deviceConfiguration", null);
        if ((existingString == null || existingString.isEmpty()) &&
                (serializedConfiguration == null || "".equals(serializedConfiguration))) {
            try {
                String appName = retrieveShellScheme();
                AssetManager mg = this.activity.getAssets();
                InputStream stream = mg.open(appName + "-DeviceConfiguration.json");
                serializedConfiguration = IOUtils.toString(stream);
                stream.close();
            } catch (Exception e) {
                Log.e(TAG, "Error when trying to load DeviceConfiguration: " + e.getMessage());
            }
        }
        return serializedConfiguration;
    }

    /**
     * The UUID is created once and persisted, so every later request sends the same value; apply
     * updates the in-memory preferences at once and writes to disk in the background.
     */
    private String buildMidAppURL() {
        String deviceUUID;
        SharedPreferences preferences = this.activity.getSharedPreferences(buildAppPreference(), Context.MODE_PRIVATE);
        if (preferences.contains("deviceUUID")) {
            deviceUUID = preferences.getString("deviceUUID", "");
        } else {
            deviceUUID = UUID.randomUUID().toString().toUpperCase();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("deviceUUID", deviceUUID);
            editor.apply();
        }


        String versionName = BuildConfig.versionMidappApi;
        DisplayMetrics metrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        String appName = retrieveShellScheme();

        // The placeholder is replaced by the lowercase flavor.
        String url = "https://api.vendor.example/mobile/api/configurations?configuration=${flavor}".replace("${flavor}", appName);

        Log.d(TAG, "Device configuration url: " + url);

        StringBuilder urlBuilder = new StringBuilder(url);

        String androidVersion = android.os.Build.VERSION.RELEASE;

        urlBuilder.append("&version=").append(versionName);
        urlBuilder.append("&device=android" + "_" + androidVersion);
        urlBuilder.append("&density=").append(metrics.densityDpi);
        urlBuilder.append("&width=").append(metrics.widthPixels);
        urlBuilder.append("&height=").append(metrics.heightPixels);
        urlBuilder.append("&uuid=").append(deviceUUID);
        // mail, addcontact and addevent are always sent; gps, qrcode and sms are added per system
        // feature. Example: location and camera present, no GSM gives
        // "mail,addcontact,addevent,gps,qrcode".
        urlBuilder.append("&functionalities=mail,addcontact,addevent");
        if (this.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
            urlBuilder.append(",gps");
        }

        if (this.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            urlBuilder.append(",qrcode");
        }

        if (this.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM)) {
            urlBuilder.append(",sms");
        }

        // The same language value that loadDeviceConfiguration saves, so the cached reply matches
        // the saved language.
        String language = Locale.getDefault().getLanguage().toLowerCase();
        urlBuilder.append("&language=").append(language);
        Log.d(TAG, "Final MidApp URL : " + urlBuilder.toString());

        return urlBuilder.toString();
    }

    /**
     * Saves the file under the last URL path segment, so two URLs ending in the same name
     * overwrite each other. The decoded bitmap is written as PNG whatever the source format;
     * malformed URLs and failed downloads are logged and skipped, and an undecodable image writes
     * nothing.
     */
    private void downloadImage(String urlToImage) {
        final String filename = org.apache.commons.io.FilenameUtils.getName(urlToImage);

        Log.d(TAG, "Filename " + filename);

        URL url = null;

        try {
            url = new URL(urlToImage);
        } catch (MalformedURLException mue) {
            Log.e(TAG, "Malformed URL Exception: " + mue.getMessage());
        }

        if (url != null) {
            InputStream is = null;
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.connect();
                is = urlConnection.getInputStream();
                final Bitmap bitmap = BitmapFactory.decodeStream(is);
                if (bitmap != null) {
                    try (FileOutputStream fos = this.activity.openFileOutput(filename, Context.MODE_PRIVATE)) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        fos.write(stream.toByteArray());
                    } catch (IOException ie) {
                        Log.e(TAG, "Cannot write file " + ie.getMessage());
                    }
                }

            } catch (IOException e) {
                Log.e(TAG, "IO Exception " + e.getMessage());
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException ie) {
                    Log.e(TAG, "Exception " + ie);
                }
            }
        }
    }

    /**
     * Shared preference file name used by all instance methods. Example: flavor "demo", build type
     * "release" gives "DEMOPreferences_RELEASE".
     */
    public static String buildAppPreference() {
        return retrieveShellScheme().toUpperCase() + "Preferences_" + BuildConfig.BUILD_TYPE.toUpperCase();
    }

    /**
     * The lowercase flavor, used in the request URL, the asset name and the preference file name.
     */
    public static String retrieveShellScheme() {
        return BuildConfig.FLAVOR.toLowerCase();
    }

    /**
     * A fixed name that does not depend on the flavor or build type.
     */
    public static String buildDeviceConfigurationFileName() {
        return "DeviceConfigurationhabschtrelease.json";
    }
}
