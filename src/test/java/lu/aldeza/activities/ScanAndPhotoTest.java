/*
 * Tests the QR scan and photo flows that a page starts. A bridge call starts an activity for a
 * result; the test runs that activity or fakes its answer, then feeds the result back to the main
 * activity. It then checks the JavaScript callback sent to the page. Success calls the success
 * name with '200' and a value; failure calls the error name with '500' and a message.
 * MediaProvider plays the media store for gallery picks, answering every query with one row
 * holding a file path or null.
 */
package lu.aldeza.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import lu.aldeza.AppTest;
import lu.aldeza.common.intent.CameraIntent;
import lu.aldeza.common.intent.QrCodeIntent;
import lu.aldeza.web.HcWebView;

public class ScanAndPhotoTest extends AppTest {

    @Test
    public void qrCodeInAPreviewFrameReachesThePage() throws Exception {
        HcActivity main = launch().get();
        bridge(main).qrCode("onScan", "onScanError");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The same request intent is reused below to build the scanner, so the scanner sees
        // exactly these extras.
        assertEquals(QrCodeIntent.REQ_CODE.getCode(), request.requestCode);
        assertArrayEquals(new int[]{64}, request.intent.getIntArrayExtra("SCAN_MODES"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Camera permission is granted before setup so the scanner opens its camera. Its private
        // camera field is read so frames can be pushed into the preview callback.
        ActivityController<SimpleScannerActivity> scanner = Robolectric.buildActivity(SimpleScannerActivity.class, request.intent).setup();
        Camera camera = ReflectionHelpers.getField(scanner.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();

        // An empty frame: nothing read, the scanner goes on
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals(false, scanner.get().isFinishing());

        // NV21 frame whose luminance plane holds the code, black on white
        BitMatrix code = new QRCodeWriter().encode("habscht://garbages", BarcodeFormat.QR_CODE, size.height, size.height);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.height; x++) {
                frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // A successful decode finishes the scanner, and pausing it releases the camera.
        assertTrue(scanner.get().isFinishing());
        scanner.pause();
        assertTrue(shadowOf(camera).isReleased());

        // The scanner's own result code and intent go back to the main activity, which passes the
        // decoded text to onScan with status 200.
        shadowOf(main).receiveResult(request.intent, shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
        assertEquals("javascript:onScan('200','habscht://garbages')", lastLoaded(main.getCurrentWebView()));
    }

    @Test
    public void scanLeftWithBackReachesTheErrorCallback() {
        HcActivity main = launch().get();
        bridge(main).qrCode("onScan", "onScanError");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        SimpleScannerActivity scanner = Robolectric.buildActivity(SimpleScannerActivity.class, request.intent).setup().get();
        scanner.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());

        // A cancelled result with no data becomes the error callback, with '500' and 'Cancelled'.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:onScanError('500','Cancelled')", lastLoaded(main.getCurrentWebView()));
    }

    @Test
    public void photoTakenOrPickedReachesThePageAsBase64Jpeg() throws Exception {
        HcActivity main = launch().get();
        HcWebView page = main.getCurrentWebView();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A camera app is registered for ACTION_IMAGE_CAPTURE so that an activity exists to answer
        // the capture intent.
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.app";
        cameraApp.activityInfo.name = "Camera";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);

        bridge(main).camera("onPhoto", "onPhotoError");
        // camera() shows a choice dialog. Item 0 takes a photo and item 1 picks from the gallery,
        // each with its own request code.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(0);
        ShadowActivity.IntentForResult take = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CameraIntent.REQ_CODE_PIC_TAKE.getCode(), take.requestCode);
        // The 8x8 red bitmap comes back in the data extra, as a capture thumbnail does. The page
        // receives it re-encoded as JPEG.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        shadowOf(main).receiveResult(take.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertJpegSentTo("onPhoto", lastLoaded(page));

        // From the gallery: the picked picture's file, as the media provider names it
        File file = new File(main.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowContentResolver.registerProviderInternal("media", new MediaProvider(file));
        bridge(main).camera("onPick", "onPickError");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CameraIntent.REQ_CODE_PIC_SELECT.getCode(), pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertJpegSentTo("onPick", lastLoaded(page));

        // A picture the provider gives no path for: no picture to send
        ShadowContentResolver.registerProviderInternal("media", new MediaProvider(null));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        // With no path there is nothing to encode, and the success callback gets a bare null
        // instead of a quoted string.
        assertEquals("javascript:onPick('200',null)", lastLoaded(page));
    }

    /**
     * Strips the javascript:name('200',' prefix and the last two characters, the closing quote and
     * parenthesis. It removes the escaped \n sequences that break the Base64 text into lines,
     * decodes it, and checks the JPEG start-of-image marker FF D8.
     */
    private static void assertJpegSentTo(String callback, String call) {
        String prefix = "javascript:" + callback + "('200','";
        assertTrue(call, call.startsWith(prefix));
        byte[] jpeg = Base64.decode(call.substring(prefix.length(), call.length() - 2).replace("\\n", ""), Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    /** The media store, as far as a picked picture goes: its file path. */
    private static class MediaProvider extends ContentProvider {
        private final File file;

        MediaProvider(File file) {
            this.file = file;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes the caller's own projection, so the path lands in whatever first
            // column the caller asked for. A null file gives a null value there.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{file == null ? null : file.getAbsolutePath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
