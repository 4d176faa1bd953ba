/*
 * A single shared MediaPlayer plays audio files and reports state and progress to whichever
 * RingtonesItem the current Listener returns. play moves an int playerState through reset, data
 * source, async prepare, start, pause and stop. The prepared, completion and error callbacks move
 * it further. setState passes a display state to the item and starts or stops a once-per-second
 * progress loop on a main-looper Handler. init must run before play. Passing a null listener to
 * setListener resets playback and stops progress.
 */
package mobile9.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile9.market.ggs.R;

import java.io.IOException;

import mobile9.adapter.model.RingtonesItem;
import mobile9.backend.model.File;
import mobile9.backend.model.FileLinks;

public class AudioPlayer {

	public interface Listener {
		RingtonesItem getCurrentItem2();
	}

	public static Context context;
	public static MediaPlayer mediaPlayer;
	public static Listener listener;
	/**
	 * Values set in this class: 0 after create or reset, 1 after setDataSource, 2 after
	 * prepareAsync, 3 then 4 in onPrepared, 5 after pause, 6 after stopPlayback, 7 on completion,
	 * 8 on error and 9 after release.
	 */
	public static int playerState;
	public static String currentUrl;
	public static Handler progressHandler;

	public static Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			reportProgress();
		}
	};

	public static MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(final MediaPlayer mp) {
			// The callbacks return early with no listener, so playback detached by
			// setListener(null) reports nothing.
			if (AudioPlayer.listener == null) return;
			setState(4);
			// State 7 falls to play's default branch, and MediaPlayer.start after completion
			// replays from the beginning.
			playerState = 7;
		}
	};


	public static MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(final MediaPlayer mp) {
			if (AudioPlayer.listener == null) return;
			playerState = 3;
			setState(1);
			mp.start();
			playerState = 4;
		}
	};

	public static MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(final MediaPlayer mp, final int what, final int extra) {
			if (AudioPlayer.listener == null) return false;
			// For example, extra -110 maps to code 1 (the network message) for an http URL, or to
			// code 4 (the file message) for a local path. Any extra not listed maps to 5.
			final boolean startsWithHttp = (currentUrl != null) && currentUrl.startsWith("http");
			// When what is 100, the player is discarded and a new one is built. That sets
			// playerState to 0 before it becomes 8 below, and 8 makes the next play reset before
			// setting a source.
			if (what == 100) {
				releasePlayer();
				createPlayer();
			}
			int errorCode = -1;
			switch (extra) {
				case -110:
					errorCode = startsWithHttp ? 1 : 4;
					break;
				case -1010:
				case -1007:
					errorCode = 4;
					break;
				case -1004:
					errorCode = startsWithHttp ? 1 : 4;
					break;
			}
			if (errorCode == -1) {
				errorCode = 5;
			}
			setState(4);
			showError(errorCode);
			playerState = 8;
			return true;
		}
	};

	public static void init(final Context context) {
		AudioPlayer.context = context;
		createPlayer();
	}

	public static void release() {
		releasePlayer();
		context = null;
	}

	public static void createPlayer() {
		playerState = 0;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(preparedListener);
		mediaPlayer.setOnCompletionListener(completionListener);
		mediaPlayer.setOnErrorListener(errorListener);
		progressHandler = new Handler(Looper.getMainLooper());
	}

	public static void releasePlayer() {
		if (mediaPlayer != null) {
			stopPlayback();
			mediaPlayer.setOnPreparedListener(null);
			mediaPlayer.setOnCompletionListener(null);
			mediaPlayer.setOnErrorListener(null);
			mediaPlayer.release();
			mediaPlayer = null;
			progressHandler = null;
			playerState = 9;
		}
	}

	public static void resetPlayer() {
		if (mediaPlayer != null) {
			stopPlayback();
			mediaPlayer.reset();
			playerState = 0;
			setState(4);
			final Listener listener = AudioPlayer.listener;
			if (listener != null) {
				final RingtonesItem item = listener.getCurrentItem2();
				if (item != null) {
					item.setActive(false);
				}
			}
		}
	}

	public static void stopPlayback() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			playerState = 6;
		}
	}

	public static void reportProgress() {
		// Reschedules itself every 1000 ms until listener or progressHandler is null, or until
		// setState removes the pending callback. For example, position 3000 of duration 10000
		// updates the item with 3000 and 10000. A position at or past the duration skips the
		// update but keeps polling.
		if (AudioPlayer.listener == null || progressHandler == null) return;
		final int duration = mediaPlayer != null ? mediaPlayer.getDuration() : -1;
		final int position = mediaPlayer != null ? mediaPlayer.getCurrentPosition() : -1;
		if (duration != -1 && position != -1 && position < duration) {
			final RingtonesItem item = listener.getCurrentItem2();
			if (item != null) {
				item.updateProgress(position, duration);
			}
		}
		progressHandler.postDelayed(progressUpdater, 1000);
	}

	public static void setListener(final Listener listener) {
		if (listener == null) {
			// Stop and reset run while the old listener is still set, so its current item is
			// marked inactive and receives state 4.
			stopPlayback();
			resetPlayer();
			if (progressHandler != null) {
				progressHandler.removeCallbacks(progressUpdater);
			}
			AudioPlayer.listener = null;
		}
		else {
			AudioPlayer.listener = listener;
		}
	}

	public static void setState(final int state) {
		final Listener listener = AudioPlayer.listener;
		if (listener != null) {
			final RingtonesItem item = listener.getCurrentItem2();
			if (item != null) {
				item.updateState(state);
			}
		}
		// Display state 1 starts progress polling, states 2, 4 and 5 cancel it, and state 3 leaves
		// it alone.
		switch ( state) {
			case 1:
				reportProgress();
				break;
			case 2:
			case 4:
			case 5:
				if (progressHandler != null) {
					progressHandler.removeCallbacks(progressUpdater);
				}
				break;
		}
	}

	public static void playFile(final File file) {
		if (file.links != null && (file.links.media != null) && !file.links.media.isEmpty()) {
			String url = file.links.media;
			final java.io.File localFile = FileManager.getLocalFile(file);
			// A local copy from FileManager wins over the remote media URL, which also skips the
			// network check in play.
			if (localFile.exists()) {
				url = localFile.getAbsolutePath();
			}
			play(url);
		}
		else {
			if (listener != null) {
				showError(3);
			}
			resetPlayer();
		}
	}

	public static void setDataSource(final String url) {
		try {
			currentUrl = url;
			mediaPlayer.setDataSource(currentUrl);
			playerState = 1;
		}
		catch (final IOException ignored) {
		}
		catch (final IllegalStateException e) {
			// Recreate the player without notifying the listener, then retry
			final Listener tmp_listener = listener;
			listener = null;
			resetPlayer();
			listener = tmp_listener;
			releasePlayer();
			createPlayer();
			setDataSource(url);
		}
	}

	public static void play(final String url) {
		if (url.startsWith("http") && !ScreenSize.isNetworkConnected()) {
			if (listener != null) {
				showError(2);
			}
			resetPlayer();
			return;
		}
		int state = 1;
		// play acts as a toggle based on the current state. States 0, 8 and 9 load a fresh source,
		// 2 cancels preparation, 4 pauses and 6 prepares again. Any other state, such as 5 or 7,
		// resumes with start.
		switch (playerState) {
			case 8:
				// A player in the error state must be reset before a new source is set.
				if (mediaPlayer != null) {
					mediaPlayer.reset();
				}
				playerState = 0;
				// fall through
			case 0:
			case 9:
				if (playerState == 9) {
					createPlayer();
				}
				setDataSource(url);
				prepare();
				// The item shows display state 3 until onPrepared switches it to 1.
				state = 3;
				break;
			case 2:
				state = 5;
				resetPlayer();
				break;
			case 4:
				state = 2;
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					playerState = 5;
				}
				break;
			case 6:
				state = 3;
				prepare();
				break;
			default:
				if (mediaPlayer != null) {
					mediaPlayer.start();
					playerState = 4;
				}
				state = 1;
				break;
		}
		setState(state);
	}

	public static void prepare() {
		// Only states 1 and 6 prepare. After an IOException in setDataSource the state stays 0, so
		// nothing is prepared, yet play still reports state 3.
		if (mediaPlayer != null && (playerState == 1 || playerState == 6)) {
			mediaPlayer.prepareAsync();
			playerState = 2;
		}
	}

	public static void showError(final int errorCode) {
		String error;
		switch (errorCode) {
			case 1:
				error = ScreenSize.getString(R.string.audio_player_error_network);
				break;
			case 2:
				error = ScreenSize.getString(R.string.audio_player_error_offline);
				break;
			case 3:
				error = ScreenSize.getString(R.string.audio_player_error_parameter);
				break;
			case 4:
				error = ScreenSize.getString(R.string.audio_player_error_file);
				break;
			default:
				error = ScreenSize.getString(R.string.audio_player_error_unknown);
				break;
		}
		// Without a context from init, no toast is shown.
		if (context != null) {
			final Toast toast = Toast.makeText(context, error, Toast.LENGTH_LONG);
			// getView can return null for standard toasts on newer Android versions, so centering
			// the text is skipped there.
			final TextView view = toast.getView() != null ? (TextView) toast.getView().findViewById(android.R.id.message) : null;
			if (view != null) {
				view.setGravity(Gravity.CENTER);
			}
			toast.show();
		}
	}

}
