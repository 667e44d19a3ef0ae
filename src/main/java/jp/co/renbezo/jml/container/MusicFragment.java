/*
 * Wraps one lazily created MusicPlayerManager so that a tab fragment can drive playback through
 * JmlPlayerInterface, and relays the manager's callbacks to one MusicListener with this fragment
 * attached. The manager is built on the first setPlayItem call, using whatever playerType was set
 * before it. Until then, and again after onDestroy, every control method does nothing and every
 * getter returns a fixed default. onPause pauses playback and turns vocal-off mode off, while
 * onDestroy tears the manager down and drops both references.
 */
package jp.co.renbezo.jml.container;

import android.support.v4.app.FragmentActivity;

import jp.co.renbezo.jml.activity.PageEventListener;
import jp.co.renbezo.jml.media.JmlPlayerInterface;
import jp.co.renbezo.jml.media.MusicPlayerManager;
import jp.co.renbezo.jml.util.JmlApplication;

public class MusicFragment extends TabFragment implements JmlPlayerInterface, MusicPlayerManager.MusicPlayerListener {
	/**
	 * Stays null until the first setPlayItem call, so each wrapper below checks it and falls back
	 * to a no-op or a default such as 0, false, null, REP_MODE_NONE or -1.
	 */
	private MusicPlayerManager player;
	private MusicListener listener;
	/**
	 * Read only when the manager is constructed, so setPlayerType must come before the first
	 * setPlayItem; later changes do not reach an existing manager.
	 */
	private int playerType = -1;

	/**
	 * Each callback passes the originating fragment, so a single listener can tell apart several
	 * MusicFragment instances.
	 */
	public interface MusicListener 
	{
		public void onPlayItemChanged(MusicFragment fragment, String playItem);
		public void onRepeatModeChanged(MusicFragment fragment, MusicPlayerManager.RepeatMode mode);
		public void onShuffleModeChanged(MusicFragment fragment, boolean isShuffleMode);
		public void onMinusOneModeChanged(MusicFragment fragment, boolean isMinusOneMode);
		public void onMinusOneLevelChanged(MusicFragment fragment, int level);
		public void onMinusOneVolumeOffsetChanged(MusicFragment fragment, int offset);
		public void onPlayStateChanged(MusicFragment fragment, boolean isPlaying);
		public void onCompletedMusic(MusicFragment fragment);
		public void onPlayerError(MusicFragment fragment, int errorCode, String errorReason, boolean isFatal, boolean isStreaming);
	}
	protected void setPlayerType(int type) {
		playerType = type;
	}
	@Override
	public void onPause() {
		super.onPause();
		pause();
		// Vocal-off mode is reset on every pause, so it has to be enabled again after the fragment
		// resumes.
		setVocalOffMode(false);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(player != null) {
			player.destroy();
			player.setMusicPlayerListener(null);
			// With the reference cleared, later control calls take their null branches, and a
			// later setPlayItem would build a fresh manager.
			player = null;
		}
		listener = null;
	}

	/**
	 * A null item clears the playlist and always returns true; otherwise the result is whatever
	 * changePlayItem reports, for example false if the manager rejects the item.
	 */
	public boolean setPlayItem(String playItem) {
		if (player == null) {
			player = new MusicPlayerManager(JmlApplication.getAppContext(), playerType);
			player.setMusicPlayerListener(this);
		}
		boolean success = true;
		if (playItem == null) {
			player.clearPlaylist();
		} else {
			success = player.changePlayItem(playItem);
		}
		return success;
	}

	@Override
	public String getCurrentPlayItem() {
		return player == null ? null : player.getCurrentPlayItem();
	}

	@Override
	public int getDuration() {
		return player == null ? 0 : player.getDuration();
	}

	@Override
	public int getCurrentTime() {
		return player == null ? 0 : player.getCurrentPosition();
	}

	@Override
	public void play() {
		if (player != null) {
			player.play();
		}
	}

	@Override
	public void pause() {
		if (player != null) {
			player.pause();
		}
	}

	@Override
	public boolean isPlay() {
		return player == null ? false : player.isPlay();
	}

	@Override
	public void seek(int pos) {
		if (player != null) {
			player.seekDirect(pos);
		}
	}

	@Override
	public void next() {
		if (player != null) {
			player.next();
		}
	}

	@Override
	public void previous() {
		if (player != null) {
			player.previous();
		}
	}
	@Override
	public void cue() {
		if (player != null) {
			player.cue();
		}
	}
	@Override
	public void startFastForward() {
		if (player != null) {
			player.startFastForward();
		}
	}

	@Override
	public void startFastRewind() {
		if (player != null) {
			player.startFastRewind();
		}
	}

	@Override
	public void stopFastPlay() {
		if (player != null) {
			player.stopFastPlay();
		}
	}

	@Override
	public void setRepeatMode(MusicPlayerManager.RepeatMode mode, boolean isnotResetRandom) {
		if (player != null) {
			player.setRepeatMode(mode, isnotResetRandom);
		}
	}
	@Override
	public void pinnedMusic(boolean longPress) {
		if (player != null) {
			player.pinnedMusic(longPress);
		}
	}
	@Override
	public MusicPlayerManager.RepeatMode getRepeatMode() {
		// Reports REP_MODE_NONE while no manager exists, matching a player whose repeat mode was
		// never set.
		return player == null ? MusicPlayerManager.RepeatMode.REP_MODE_NONE : player.getRepeatMode();
	}

	@Override
	public void setShuffleMode(boolean shuffle, boolean isnotResetRepeat) {
		if (player != null) {
			player.setShuffleMode(shuffle, isnotResetRepeat);
		}
	}

	@Override
	public boolean getShuffleMode() {
		return player == null ? false : player.getShuffleMode();
	}

	@Override
	public void resetRepeatShuffleMode() {
		if (player != null) {
			player.resetRepeatShuffleMode();
		}
	}

	@Override
	public void setVocalOffMode(boolean enable) {
		if (player != null) {
			player.setVocalOffMode(enable);
		}
	}

	@Override
	public boolean getVocalOffMode() {
		return player == null ? false : player.getVocalOffMode();
	}

	@Override
	public void setVocalOffLevel(int level) {
		if (player != null) {
			player.setVocalOffLevel(level);
		}
	}

	@Override
	public int getVocalOffLevel() {
		return player == null ? 0 : player.getVocalOffLevel();
	}

	@Override
	public void setVocalOffVolumeOffset(int offset) {
		if (player != null) {
			player.setVocalOffVolumeOffset(offset);
		}
	}

	@Override
	public int getVocalOffVolumeOffset() {
		return player == null ? 0 : player.getVocalOffVolumeOffset();
	}

	@Override
	public int getPlayType(){
		// Returns -1 with no manager, the same value playerType holds before setPlayerType is
		// called.
		return player == null ? -1 : player.getPlayType();
	}
	public void setListener(MusicListener listener) {
		this.listener = listener;
	}

	@Override
	public void onChangedPlayItem(String fileName, String tableName) {
		if (listener != null) {
			listener.onPlayItemChanged(this, fileName);
		}
	}
	@Override
	public void onChangedPlayState(boolean state) {
		if (listener != null) {
			listener.onPlayStateChanged(this, state);
		}
	}
	@Override
	public void onCompletedPlayMusic() {
		if (listener != null) {
			listener.onCompletedMusic(this);
		}
	}
	@Override
	public void onChangedRepeatMode(MusicPlayerManager.RepeatMode mode) {
		if (listener != null) {
			listener.onRepeatModeChanged(this, mode);
		}
	}
	@Override
	public void onChangedShuffleMode(boolean isShuffle) {
		if (listener != null) {
			listener.onShuffleModeChanged(this, isShuffle);
		}
	}
	@Override
	public void onChangedMinusOneMode(boolean isMinusOne) {
		if (listener != null) {
			listener.onMinusOneModeChanged(this, isMinusOne);
		}
		// Besides the listener, a hosting activity that implements PageEventListener gets
		// onPageRemoved with 101 when minus-one mode turns on and 100 when it turns off.
		FragmentActivity activity = getActivity();
		if(activity instanceof PageEventListener){
			if(isMinusOne){
				((PageEventListener) activity).onPageRemoved(101);
			}else{
				((PageEventListener) activity).onPageRemoved(100);
			}
		}
	}
	@Override
	public void onChangedMinusOneLevel(int level) {
		if (listener != null) {
			listener.onMinusOneLevelChanged(this, level);
		}
	}
	@Override
	public void onChangedMinusOneVolumeOffset(int ratio) {
		if (listener != null) {
			listener.onMinusOneVolumeOffsetChanged(this, ratio);
		}
	}
	@Override
	public void onError(int errorCode, String errorReason, boolean isFatal, boolean isStreaming) {
		if (listener != null) {
			listener.onPlayerError(this, errorCode, errorReason, isFatal, isStreaming);
		}
	}

}
