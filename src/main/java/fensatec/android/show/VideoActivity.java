package fensatec.android.show;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import sapbao.android.forbes.R;

/**
 * Plays the video of a page link full-screen in a VideoView with the standard controls. Extra
 * "url": the video's address. The spinner shows until the video is ready; the screen closes when
 * the video ends or cannot be played.
 */
public class VideoActivity extends Activity {

	private VideoView videoView;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_video);
		videoView = (VideoView) findViewById(R.id.video_view);
		progressBar = (ProgressBar) findViewById(R.id.video_progress);

		Bundle b = getIntent().getExtras();
		if (b == null || b.getString("url") == null) {
			finish();
			return;
		}
		MediaController controller = new MediaController(this);
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				progressBar.setVisibility(View.GONE);
				videoView.start();
			}
		});
		// Also called when the player's own error dialog is closed.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		videoView.setVideoURI(Uri.parse(b.getString("url")));
		videoView.requestFocus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (videoView != null)
			videoView.stopPlayback();
	}
}
