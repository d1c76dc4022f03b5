/*
 * Reports whether the screen size class is xlarge or above.
 */
package lu.aldeza.common.utils;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtils {

    /**
     * Determine if the device is a tablet
     *
     * @param context Application context
     * @return true if the screen size is xlarge
     */
    public static boolean isXLargeScreen(final Context context) {
        // Masks the size bits of screenLayout; the size constants rise with screen size, so any
        // class beyond XLARGE also returns true.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

}
