/*
 * Loads device configuration in the background, then on the main thread starts the flavor's main
 * Activity and finishes the launching one. doInBackground ignores the result of
 * checkDeviceConfiguration. onPostExecute derives the Activity class from the build flavor, falls
 * back to HcActivity, and forwards the custom URL scheme map as an extra.
 */
package lu.aldeza.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import java.io.Serializable;
import java.util.Map;

import lu.aldeza.configuration.DeviceConfigurationManager;
import lu.aldeza.dev.BuildConfig;

public class LoadDeviceConfigurationTask extends AsyncTask<Void, Void, Void> {

    private final static String TAG = "AppInitializationTask";

    private Activity activity;
    private Map<String, String> customUrlScheme;
    private SparseArray<String> intentParameters;

    public LoadDeviceConfigurationTask( final Activity activity, Map<String, String> customUrlScheme ){
        this.activity = activity;
        this.customUrlScheme = customUrlScheme;
    }

    @Override
    protected Void doInBackground( Void... params ) {

        Log.d(TAG, "Load device configuration task");
        DeviceConfigurationManager deviceConfigurationManager = new DeviceConfigurationManager( activity );
        // Nothing is caught here, so an exception propagates out of the background thread and
        // onPostExecute is never reached.
        deviceConfigurationManager.checkDeviceConfiguration();
        return null;
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        Log.d(TAG, "On post execute deviceConfiguration");

        // Start main activity
        Class mainActivityClass = null;
        String applicationName = BuildConfig.FLAVOR.toLowerCase();
        // Only the first letter is capitalised, e.g. flavor "habscht" gives HabschtActivity. An
        // empty flavor would throw on substring.
        String mainActivityName = applicationName.substring( 0, 1).toUpperCase() + applicationName.substring(1).toLowerCase() + "Activity";

        try {
            mainActivityClass = Class.forName("lu.aldeza.activities." + mainActivityName );
        }
        catch( ClassNotFoundException e){
            try {
                // Falls back to HcActivity when no flavor-specific class exists. If that is
                // missing too, only an error is logged and the launching Activity stays open.
                mainActivityClass = Class.forName("lu.aldeza.activities.HcActivity" );
            }
            catch( ClassNotFoundException e2 ){
                Log.e(TAG, "Main activity not found !!!");
            }
        }

        if( mainActivityClass != null ){
            // Start main activity
            Intent intent = new Intent( activity, mainActivityClass );
            if( this.customUrlScheme != null ) {
                // The cast requires the map's runtime type to be Serializable, as HashMap is;
                // otherwise a ClassCastException is thrown.
                intent.putExtra("urlScheme", (Serializable) this.customUrlScheme );
            }

            if( this.intentParameters != null ) {
                intent.putExtra("intentParameters", (Serializable) this.intentParameters );
            }

            activity.startActivity(intent);
            // Finishing removes the launching Activity from the back stack, so pressing back does
            // not return to it.
            activity.finish();
        }
    }

}
