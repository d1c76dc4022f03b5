/*
 * Holds settings shared by the whole process in one lazily made instance; flavor and build type
 * come straight from the lu.aldeza.dev.BuildConfig constants.
 */
package lu.aldeza.configuration;

import lu.aldeza.dev.BuildConfig;

/**
 * Process-wide application settings: the build's flavor and type, and the last GPS status read.
 */
public class CityAppConfiguration {

    /**
     * Made on the first getSharedInstance call and kept for the life of the process.
     */
    private static CityAppConfiguration sharedInstance = null;

    private boolean gpsStatus;

    public static CityAppConfiguration getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new CityAppConfiguration();
        }
        return sharedInstance;
    }

    /**
     * Private, so getSharedInstance is the only way to get an instance.
     */
    private CityAppConfiguration() {
    }

    public String getFlavor() {
        return BuildConfig.FLAVOR;
    }

    public String getBuildType() {
        return BuildConfig.BUILD_TYPE;
    }

    public void setGpsStatus(boolean gpsStatus) {
        this.gpsStatus = gpsStatus;
    }
}
