/*
 * Robolectric tests of the main activity: the menu, one web view per service, deep links, back
 * navigation, configuration reloads, location and NFC. Each test starts the activity through the
 * base class's launch. It then reads results off the views and off lastLoaded of the current web
 * view. The bridge taken from the activity plays the part of the page's own calls, so a test can
 * set what the page said before acting. slide and actionBarBackground reach into the drawer's
 * animation and the platform action bar, which the activity's own API does not expose.
 */
package lu.aldeza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;

import lu.aldeza.AppTest;
import lu.aldeza.configuration.DeviceConfigurationManager;
import lu.aldeza.model.DeviceConfiguration;
import lu.aldeza.model.MenuItem;
import lu.aldeza.web.HcWebView;
import lu.aldeza.web.HcWebViewInterface;
import lu.habscht.R;

public class HcActivityTest extends AppTest {

    @Test
    public void launchShowsTheMenuAndTheFirstService() throws Exception {
        HcActivity main = launch().get();

        ListView menu = main.findViewById(R.id.hotcity_listview);
        ListAdapter rows = menu.getAdapter();
        // The "default" category has no header row; "City services" has one
        String[] titles = {"News", "Agenda", "City services", "Garbage collection", "Contact", "Parking"};
        // Six rows come from two categories. The first gives only its services; the second gives a
        // header row at index 2, then its services. Later tests click rows by these indexes.
        assertEquals(titles.length, rows.getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((MenuItem) rows.getItem(i)).getTitle());
        }
        // The header row is both a category and disabled in the adapter, so tapping it cannot
        // select a service.
        assertTrue(((MenuItem) rows.getItem(2)).isCategory());
        assertFalse(rows.isEnabled(2));

        // Icons of the newly stored configuration were downloaded and show on the rows
        assertTrue(new File(main.getFilesDir(), "news.png").length() > 0);
        View row = rows.getView(0, null, menu);
        assertEquals("News", ((TextView) row.findViewById(R.id.serviceLabel)).getText());
        // A service row is drawn fully opaque: alpha 1, with zero tolerance.
        assertEquals(1f, row.getAlpha(), 0f);
        assertNotNull(((ImageView) row.findViewById(R.id.iconService)).getDrawable());
        View header = rows.getView(2, null, menu);
        assertEquals("City services", ((TextView) header.findViewById(R.id.categoryLabel)).getText());

        // Without a link, the first service in menu order is opened. The title text and action bar
        // colour then come from that service's configuration.
        HcWebView page = main.getCurrentWebView();
        assertEquals("news", page.getService().getIdentifier());
        assertEquals("https://api.vendor.example/pages/news/", lastLoaded(page));
        assertEquals("News", ((TextView) main.findViewById(R.id.custom_title)).getText());
        assertEquals(Color.parseColor("#00004C"), ((ColorDrawable) actionBarBackground(main)).getColor());

        // A configuration of categories without services: the menu, and no page
        DeviceConfiguration.getSharedInstance().parse("{\"versions\":[{\"iconUrl\":\"\",\"navbarBackgroundColor\":\"00004C\","
                + "\"navbarFontColor\":\"FFFFFF\",\"updateMessage\":\"\",\"updateMessageUpdatedAt\":1,\"updatedAt\":\"2026-11-30T10:00:00+0100\","
                + "\"categories\":[{\"identifier\":\"city\",\"navbarBackgroundColor\":\"00004C\",\"navbarFontColor\":\"FFFFFF\","
                + "\"name\":\"City\",\"position\":0,\"updatedAt\":\"2026-11-30T10:00:00+0100\",\"services\":[]}]}]}");
        // A fresh activity built after parse reads the shared configuration just replaced. Its
        // adapter holds only the lone category header, and no web view exists because there is no
        // service.
        HcActivity empty = Robolectric.buildActivity(HcActivity.class).setup().get();
        assertEquals(1, ((ListView) empty.findViewById(R.id.hotcity_listview)).getAdapter().getCount());
        assertNull(empty.getCurrentWebView());
    }

    @Test
    public void linkOpensTheServiceAtItsPath() {
        // The link's host picks the service by identifier. servicePath is appended to that
        // service's base page, and the other query parameters are carried over. Base .../garbages/
        // plus /calendar and street=12 gives .../garbages/calendar?street=12, with one slash where
        // the two meet.
        HcActivity main = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("habscht://garbages?servicePath=/calendar&street=12"))).get();
        HcWebView page = main.getCurrentWebView();
        assertEquals("garbages", page.getService().getIdentifier());
        pageLoaded(page);
        assertEquals("https://api.vendor.example/pages/garbages/calendar?street=12", lastLoaded(page));
    }

    @Test
    public void linkForwardedByNfcOpensTheServiceUrl() {
        // Here the link arrives as an extra on a MAIN intent, not as data. serviceUrl replaces the
        // base page outright, and the remaining lang parameter is appended, giving
        // .../agenda/today?lang=fr.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("hotcity.intent.action.NFC_TO_SCHEME",
                "habscht://agenda?serviceUrl=https://api.vendor.example/pages/agenda/today&lang=fr");
        HcWebView page = launch(intent).get().getCurrentWebView();
        assertEquals("agenda", page.getService().getIdentifier());
        pageLoaded(page);
        assertEquals("https://api.vendor.example/pages/agenda/today?lang=fr", lastLoaded(page));
    }

    @Test
    public void menuRowsTitleAndDrawerButton() {
        HcActivity main = launch().get();
        HcWebView news = main.getCurrentWebView();
        ListView menu = main.findViewById(R.id.hotcity_listview);

        // A category row does nothing
        menu.performItemClick(null, 2, 2);
        // assertSame shows that no new web view was made and the current one was kept.
        assertSame(news, main.getCurrentWebView());

        // A service row shows its own web view, title image and colours; the others are hidden
        menu.performItemClick(null, 4, 4);
        HcWebView contact = main.getCurrentWebView();
        assertEquals("contact", contact.getService().getIdentifier());
        // The earlier page is set GONE but kept as the same object, which lets the later click
        // show it again.
        assertEquals(View.GONE, news.getVisibility());
        assertTrue(main.findViewById(R.id.custom_image_title).isShown());
        // Contact's own colour, #C62828, replaces the colour checked at launch.
        assertEquals(Color.parseColor("#C62828"), ((ColorDrawable) actionBarBackground(main)).getColor());

        // Back to a service already open: the same view, shown again
        menu.performItemClick(null, 0, 0);
        assertSame(news, main.getCurrentWebView());
        assertEquals(View.VISIBLE, news.getVisibility());

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer_list view toggles the drawer: the first click opens it, the second closes it.
        // slide runs the animation to its end before isDrawerOpen is read.
        main.findViewById(R.id.drawer_list).performClick();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        main.findViewById(R.id.drawer_list).performClick();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        // A tap on the title reloads the page
        main.findViewById(R.id.custom_title).performClick();
        // The URL is still the news base page, so wasClearCacheCalled is what tells the reload
        // apart from no change at all.
        assertEquals("https://api.vendor.example/pages/news/", lastLoaded(news));
        assertTrue(shadowOf(news).wasClearCacheCalled());
    }

    @Test
    public void backFollowsWhatThePageSaid() {
        // Back follows this order: the page's own answer through updateCanGoBack if it gave one,
        // otherwise the web view history, otherwise finishing the activity.
        ActivityController<HcActivity> controller = launch();
        HcActivity main = controller.get();
        HcWebView page = main.getCurrentWebView();
        HcWebViewInterface bridge = bridge(main);

        // No word from the page: the web history, then closing
        shadowOf(page).setCanGoBack(true);
        main.onBackPressed();
        // One goBack on the web view, and the activity stays open.
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(main.isFinishing());

        // Once the page has said YES, back goes to the page's back() function instead of the web
        // history.
        bridge.updateCanGoBack("{\"canGoBack\":\"YES\"}");
        main.onBackPressed();
        assertEquals("javascript:back()", lastLoaded(page));
        assertFalse(main.isFinishing());

        // NO from the page wins even though the web view still reports history, as set above. idle
        // runs pending main-looper work before isFinishing is read.
        bridge.updateCanGoBack("{\"canGoBack\":\"NO\"}");
        main.onBackPressed();
        idle();
        assertTrue(main.isFinishing());

        // A second activity whose page never answered, with no history: back finishes it at once.
        HcActivity other = launch().get();
        shadowOf(other.getCurrentWebView()).setCanGoBack(false);
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void backInFrontReloadsOnlyANewerConfiguration() {
        ActivityController<HcActivity> controller = launch();
        ListView menu = controller.get().findViewById(R.id.hotcity_listview);

        // Stored configuration as new as the server's: the menu stays as it is
        ListAdapter before = menu.getAdapter();
        // This lifecycle round trip mirrors a return to the foreground. idle lets the
        // configuration check it starts complete before the adapter is compared.
        controller.pause().stop().restart().start().resume();
        idle();
        assertSame(before, menu.getAdapter());

        // An older stored configuration (the bundled one, without "Parking"): reloaded and rebuilt
        Context context = RuntimeEnvironment.getApplication();
        // The stored JSON is replaced by a minimal configuration whose update stamp is 1. commit
        // writes it synchronously, so the next resume reads it.
        context.getSharedPreferences(DeviceConfigurationManager.buildAppPreference(), Context.MODE_PRIVATE).edit()
                .putString("deviceConfiguration", "{\"identifier\":\"habscht\",\"versions\":[{\"updateMessageUpdatedAt\":1}]}")
                .commit();
        controller.pause().stop().restart().start().resume();
        idle();
        // A new adapter, and stored JSON that now contains parking, show that the server's
        // configuration replaced the stored one and the menu was rebuilt.
        assertNotSame(before, menu.getAdapter());
        assertEquals(6, menu.getAdapter().getCount());
        assertTrue(context.getSharedPreferences(DeviceConfigurationManager.buildAppPreference(), Context.MODE_PRIVATE)
                .getString("deviceConfiguration", "").contains("parking"));
    }

    @Test
    public void locationUpdatesReachAPageThatAskedForThem() {
        HcActivity main = launch().get();
        HcWebView page = main.getCurrentWebView();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(49.61);
        location.setLongitude(6.13);

        // Not asked for: nothing reaches the page
        main.onLocationChanged(location);
        // The page still shows its launch URL, so no updatePosition call was made while the page
        // had not asked.
        assertEquals("https://api.vendor.example/pages/news/", lastLoaded(page));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // With permissions granted and both providers on, the page's YES creates the activity's
        // geolocationManager.
        bridge(main).registerAppForGeolocation("YES");
        assertNotNull(main.geolocationManager);

        // The cached fix, with updates once a minute
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        assertEquals(49.61, main.geolocationManager.getLocation().getLatitude(), 0);
        assertEquals(60000, locations.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        locations.simulateLocation(location);
        // Only the prefix is checked: latitude and longitude go as quoted strings, and further
        // arguments follow.
        assertTrue(lastLoaded(page).startsWith("javascript:updatePosition('49.61','6.13',"));
    }

    @Test
    public void locationOffAsksForTheSettings() {
        HcActivity main = launch().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off, starting location shows a dialog. Its positive button opens the location
        // source settings for a result.
        main.startListeningLocation();

        android.app.AlertDialog alert = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        // Back from the settings with GPS and network on: updates start
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The result code is CANCELED, yet updates start. On return the providers are checked
        // again, whatever the result code.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertFalse(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void nfcTagTextReachesThePage() {
        ActivityController<HcActivity> controller = launch();
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "bus-stop-42"));
        // Only the text record's text reaches nfcReaderCallback; its language code, en, is left
        // out.
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message}));
        assertEquals("javascript:nfcReaderCallback('bus-stop-42')", lastLoaded(controller.get().getCurrentWebView()));
    }

    /** The frames of the drawer's slide, drawn once it had the time to end. */
    private static void slide(DrawerLayout drawer) {
        // One second on the main looper's clock lets the slide's time run out. computeScroll then
        // moves the drawer to its final place, and idle runs what that posted.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        drawer.computeScroll();
        idle();
    }

    /**
     * Finds the platform action bar container by its android resource id and reads its private
     * mBackground field by reflection, where the colour the activity set can be read back.
     */
    private static Drawable actionBarBackground(HcActivity main) {
        View bar = main.getWindow().getDecorView().findViewById(
                main.getResources().getIdentifier("action_bar_container", "id", "android"));
        return org.robolectric.util.ReflectionHelpers.getField(bar, "mBackground");
    }
}
