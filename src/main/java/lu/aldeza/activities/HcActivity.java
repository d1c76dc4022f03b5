/*
 * Runs the main screen around a set of HcWebView pages, one per service. onCreate builds the
 * drawer through LayoutManager and sets up push. It then shows either the service named by the
 * urlScheme extra, at its deep URL, or the first service row of the menu. displayApplication
 * creates each view on first use, keeps it in webViews, hides the others and records the shown one
 * as currentWebView; back presses, activity results, location fixes and NFC tags all go to that
 * view. Location fixes flow only after the fine location permission is granted, and geolocation
 * and NFC foreground dispatch follow onResume and onPause.
 */
package lu.aldeza.activities;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import lu.habscht.R;
import lu.aldeza.camera.PhotoResize;
import lu.aldeza.common.intent.CameraIntent;
import lu.aldeza.common.intent.GpsIntent;
import lu.aldeza.common.intent.QrCodeIntent;
import lu.aldeza.common.utils.IterableSparseArray;
import lu.aldeza.layout.LayoutManager;
import lu.aldeza.location.GeolocationManager;
import lu.aldeza.model.MenuItem;
import lu.aldeza.model.Service;
import lu.aldeza.push.impl.PushServiceImpl;
import lu.aldeza.tasks.CheckDeviceConfigurationTask;
import lu.aldeza.web.HcWebView;

/**
 * Main screen: the navigation drawer of services and one web view per service, the current one
 * shown. Also the location listener of its GeolocationManager.
 */
public class HcActivity extends Activity implements LocationListener {

    private static final String TAG = "HcActivity";

    /**
     * Matched in onRequestPermissionsResult to tell the location permission answer apart.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 2;

    /**
     * Null until startListeningLocation runs with the permission granted; onResume and onPause
     * check for null, so until then they do nothing for location.
     */
    public GeolocationManager geolocationManager;

    /**
     * Owns the drawer, its menu adapter and the title bar; it is created and initialised first in
     * onCreate, since every service lookup reads its adapter.
     */
    private LayoutManager layoutManager;

    // One web view per service, keyed by the hash of its identifier
    private final IterableSparseArray<HcWebView> webViews = new IterableSparseArray<>();

    /**
     * The view on screen, or null before the first displayApplication, as when the menu has no
     * service row; onLocationChanged, onPause and onNewIntent test for null.
     */
    private HcWebView currentWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layoutManager = new LayoutManager(this);
        layoutManager.init();

        new PushServiceImpl(this).configurePushNotifications();

        // habscht://identifier?serviceUrl=..|servicePath=..&key=value, as SplashScreenActivity parsed it
        Map<String, String> urlScheme = (Map<String, String>) getIntent().getSerializableExtra("urlScheme");
        // retrieveMenuItemByServiceIdentifier never returns null: an unknown identifier gives an
        // item with no service. So service is null both without a link and with a link to an
        // unknown service, and the menu's first service is shown instead.
        Service service = urlScheme == null ? null : retrieveMenuItemByServiceIdentifier(urlScheme.get("identifier")).getService();

        if (service != null) {
            String url = urlScheme.get("serviceUrl");
            if (url == null && urlScheme.get("servicePath") != null) {
                // The path is joined to the service URL with exactly one slash, e.g. base "a/b/"
                // and path "/c" give "a/b" + "/" + "c" = "a/b/c"; an explicit serviceUrl wins over
                // the path.
                url = service.getUrl().replaceAll("/$", "") + "/" + urlScheme.get("servicePath").replaceAll("^/", "");
            }
            if (urlScheme.get("serviceKeyValuePair") != null) {
                // The pair goes onto the URL built above, or onto the service URL when the link
                // gave neither; "&" is used when a query exists, so "a/b?x=1" with "k=v" gives
                // "a/b?x=1&k=v".
                url = (url == null ? service.getUrl() : url);
                url += (url.contains("?") ? "&" : "?") + urlScheme.get("serviceKeyValuePair");
            }
            // url may still be null here, and displayApplication then shows the service at its own
            // URL.
            displayApplication(service.getIdentifier(), url);
        } else if (layoutManager.getFirstServicePosition() < layoutManager.getMenuAdapter().getCount()) {
            // The guard leaves the screen empty and currentWebView null when the menu holds no row
            // at getFirstServicePosition.
            displayApplication(layoutManager.getMenuAdapter().getItem(layoutManager.getFirstServicePosition()).getIdentifier(), null);
        }
    }

    /**
     * Shows the web view of the service, made on first use. A new view loads the service's URL and
     * then url, once loaded; a known one loads url, or stays as it is when url is null.
     */
    public void displayApplication(String serviceIdentifier, String url) {
        // An unknown identifier yields a service-less item, so the call is logged and ignored.
        Service service = retrieveMenuItemByServiceIdentifier(serviceIdentifier).getService();
        if (service == null) {
            Log.e(TAG, "No service " + serviceIdentifier);
            return;
        }

        // The key is the identifier's hashCode, so the same identifier always finds the view made
        // for it, with its page and history kept.
        HcWebView webView = webViews.get(serviceIdentifier.hashCode());
        if (webView == null) {
            webView = new HcWebView(this, service);
            webViews.put(serviceIdentifier.hashCode(), webView);
            ((ViewGroup) findViewById(R.id.hotcity_content)).addView(webView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // A new view does not load the deep URL directly. It loads the service URL, and
            // HcWebViewClient.onPageFinished loads this stored URL once that page is done and then
            // clears it; an empty URL counts as none.
            webView.setUrlToRedirectAfterLoad(url == null || url.isEmpty() ? null : url);
            webView.loadUrl(service.getUrl());
        } else {
            // A known view is only made visible; without a URL it keeps the page it was left on.
            webView.setVisibility(View.VISIBLE);
            if (url != null && !url.isEmpty()) {
                webView.loadUrl(url);
            }
        }

        // The loop also meets the view just added or shown and skips it by identity, so every view
        // but this one is set GONE.
        for (HcWebView other : webViews) {
            if (other != webView) {
                other.setVisibility(View.GONE);
            }
        }
        currentWebView = webView;

        layoutManager.updateTitleBar(service.getName(), service.getHeaderTitleImage());
        layoutManager.updateLayoutColors(service.getServiceNavbarBackgroundColor(), service.getServiceNavbarFontColor());
        // The drawer is closed because the call may come from a tap in it, through
        // MenuItemClickListener.
        layoutManager.getDrawerLayout().closeDrawers();
    }

    public HcWebView getCurrentWebView() {
        return currentWebView;
    }

    /**
     * The menu item of the service, or an item without service when none has this identifier.
     */
    public MenuItem retrieveMenuItemByServiceIdentifier(String serviceIdentifier) {
        // Linear scan of the adapter rows. Category rows are skipped, so a category sharing the
        // identifier never matches, and the first matching service row wins.
        for (int i = 0; i < layoutManager.getMenuAdapter().getCount(); i++) {
            MenuItem item = layoutManager.getMenuAdapter().getItem(i);
            if (!item.isCategory() && item.getIdentifier().equals(serviceIdentifier)) {
                return item;
            }
        }
        // Position -1 and a null service mark no match; the callers here read only getService on
        // it.
        return new MenuItem((Service) null, -1);
    }

    @Override
    public void onBackPressed() {
        // A full-screen video ends first; the page's back rules apply otherwise
        if (currentWebView.getVideoChromeClient().isVideoRunning()) {
            currentWebView.getVideoChromeClient().onHideCustomView();
        } else {
            currentWebView.handleBackAction();
        }
    }

    public void startListeningLocation() {
        // Without fine location, both permissions are requested and the method returns.
        // onRequestPermissionsResult calls it again on a grant, and that second pass creates the
        // manager.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST);
            return;
        }
        // Each call builds a new manager with this activity as its listener, replacing any earlier
        // one.
        geolocationManager = new GeolocationManager(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, fine location, is looked at; a refusal or an empty result from an
        // interrupted dialog leaves location off.
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startListeningLocation();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes go only to the view on screen, and only when it isLocalized; hidden views get
        // none.
        if (currentWebView != null && currentWebView.isLocalized()) {
            currentWebView.updatePosition(location.getLatitude(), location.getLongitude(),
                    location.getAltitude(), location.getAccuracy());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Back from location settings, the result code is ignored and listening is tried again.
        if (requestCode == GpsIntent.REQ_CODE.getCode()) {
            startListeningLocation();
        } else if (resultCode != RESULT_OK) {
            currentWebView.callErrorCallbackMethod("500", "Cancelled");
        } else if (requestCode == QrCodeIntent.REQ_CODE.getCode()) {
            // The decoded text from the "SCAN_RESULT" extra that SimpleScannerActivity returns.
            currentWebView.callSuccessCallbackMethod(data.getStringExtra("SCAN_RESULT"));
        } else if (requestCode == CameraIntent.REQ_CODE_PIC_TAKE.getCode()) {
            // A photo taken arrives as the bitmap in the "data" extra; PhotoResize turns it into
            // Base64 for the page.
            currentWebView.callSuccessCallbackMethod(new PhotoResize(this).cameraTakePictureToBase64((Bitmap) data.getExtras().get("data")));
        } else if (requestCode == CameraIntent.REQ_CODE_PIC_SELECT.getCode()) {
            // A picked image arrives as a content URI in data.getData().
            currentWebView.callSuccessCallbackMethod(new PhotoResize(this).cameraSelectPictureToBase64(data.getData()));
        } else {
            // Requests with no branch of their own, as under TelIntent, SmsIntent, EmailIntent,
            // ContactIntent or EventIntent, only report "OK".
            currentWebView.callSuccessCallbackMethod("OK");
        }
    }

    /**
     * Back in front: checks for a newer device configuration and rebuilds the menu when one was
     * loaded.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // The task works in the background, and onPostExecute then runs on the main thread, where
        // the layout may be rebuilt.
        new CheckDeviceConfigurationTask(this) {
            @Override
            protected void onPostExecute(Boolean reloaded) {
                if (reloaded) {
                    layoutManager.refreshLayout();
                }
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (geolocationManager != null) {
            geolocationManager.resumeGeolocation();
        }
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            // SINGLE_TOP makes the system hand a tag to this running instance through onNewIntent
            // instead of starting a new activity.
            Intent intent = new Intent(this, HcActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Null filters and tech lists take every tag while this activity is in front; dispatch
            // is enabled here in onResume and dropped again in onPause.
            nfcAdapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, intent, 0), null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (currentWebView != null) {
            currentWebView.pauseVideos();
        }
        if (geolocationManager != null) {
            geolocationManager.stopGeolocation();
        }
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            // Dispatch is dropped before the activity leaves the foreground, as
            // enableForegroundDispatch requires.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * An NDEF tag read while in front: the text of its first record goes to the page.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // Only the first message and its first record are read; intents without NDEF messages, or
        // arriving before any view is shown, are ignored.
        if (messages != null && messages.length > 0 && currentWebView != null) {
            NdefRecord record = ((NdefMessage) messages[0]).getRecords()[0];
            byte[] payload = record.getPayload();
            String text;
            if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                // Status byte: bit 7 the encoding, bits 0-5 the length of the language code that follows
                int start = 1 + (payload[0] & 0x3f);
                // E.g. status byte 0x02 means UTF-8 and a two-byte language code, so the text
                // starts at index 3, and payload 0x02 'e' 'n' 'H' 'i' gives "Hi".
                text = new String(payload, start, payload.length - start,
                        (payload[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16);
            } else {
                // Other records are passed as the URI they represent when toUri yields one, else
                // as their raw payload read as UTF-8.
                text = record.toUri() != null ? record.toUri().toString() : new String(payload, StandardCharsets.UTF_8);
            }
            currentWebView.nfcReaderCallback(text);
        }
    }
}
