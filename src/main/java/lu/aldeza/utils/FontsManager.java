/*
 * Checks for and loads font files in the assets/fonts folder through the given Context.
 * isFontFileAvailable opens the asset and closes it at once to test whether it exists. Callers can
 * use it to check a name before calling createTypeFace, which throws when the file is missing.
 */
package lu.aldeza.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import java.io.IOException;

/**
 * Manages fonts used in application.
 * This class check if default fonts used in application are available.
 */
public class FontsManager {

    private final static String TAG = "FontsManager";

    private Context context;


    // -------------------------------------------------------
    // Constructors
    // -------------------------------------------------------
    public FontsManager(Context context){
        this.context = context;
    }


    /**
     * Is font file is available in assets/fonts directory
     * @param file font file name
     * @return true if the file is present in assets
     */
    public boolean isFontFileAvailable(String file) {
        boolean exists;
        AssetManager am = context.getResources().getAssets();
        try {
            // A successful open proves the asset is readable, and closing it at once releases the
            // stream. Any IOException, such as a missing file, yields false.
            am.open("fonts/" + file).close();
            exists = true;
        } catch (IOException e) {
            Log.w(TAG, "Font file " + file + " cannot be open !");
            exists = false;
            Log.w(TAG, "Default font will be used");
        }
        return exists;
    }

    public Typeface createTypeFace( String font ){
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + font);
    }

}
