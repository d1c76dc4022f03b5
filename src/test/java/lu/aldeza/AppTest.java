/*
 * Base of the Robolectric tests. Before each test it routes HttpURLConnection through OkHttp and
 * makes AsyncTasks run on the calling thread. launch runs the splash screen, lets its posted work
 * finish, then builds HcActivity from the intent the splash started. The other helpers reach the
 * page's JavaScript bridge, drain the main looper and report page loads, which Robolectric never
 * does by itself.
 */
package lu.aldeza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.URL;

import lu.aldeza.activities.HcActivity;
import lu.aldeza.activities.SplashScreenActivity;
import lu.aldeza.web.HcWebViewInterface;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

/**
 * The device the tests run the app on: Robolectric, with OkHttp behind HttpURLConnection as on
 * Android, AsyncTasks run in place, and the backend stand-in reached through the JVM's settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void setUpDevice() {
        // URL.setURLStreamHandlerFactory throws an Error when called twice in one JVM, so a system
        // property marks it as done across test classes.
        if (System.getProperty("habscht.okhttp") == null) {
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
            System.setProperty("habscht.okhttp", "installed");
        }
        // Each AsyncTask, such as CheckDeviceConfigurationTask, then does its work on the calling
        // thread instead of a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Starts the app as the launcher (or a link) does: splash screen, then the main screen. */
    protected static ActivityController<HcActivity> launch(Intent intent) {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        // Lets the splash screen's posted work finish, so that it has started the next activity.
        idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The intent keeps the extras the splash put in it, such as the parsed urlScheme map for a
        // link.
        return Robolectric.buildActivity(HcActivity.class, next).setup();
    }

    protected static ActivityController<HcActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /** The JavaScript bridge "Android" of the page shown. */
    protected static HcWebViewInterface bridge(HcActivity main) {
        // The object the shown view registered under the name "Android".
        return (HcWebViewInterface) shadowOf(main.getCurrentWebView()).getJavascriptInterface("Android");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page engine's word that the page finished loading. */
    protected static void pageLoaded(WebView view) {
        // Calls onPageFinished by hand with the last loaded URL, which also makes HcWebViewClient
        // load a stored redirect; the idle then runs whatever that posted.
        shadowOf(view).getWebViewClient().onPageFinished(view, lastLoaded(view));
        idle();
    }

    /** The last URL or JavaScript call the view loaded, once the posted calls ran. */
    protected static String lastLoaded(WebView view) {
        // Idling first lets posted loads, such as JavaScript calls, reach the view before the last
        // URL is read.
        idle();
        return shadowOf(view).getLastLoadedUrl();
    }
}
