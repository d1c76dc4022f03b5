/*
 * Reads a QR code from the live camera preview and returns its text. onCreate turns the SCAN_MODES
 * extra into zxing format hints and shows a SurfaceView. onResume opens the camera once the camera
 * permission is held, attaches it to the surface and starts the preview, and onPause stops and
 * releases it. Every preview frame goes to onPreviewFrame, and the first one that decodes ends the
 * activity with RESULT_OK; Back or a refused permission ends it with RESULT_CANCELED.
 */
package lu.aldeza.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the camera preview and decodes its frames for the symbol types of the "SCAN_MODES"
 * extra (64: QR code); the first text read is returned as the "SCAN_RESULT" extra.
 */
public class SimpleScannerActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private static final String TAG = "SimpleScannerActivity";

    /**
     * The only SCAN_MODES value mapped to a format; any other value is skipped.
     */
    public static final int SYMBOL_QRCODE = 64;

    /**
     * One reader serves every frame; its hints are set once in onCreate and its state is cleared
     * after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceView preview;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<BarcodeFormat> formats = new ArrayList<>();
        for (int mode : getIntent().getIntArrayExtra("SCAN_MODES")) {
            if (mode == SYMBOL_QRCODE) {
                formats.add(BarcodeFormat.QR_CODE);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);

        preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission the camera is not opened; a grant is taken up when onResume
            // runs again, and onRequestPermissionsResult handles only refusal.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
            return;
        }
        camera = Camera.open();
        camera.setPreviewCallback(this);
        // Called by hand because the surface may already exist from before a pause, and then its
        // callback does not fire again; if the surface is not valid yet, the holder's own
        // surfaceCreated attaches the camera later.
        surfaceCreated(preview.getHolder());
        camera.startPreview();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // A refusal, or an interrupted request with no results, leaves as Back does.
            onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before release so no frame arrives for a released camera;
            // nulling the field makes surfaceCreated and a repeated onPause skip it.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21: the luminance plane comes first, one byte a pixel
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            // The whole frame is used, unmirrored; HybridBinarizer turns luminance into black and
            // white, and the reader tries only the hinted formats.
            String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
            Log.d(TAG, "Scanned " + text);
            // The text goes back as the "SCAN_RESULT" extra that HcActivity reads.
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
            finish();
        } catch (ReaderException e) {
            // No code in this frame: wait for the next one
        } finally {
            // reset clears the reader's state whether or not the frame decoded.
            reader.reset();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Runs from both the holder callback and onResume, and attaches only when the camera is
        // open and the surface is valid, so either order ends with the preview attached.
        if (camera != null && holder.getSurface() != null && holder.getSurface().isValid()) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                Log.e(TAG, "Camera preview " + e.getMessage());
            }
        }
    }

    /**
     * Size changes need no handling here; the preview is stopped in onPause.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
