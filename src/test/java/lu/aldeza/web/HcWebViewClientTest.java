/*
 * Drives the web view clients of the main screen. A page stays hidden until it is loaded, and
 * links are kept or handed to the system according to the service's authorized domains. Video file
 * links go to VideoActivity. HTML5 full-screen video is shown and left through HcWebChromeClient,
 * with back and pause reaching it through the activity.
 */
package lu.aldeza.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import lu.aldeza.AppTest;
import lu.aldeza.activities.HcActivity;
import lu.aldeza.activities.VideoActivity;
import lu.habscht.R;

public class HcWebViewClientTest extends AppTest {

    @Test
    public void pageShowsOnceLoaded() {
        HcWebView page = launch().get().getCurrentWebView();
        // The view stays invisible while it loads, so no half-drawn page shows; pageLoaded is what
        // makes it visible.
        assertEquals(View.INVISIBLE, page.getVisibility());
        pageLoaded(page);
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    @Test
    public void linksOutsideTheAuthorizedDomainsLeaveTheApp() {
        HcActivity main = launch().get();
        HcWebView news = main.getCurrentWebView();
        WebViewClient client = shadowOf(news).getWebViewClient();

        // news: "api.vendor.example, vendor.example"
        assertFalse(client.shouldOverrideUrlLoading(news, "https://api.vendor.example/pages/news/2"));
        // A subdomain of a listed domain also counts as authorized.
        assertFalse(client.shouldOverrideUrlLoading(news, "https://shop.vendor.example/"));
        assertNull(shadowOf(main).getNextStartedActivity());
        // Matching is by host: a listed domain that appears only in the path does not keep the
        // link, which opens outside with ACTION_VIEW and returns true.
        assertTrue(client.shouldOverrideUrlLoading(news, "https://elsewhere.example/vendor.example"));
        Intent outside = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://elsewhere.example/vendor.example", outside.getDataString());

        // agenda names no domains: every link stays
        main.displayApplication("agenda", null);
        HcWebView agenda = main.getCurrentWebView();
        // With no domains named, the client never overrides, so no link leaves the app.
        assertFalse(shadowOf(agenda).getWebViewClient().shouldOverrideUrlLoading(agenda, "https://elsewhere.example/"));
    }

    @Test
    public void videoLinkPlaysInVideoActivity() {
        HcActivity main = launch().get();
        HcWebView page = main.getCurrentWebView();
        // The upper-case extension shows that the video check ignores case.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://api.vendor.example/media/Clip.MP4"));
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());

        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        ShadowVideoView view = shadowOf((VideoView) player.findViewById(R.id.videoView));
        assertEquals("https://api.vendor.example/media/Clip.MP4", view.getVideoURIString());
        // The player starts playing the given URI as soon as the activity is set up.
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
    }

    @Test
    public void html5VideoGoesFullScreenAndBack() {
        ActivityController<HcActivity> app = launch();
        HcActivity main = app.get();
        HcWebChromeClient chrome = main.getCurrentWebView().getVideoChromeClient();
        FrameLayout fullScreen = new FrameLayout(main);
        View video = new View(main);
        video.setFocusableInTouchMode(true);
        fullScreen.addView(video);
        video.requestFocus();
        // An array, so the lambda can record that the web view was told to leave full screen.
        boolean[] hidden = {false};
        WebChromeClient.CustomViewCallback callback = () -> hidden[0] = true;

        chrome.onShowCustomView(fullScreen, callback);
        assertTrue(chrome.isVideoRunning());
        assertNotNull(fullScreen.getParent());
        assertFalse(main.getActionBar().isShowing());

        // Back first leaves full screen instead of closing the activity, and calls the web view's
        // callback.
        main.onBackPressed();
        assertFalse(chrome.isVideoRunning());
        assertTrue(hidden[0]);
        // The action bar comes back only after the main looper runs delayed work, so the test
        // idles it for one second.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(main.getActionBar().isShowing());
        assertFalse(main.isFinishing());

        app.pause();
        // Pausing the activity asks the page to pause its videos through a JavaScript call.
        assertEquals("javascript: CityApp.pauseVideos();", lastLoaded(main.getCurrentWebView()));
    }
}
