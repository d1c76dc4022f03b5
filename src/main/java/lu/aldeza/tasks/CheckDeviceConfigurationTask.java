/*
 * Runs DeviceConfigurationManager.checkDeviceConfiguration off the main thread and yields its
 * Boolean as the task result. Any Exception is logged and any other Throwable is swallowed, both
 * giving false, so the task itself never fails. The Activity is only passed through to the
 * manager.
 */
package lu.aldeza.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import lu.aldeza.configuration.DeviceConfigurationManager;

public class CheckDeviceConfigurationTask extends AsyncTask<Void, Void, Boolean> {

    private final static String TAG = "CheckDeviceConfigTask";

    private Activity activity;

    public CheckDeviceConfigurationTask( final Activity activity ){
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground( Void... params ) {
        Boolean dataReloaded = false;

        try {
            Log.d(TAG, "Check device configuration");
            DeviceConfigurationManager deviceConfigurationManager = new DeviceConfigurationManager(activity);
            dataReloaded = deviceConfigurationManager.checkDeviceConfiguration();
        }
        catch( Exception e ){
            Log.e(TAG, "Check device configuration error ", e);
            dataReloaded = false;
        }
        catch( Throwable e ){
            // Errors are ignored silently
            dataReloaded = false;
        }
        return dataReloaded;
    }

}
