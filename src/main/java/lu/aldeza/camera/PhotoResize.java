/*
 * Turns an image into a Base64 string of JPEG bytes. The image comes either from a Bitmap already
 * in memory, compressed at full quality, or from a gallery URI that is resolved to a file path
 * through the content resolver and re-compressed at quality 50. Both methods log failures and
 * return null, and the constructor's Context is used only for that resolver lookup.
 */
package lu.aldeza.camera;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Compress picture to JPEG & encode in Base 64
 */
public class PhotoResize {

    private final static String TAG = "PhotoResizer";

    private Context context;

    public PhotoResize(Context context) {
        this.context = context;
    }

    /**
     * Encode incoming picture in Base 64 format
     *
     * @return Base 64 encoded JPEG, or null on error
     */
    public String cameraTakePictureToBase64(Bitmap bitmap) {
        // Stays null if compression or encoding throws, which is what callers get on failure.
        String base64Result = null;

        ByteArrayOutputStream bos = null;

        try {
            bos = new ByteArrayOutputStream();
            // Quality 100 is the highest JPEG setting; a null bitmap throws here and ends in the
            // catch.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

            byte[] byteArray = bos.toByteArray();
            // Base64.DEFAULT breaks the output into lines of 76 characters, so the result contains
            // newlines.
            base64Result = Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e(TAG, "Exception " + e.getMessage());
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    Log.e(TAG, "IO exception " + e.getMessage());
                }
            }
        }

        return base64Result;
    }

    /**
     * Encode picture selected in user pictures application folder in Base 64 format.
     * <p/>
     * The source app pictures folder is not modified.
     *
     * @param selectedImage URI selected image
     * @return Base 64 encoded JPEG, or null on error
     */
    public String cameraSelectPictureToBase64(Uri selectedImage) {
        String imgString = null;
        File file = null;

        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        // Asks the media provider for the file path column of the chosen image; a null cursor
        // skips all work and returns null.
        Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        if (cursor != null) {
            // An empty cursor or a missing DATA column yields -1, so picturePath is null and the
            // method returns early after the cursor is closed.
            int columnIndex = cursor.moveToFirst() ? cursor.getColumnIndex(filePathColumn[0]) : -1;
            String picturePath = columnIndex < 0 ? null : cursor.getString(columnIndex);

            cursor.close();
            if (picturePath == null) {
                return null;
            }

            file = new File(picturePath);
            byte[] bFile = new byte[(int) file.length()];

            FileInputStream fileInputStream = null;

            try {
                fileInputStream = new FileInputStream(file);
                fileInputStream.read(bFile);

                // decodeFile returns null for an unreadable or non-image file; compress then
                // throws and the catch leaves imgString null.
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Quality 50 gives a smaller string than the in-memory path's 100, at the cost of
                // detail.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);

                byte[] byteArray = byteArrayOutputStream.toByteArray();
                imgString = Base64.encodeToString(byteArray, Base64.DEFAULT);
            } catch (Exception e) {
                Log.e(TAG, "Exception " + e);
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "IO Exception " + e);
                    }
                }
            }
        }

        return imgString;
    }
}
