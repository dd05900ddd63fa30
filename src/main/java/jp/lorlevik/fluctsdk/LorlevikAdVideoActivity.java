/*
 * Opens a full-screen activity that plays the video URL from its intent with standard playback
 * controls, and finishes itself when playback completes.
 */
package jp.lorlevik.fluctsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video that a banner asks for, full screen; it closes when the video ends.
 */
public class LorlevikAdVideoActivity extends Activity {
    private static final String EXTRA_VIDEO_URL = "jp.lorlevik.fluctsdk.VIDEO_URL";

    public static Intent newIntent(Context context, String videoUrl) {
        // FLAG_ACTIVITY_NEW_TASK lets the activity be started from a context that is not an
        // Activity.
        return new Intent(context, LorlevikAdVideoActivity.class)
                .putExtra(EXTRA_VIDEO_URL, videoUrl)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        // The end of playback closes the activity without any user action.
        videoView.setOnCompletionListener(mp -> finish());
        setContentView(videoView);
        // start is called right after the URI is set; VideoView begins playing once the source is
        // prepared.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(EXTRA_VIDEO_URL)));
        videoView.start();
    }
}
