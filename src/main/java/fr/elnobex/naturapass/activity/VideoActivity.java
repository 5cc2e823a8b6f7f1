/*
 * Full-screen player for the video at the "url" intent extra, with a media controller, a progress
 * dialog while preparing or buffering, and a replay button once playback completes. An error shows
 * a toast and closes the screen. The prepared, info, completion and error listeners on the
 * VideoView drive these states. The playback position is saved on state save and restored into
 * position, which the prepared listener reads to decide whether to autoplay or stay paused.
 */
package fr.elnobex.naturapass.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.Logger;

public class VideoActivity extends BaseActivity {
    private VideoView videoView;
    private RelativeLayout mReplayButton;
    /**
     * Milliseconds to seek to once the player is prepared; 0 means a fresh start with autoplay.
     */
    private int position = 0;
    private MediaController mediaControls;
    private String url;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_layout);

        if (mediaControls == null) {
            mediaControls = new MediaController(VideoActivity.this);
        }
        // The launching intent must carry extras with a "url" string, because extras are read
        // without a null check.
        url = getIntent().getExtras().getString("url");
        videoView = (VideoView) findViewById(R.id.myvideoview);
        mReplayButton = (RelativeLayout) findViewById(R.id.replay_button);
        mReplayButton.setVisibility(View.GONE);
        mReplayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling start after completion plays the video again, and the button hides until
                // the next completion.
                videoView.start();
                mReplayButton.setVisibility(View.GONE);
            }
        });
        // Shown before the path is set so it covers preparation time; onPrepared or an error hides
        // it.
        showProgressDialog(true, true);

        try {
            videoView.setMediaController(mediaControls);

            videoView.setVideoPath(url);

        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
            showProgressDialog(false);
            Toast.makeText(VideoActivity.this, R.string.common_request_error, Toast.LENGTH_SHORT).show();
            finish();

        }
        videoView.requestFocus();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Close the progress bar and play the video
            public void onPrepared(MediaPlayer mp) {
                showProgressDialog(false);
                // Example: if a rotation saved 42000, this seeks to 42,000 ms and pauses, leaving
                // the user to resume with the controller. With 0 it starts playing from the
                // beginning.
                videoView.seekTo(position);
                if (position == 0) {
                    videoView.start();
                } else {
                    videoView.pause();
                }
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {

                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        switch (what) {
                            // Buffering pauses playback and shows the dialog only if the video was
                            // playing. Buffering end calls start and hides the dialog whether or
                            // not the video was playing when buffering began.
                            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                                if (videoView.isPlaying()) {
                                    videoView.pause();
                                    showProgressDialog(true);
                                }
                                break;
                            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                                videoView.start();
                                showProgressDialog(false);

                                break;
                        }
                        return false;
                    }
                });
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Reveals the replay button that onCreate hid.
                mReplayButton.setVisibility(View.VISIBLE);
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Any playback error hides the dialog, shows the generic request-error toast and
                // closes the player.
                showProgressDialog(false);
                Toast.makeText(VideoActivity.this, R.string.common_request_error, Toast.LENGTH_SHORT).show();
                finish();
                return false;
            }
        });


    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current position in milliseconds under "Position", then pauses the video.
        outState.putInt("Position", videoView.getCurrentPosition());
        videoView.pause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the saved position. The immediate seekTo moves a player that is already
        // prepared, and onPrepared applies the same value when preparation completes later.
        position = savedInstanceState.getInt("Position");
        videoView.seekTo(position);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
