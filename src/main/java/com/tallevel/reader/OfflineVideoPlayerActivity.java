/*
 * Shows one local video full screen, with its title text laid over the top-left corner. All input
 * comes from string extras of the starting intent, read through extra(), which turns a missing
 * extra into an empty string. onCreate builds the view tree by hand and starts playback at once.
 * onDestroy stops the player and then deletes the file named by deleteOnClosePath, if one was
 * given.
 */
package com.tallevel.reader;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

/** Plays an offline video (extra videoPath) full screen; deleteOnClosePath is removed on close. */
public class OfflineVideoPlayerActivity extends Activity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this has to stay ahead of
        // the layout code below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(this);
        // A FrameLayout draws later children on top, so the title added after the video floats
        // over it.
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        TextView title = new TextView(this);
        title.setText(extra("title"));
        title.setTextColor(Color.WHITE);
        title.setPadding(24, 16, 24, 16);
        root.addView(title, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        setContentView(root);

        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // With no videoPath extra the path is the empty string, and the URI is built from that.
        videoView.setVideoURI(Uri.fromFile(new File(extra("videoPath"))));
        videoView.start();
    }

    @Override
    public void onBackPressed() {
        // Finishing leads to onDestroy, where the optional file is removed.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Playback is stopped before the delete below, so the player releases the file first; any
        // failure here must not stop the cleanup.
        try { videoView.stopPlayback(); } catch (Throwable ignored) {}
        String path = extra("deleteOnClosePath");
        // An empty path means nothing is deleted; the result of delete() is not checked.
        if (path.length() > 0) new File(path).delete();
        super.onDestroy();
    }

    /**
     * Returns the extra, or "" when it is absent, so callers never handle null.
     */
    private String extra(String name) {
        String value = getIntent().getStringExtra(name);
        return value == null ? "" : value;
    }
}
