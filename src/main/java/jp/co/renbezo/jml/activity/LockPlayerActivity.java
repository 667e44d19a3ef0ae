/*
 * Lock-screen player screen. onCreate adds the layout chosen by getContentLayoutId, hands the seek
 * bar and time text to the base class, and routes the play, previous, next, repeat and shuffle
 * buttons to onClick. Each button calls a base-class action; for play, repeat and shuffle, the
 * returned state goes straight back into the icon. The base class also reports track, play-state
 * and mode changes through the overridden callbacks, which keep the title, artist and icons in
 * step.
 */
package jp.co.renbezo.jml.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.MusicQueries;
import jp.co.renbezo.jml.media.MusicPlayerManager.RepeatMode;

/**
 * ロック画面プレイヤー(ロック画面モード0).
 * <p>曲名・アーティストと、再生位置・前曲・再生/一時停止・次曲・リピート・シャッフルを出す。
 */
public class LockPlayerActivity extends BaseLockPlayerActivity implements View.OnClickListener {
	private TextView titleText;
	private TextView artistText;
	private ImageButton playButton;
	private ImageButton repeatButton;
	private ImageButton shuffleButton;

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// The layout must be added before initViews and the findViewById calls below, or those
		// lookups find nothing.
		addContentLayout(getContentLayoutId());
		initViews(R.id.seekBar_lock, R.id.textView_time);

		titleText = (TextView) findViewById(R.id.text_title);
		artistText = (TextView) findViewById(R.id.text_artist);
		playButton = (ImageButton) findViewById(R.id.imageButton_play);
		repeatButton = (ImageButton) findViewById(R.id.imageButton_repeat);
		shuffleButton = (ImageButton) findViewById(R.id.imageButton_shuffle);
		playButton.setOnClickListener(this);
		repeatButton.setOnClickListener(this);
		shuffleButton.setOnClickListener(this);
		findViewById(R.id.imageButton_fr).setOnClickListener(this);
		findViewById(R.id.imageButton_ff).setOnClickListener(this);
	}

	/**
	 * 画面のレイアウト(ルートは LinearLayout)
	 */
	protected int getContentLayoutId() {
		return R.layout.lockplayer_content;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageButton_play:
			// togglePlayPause returns the new playing state, which picks the pause or play icon at
			// once instead of waiting for onPlayStatusChanged.
			updatePlayButton(togglePlayPause());
			break;
		case R.id.imageButton_fr:
			playPrevious();
			break;
		case R.id.imageButton_ff:
			playNext();
			break;
		case R.id.imageButton_repeat:
			onRepeatModeChanged(cycleRepeatMode());
			break;
		case R.id.imageButton_shuffle:
			onShuffleModeChanged(toggleShuffle());
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPlayItemChanged(String playItemPath, int ph) {
		// Calls super first, so the base class handles the change even when this screen shows no
		// title or the path is empty.
		super.onPlayItemChanged(playItemPath, ph);
		// モード1の画面には曲名がない
		if (titleText == null || playItemPath == null || playItemPath.length() == 0) {
			return;
		}
		// A path with no matching item leaves the previous title and artist on screen; an item
		// without an artist shows the text_no_artist_name string.
		MusicQueries.MusicItem item = MusicQueries.findMusicItem(this, playItemPath);
		if (item != null) {
			titleText.setText(item.getTitle());
			artistText.setText(item.getArtistOrDefault(getString(R.string.text_no_artist_name)));
		}
	}

	@Override
	protected void onPlayStatusChanged(boolean isPlay) {
		super.onPlayStatusChanged(isPlay);
		updatePlayButton(isPlay);
	}

	@Override
	protected void onRepeatModeChanged(RepeatMode mode) {
		// レベル: 0 なし, 1 1曲, 2 全曲, 3 ピン止め
		repeatButton.setImageLevel(mode.ordinal());
	}

	@Override
	protected void onShuffleModeChanged(boolean isShuffleMode) {
		shuffleButton.setImageLevel(isShuffleMode ? 1 : 0);
	}

	private void updatePlayButton(boolean isPlay) {
		playButton.setImageResource(isPlay ? R.drawable.btn_widget_pause_stateful : R.drawable.btn_widget_play_stateful);
	}
}
