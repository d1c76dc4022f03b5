/*
 * Reads the "net.hostname" system property by calling Build's private static getString(String)
 * through reflection, and falls back to the given default when that fails.
 */
package lu.aldeza.common.utils;

import android.os.Build;

import java.lang.reflect.Method;

public class NetUtils {

    /**
     * Get hostname of the device
     *
     * @param defaultHostName used if issue
     * @return the "net.hostname" property, or defaultHostName if it can't be read
     */
    public static String getHostName(String defaultHostName) {
        try {
            Method getString = Build.class.getDeclaredMethod("getString", String.class);
            getString.setAccessible(true);

            // The receiver is null because the method is static; a missing method, an access
            // failure or a null result all land in the catch.
            return getString.invoke(null, "net.hostname").toString();
        } catch (Exception ex) {
            return defaultHostName;
        }
    }
}
