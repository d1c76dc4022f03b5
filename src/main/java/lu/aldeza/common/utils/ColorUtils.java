/*
 * Builds a ColorDrawable from a hex color string, adding the leading "#" that Color.parseColor
 * needs when it is missing.
 */
package lu.aldeza.common.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

public class ColorUtils {

    /**
     * convert hexadecimal color into a drawable color
     *
     * @param hexaColor hexadecimal color to convert
     * @return drawable of the given color
     */
    public static ColorDrawable convertHexaColorToDrawableColor(String hexaColor) {

        // "ff0000" becomes "#ff0000"; a "#" anywhere in the string counts, and parseColor throws
        // IllegalArgumentException on formats it rejects.
        if (hexaColor.contains("#") == false) {
            hexaColor = "#" + hexaColor;
        }

        return new ColorDrawable(Color.parseColor(hexaColor));
    }
}
