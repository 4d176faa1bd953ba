package mobile9.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.mobile9.market.ggs.R;

import mobile9.backend.model.File;
import mobile9.core.App;

/**
 * Plays the media link of a video file full screen, with the standard media controls; the screen
 * closes when the video ends.
 */
public class VideoActivity extends AppCompatActivity {

    public File file;
    public VideoView videoView;
    public ProgressBar loadingIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        file = App.getGson().fromJson(getIntent().getStringExtra("file_info"), File.class);

        videoView = (VideoView) findViewById(R.id.video);
        loadingIndicator = (ProgressBar) findViewById(R.id.loading_indicator);

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        // The controller is anchored to the video view so its controls sit over it.
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The indicator stays until the stream is prepared, and playback starts only then.
                loadingIndicator.setVisibility(View.GONE);
                videoView.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        // The URI is set last so that both listeners are in place before preparation starts.
        videoView.setVideoURI(Uri.parse(file.links.media));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing here keeps the video from playing while the screen is hidden.
        videoView.pause();
    }
}
