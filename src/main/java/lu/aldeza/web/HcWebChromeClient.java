/*
 * Handles full-screen video for a WebView. onShowCustomView adds the video container over the
 * Activity content, lets the screen rotate freely and hides the action bar. onHideCustomView
 * undoes all of that and tells the WebView through the saved callback. The MediaPlayer completion
 * and error callbacks set the saved content view back. Every step casts context, so it must be an
 * Activity with an action bar.
 */
package lu.aldeza.web;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Webclient for custom video playing
 *
 */
public class HcWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "HotCityWebChromeClient";

    private Context context;
    private WebView webView;

    /**
     * First child of the Activity content at show time, set back as the whole content view on
     * completion or error.
     */
    private View contentView;
    private FrameLayout mCustomViewContainer;
    private CustomViewCallback mCustomViewCallback;
    /**
     * Non-null while a video is shown. It blocks a second show and lets onHideCustomView detect
     * that there is nothing to hide.
     */
    private View mCustomVideoView;

    // Indicates if video playing is running or not
    private boolean isVideoRunning = false;


    public HcWebChromeClient(Context context, WebView webView ){
        this.context = context;
        this.webView = webView;
    }


    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        Log.d( TAG, "On show custom view" );
        super.onShowCustomView(view, callback);
        // Only FrameLayout views are handled; any other view is ignored and isVideoRunning stays
        // false.
        if (view instanceof FrameLayout) {

            mCustomViewContainer = (FrameLayout) view;
            // A second show while one is active is refused by hiding the new view at once, which
            // keeps the first.
            if (mCustomVideoView != null) {
                callback.onCustomViewHidden();
                return;
            }

            mCustomVideoView = mCustomViewContainer.getFocusedChild();
            mCustomViewContainer.setVisibility(View.VISIBLE);

            mCustomViewCallback = callback;
            // Captured before the container is added, so contentView is the original page root
            // rather than the video.
            contentView = (( ViewGroup ) (( Activity ) context).findViewById(android.R.id.content)).getChildAt(0);
            (( Activity ) context).addContentView( mCustomViewContainer, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            (( Activity ) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

            // Hide action bar
            ( (Activity) context ).getActionBar().hide();

            isVideoRunning = true;

        }

    }


    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        // Returns early when no video is shown, so a repeated hide does nothing.
        if (mCustomVideoView == null) {
            return;
        }

        mCustomViewContainer.setVisibility(View.GONE);
        mCustomVideoView.setVisibility(View.GONE);

        // Hide the custom view.
        mCustomViewContainer.removeView( mCustomVideoView );
        (( ViewGroup ) (( Activity ) context).findViewById(android.R.id.content)).removeView( mCustomViewContainer );
        // Notify the WebView that the custom view is hidden
        mCustomViewCallback.onCustomViewHidden();

        mCustomVideoView = null;

        (( Activity ) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Restore action bar
        ( (Activity) context ).getActionBar().show();

        webView.canGoBack();

        isVideoRunning = false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            if( mp != null ) {
                mp.stop();
            }
            // onHideCustomView does the teardown. Afterwards contentView replaces the whole
            // content, and any exception is only logged.
            mCustomViewContainer.setVisibility( View.GONE );
            onHideCustomView();
            ( ( Activity ) context ).setContentView(contentView);
        }
        catch( Exception e ){
            Log.e( TAG, "On completion custom view ", e );
        }
    }

    @Override
    public boolean onError( MediaPlayer mp, int what, int extra ) {
        (( Activity ) context).setContentView(contentView);
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }


    public boolean isVideoRunning() {
        return isVideoRunning;
    }
}
