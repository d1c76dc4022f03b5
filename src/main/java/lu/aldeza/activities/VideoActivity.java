/*
 * Plays the URI string from the "uri" extra in the layout's VideoView, with a MediaController
 * attached for playback controls; the other lifecycle callbacks only log.
 */
package lu.aldeza.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import lu.habscht.R;

/**
 * Plays the video given by the "uri" extra.
 */
public class VideoActivity extends Activity {
    private static final String TAG = "VideoActivity";

    private VideoView videoView;
    private MediaController mediaController;
    private Uri uri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        // The launching intent must carry extras holding a "uri" string; if it does not, this line
        // throws before the layout is set.
        uri = Uri.parse(getIntent().getExtras().getString("uri"));

        setContentView(R.layout.video_activity);

        videoView = findViewById(R.id.videoView);

        mediaController = new MediaController(this);
        // The controller bar is positioned relative to the video view.
        mediaController.setAnchorView(videoView);

        videoView.setMediaController(mediaController);
        videoView.setVideoURI(uri);

        // Playback is requested at once, and the VideoView begins once the media has been
        // prepared.
        videoView.requestFocus();
        videoView.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
    }

}
