/*
 * Wraps the system LocationManager on behalf of an activity. The constructor either registers that
 * activity, cast to HcActivity, as the listener on the best enabled fine and coarse providers, or
 * shows a dialog leading to the location settings when GPS and network are not both enabled. Fixes
 * are delivered to the activity itself; this class only keeps a snapshot in location and
 * lastKnownLocation, taken from the most accurate cached fix. stopGeolocation nulls the manager,
 * and that null is what lets resumeGeolocation register again. As a Service it offers no binding,
 * since onBind returns null.
 */
package lu.aldeza.location;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.List;

import lu.habscht.R;
import lu.aldeza.activities.HcActivity;
import lu.aldeza.common.intent.GpsIntent;
import lu.aldeza.configuration.CityAppConfiguration;

public class GeolocationManager extends Service {

    private static final String TAG = "GeolocManager";

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0; // 0 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute

    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Set once the settings dialog has been shown and never cleared inside this class; only
     * setIsAlertShown(false) lets showGpsSettingsAlert display the dialog again.
     */
    private boolean isAlertShown = false;

    private Context context;

    /**
     * Snapshot chosen by getBestLastKnownLocation; it is also that method's fallback when no
     * enabled provider has a cached fix.
     */
    private Location location;

    /**
     * Only assigned non-null lookup results or a caller's value, so it keeps the previous fix when
     * a later lookup finds nothing.
     */
    private Location lastKnownLocation;

    /**
     * Null after stopGeolocation; canGetLocation dereferences it directly and throws
     * NullPointerException until startGeolocation or resumeGeolocation sets it again.
     */
    private LocationManager locationManager;

    /**
     * Leaves context and locationManager null, so methods that reach them, such as
     * startGeolocation or canGetLocation, need the Context constructor.
     */
    public GeolocationManager()
    {

    }

    /**
     *
     * Constructor
     * @param context
     */
    public GeolocationManager(Context context)
    {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Registers at once only when both providers are on; otherwise nothing is registered and
        // resumeGeolocation will not start either, because locationManager is already non-null, so
        // startGeolocation must be called after the user enables location.
        if(canGetLocation())
        {
            startGeolocation();
        }
        else
        {
            showGpsSettingsAlert();
        }
    }

    public void startGeolocation()
    {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // One Criteria is queried twice, first with fine and then with coarse accuracy;
        // getBestProvider with enabledOnly true returns null when no enabled provider matches.
        Criteria criteria = new Criteria();
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        String providerFine = locationManager.getBestProvider(criteria, true);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        String providerCoarse = locationManager.getBestProvider(criteria, true);
        // Updates come at most every 10 s or 10 m; context must be an HcActivity or the cast
        // throws ClassCastException, and location permission must already be granted, since
        // requestLocationUpdates throws SecurityException otherwise.
        if (providerCoarse != null) {
            locationManager.requestLocationUpdates(providerCoarse, 10000L, 10.0f, (HcActivity) context);
        }
        if (providerFine != null) {
            locationManager.requestLocationUpdates(providerFine, 10000L, 10.0f, (HcActivity) context);
        }
        // Seeds the snapshot from cached fixes so a value can exist before the first callback
        // reaches the activity.
        location = getBestLastKnownLocation();
        if (location != null) {
            lastKnownLocation = location;
        }
    }

    /**
     * @Deprecated
     * Method used for getting location (longitude and latitude of the device)
     *
     * @return location
     */
    @Deprecated
    public Location getLocation() {
        Log.i(TAG, "Get location");
        try {
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (this.canGetLocation()) {

                Criteria criteria = new Criteria();
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setCostAllowed(false);
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                criteria.setAccuracy(Criteria.ACCURACY_FINE);

                this.locationManager.getBestProvider(criteria, true);

                criteria.setAccuracy(Criteria.ACCURACY_COARSE);

                this.locationManager.getBestProvider(criteria, true);

                // A lookup happens only while no snapshot exists; once location is set, later
                // calls return it unchanged.
                if (location == null) {

                    // Registers on the GPS provider every minute with no distance threshold, but
                    // only when fine or coarse permission is granted.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, (HcActivity) context);
                    }

                    location = getBestLastKnownLocation();

                    if(location != null) {
                        lastKnownLocation = location;
                    }
                }
            } else {
                showGpsSettingsAlert();
            }
        } catch (Exception ex) {
            Log.e("GeolocationManager", "Error when trying to get location " + ex.getMessage());
        }


        return location;
    }

    public Location getBestLastKnownLocation() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Only enabled providers are scanned and the smallest accuracy radius wins: a GPS fix of
        // 12 m beats a network fix of 40 m. The age of each fix is not compared.
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        // With no cached fix on any provider the current snapshot is returned, which may be null.
        if(bestLocation == null)
        {
            bestLocation = location;

        }
        return bestLocation;
    }


    /**
     * Check if both gps and network providers are enabled on the device
     * @return true/false
     */
    public boolean canGetLocation()
    {
        // Both providers are required: GPS on with network off gives false.
        boolean result = false;
        if (this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        && this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            result = true;
        }

        return result;
    }


    /**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app
     * */
    public void stopGeolocation() {
        // A second call is a no-op; location and lastKnownLocation are kept.
        if(locationManager != null){
            locationManager.removeUpdates((HcActivity) context);
            locationManager = null;
        }
    }

    public void resumeGeolocation()
    {
        // Does nothing while locationManager is non-null, which includes the case where the
        // constructor showed the dialog instead of starting.
        if (locationManager == null) {
            startGeolocation();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Tells if the GPS is ON or OFF
     * @param localContext the activity context
     * @return true if on, false otherwise
     */
    public static boolean gpsStatus(Context localContext)
    {
        // Checks only the GPS provider, unlike canGetLocation, and stores the result in
        // CityAppConfiguration on every call.
        LocationManager manager = (LocationManager) localContext.getSystemService( Context.LOCATION_SERVICE );

        boolean enabled = manager.isProviderEnabled( LocationManager.GPS_PROVIDER );

        // save in the shared configuration
        CityAppConfiguration.getSharedInstance().setGpsStatus(enabled);

        if(enabled) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Displays the GPS settings alert dialog
     */
    public void showGpsSettingsAlert()
    {
        // Guards against stacking dialogs: at most one is shown per instance until the flag is
        // reset.
        if(!isAlertShown) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

            final String alertTitle = context.getResources().getString(R.string.alert_gps_settings_title);
            final String alertMessage = context.getResources().getString(R.string.alert_gps_settings_message);
            final String alertButtonText = context.getResources().getString(R.string.button_ok);
            final String alertCancelButtonText = context.getResources().getString(R.string.cancel);

            alertDialog.setTitle(alertTitle);
            alertDialog.setMessage(alertMessage);

            alertDialog.setPositiveButton(alertButtonText,
                    new DialogInterface.OnClickListener() {
                        // context must be an Activity; the settings screen returns to it with the
                        // request code from GpsIntent.REQ_CODE.
                        public void onClick(DialogInterface dialog, int which) {
                            ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), GpsIntent.REQ_CODE.getCode());
                        }
                    });

            alertDialog.setNegativeButton(alertCancelButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.cancel();
                    }
                    catch (Exception ex)
                    {
                        Log.e("GeolocationManager", "Not ready for close message " + ex.getMessage());
                    }
                }
            });

            // Showing Alert Message
            alertDialog.create().show();
            // Set after show() returns, so the flag stays false if building or showing the dialog
            // throws.
            isAlertShown = true;
        }
    }

    /**
     * Setter to define last known location manually
     * @param lastKnownLocation
     */
    public void setLastKnownLocation(Location lastKnownLocation)
    {
        this.lastKnownLocation = lastKnownLocation;
    }

    /**
     * Tells if an alert asking the user to enable location settings is already shown
     * @return true if already shown, false otherwise
     */
    public boolean isAlertShown()
    {
        return this.isAlertShown;
    }

    /**
     * Setter to set the flag defining if alert is shown/not shown
     * @param value
     */
    public void setIsAlertShown(boolean value)
    {
        this.isAlertShown = value;
    }

    /**
     * Returns last known location for the device
     * @return the location
     */
    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }
}
