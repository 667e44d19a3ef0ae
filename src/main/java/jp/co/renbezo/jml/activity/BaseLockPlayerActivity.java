/*
 * A lock-screen music player base activity that shows over the keyguard, binds to
 * MusicPlayerService and listens for its broadcasts. Service events arrive through
 * onServiceConnected and PlayerServiceReceiver and are routed to overridable hooks such as
 * onPlayItemChanged and onRepeatModeChanged. User actions go the other way through the protected
 * control methods. While resumed, a worker thread polls the service every 300 ms and drives the
 * seek bar and time text. The seek flags are shared between the touch callbacks, the hooks and
 * that thread. Subclasses supply their own layout with addContentLayout and must call initViews
 * before any progress or time is drawn.
 */
package jp.co.renbezo.jml.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.media.MusicPlayerManager.RepeatMode;
import jp.co.renbezo.jml.service.MusicPlayerService;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.FlurryUtil;
import jp.co.renbezo.jml.view.FastTextView;

public class BaseLockPlayerActivity extends FragmentActivity
		implements ServiceConnection, OnSeekBarChangeListener {
	private MusicPlayerService playerService;
	private SeekBar seekBar;	
	private FastTextView timeText;
	private LinearLayout baseLayout;
	/**
	 * True while the user's finger is on the seek bar; the poller then leaves the bar alone so it
	 * does not fight the drag.
	 */
	private boolean isTracking;
	/**
	 * Set when a drag is released. It stays set until playback progress reaches the released
	 * target, so the bar is not redrawn at the old position while the service catches up.
	 */
	private boolean isSeekJumping;
	private boolean isSeekForward;
	/**
	 * Percentage at the moment of a backward release; a backward jump counts as done once progress
	 * drops to or below it.
	 */
	private int seekBackPosition;
	/**
	 * Percentage the user dragged to, on the same 0..max scale as the seek bar (max is 100 after
	 * initSeekBar).
	 */
	private int seekTarget;
	/**
	 * Last percentage computed by the poller, 0 to 100.
	 */
	private int progressPercent = 0;
	/**
	 * Whole second last shown in timeText, so the text is only rewritten when the second changes.
	 */
	private int displayedSecond;

	/**
	 * Forces the next poll to post a seek bar update even when the percentage is unchanged.
	 */
	private boolean needsRefresh;
	private String playItemPath;
	/**
	 * Set by onPause and read by the poller, which clears it again as it exits so the next
	 * onResume thread can run.
	 */
	private boolean threadStop = false;

	private PlayerServiceReceiver receiver = null;

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(getClass().getSimpleName(), "FlurryUtil.onStartSession()");
		FlurryUtil.startSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(getClass().getSimpleName(), "FlurryUtil.onEndSession()");
		FlurryUtil.endSession(this);
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// Turns the screen on and lets this window appear above the keyguard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		);

		setContentView(R.layout.lockplayer_base);
		baseLayout = (LinearLayout) findViewById(R.id.linearLayout_base);
		
		findViewById(R.id.button_unlock).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseLockPlayerActivity.this.finish();
			}
		});

		findViewById(R.id.button_player).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// MainTabActivityをマイミュージックタブで起動
				Intent intent = new Intent(getApplicationContext(), MainTabActivity.class);
				intent.putExtra("InitialTabNumber", "mymusic");
				startActivity(intent);

				finish();
			}
		});

		// The receiver registered here stays registered until onDestroy, matching the bind that is
		// undone there.
		initPlayerService();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each resume starts a fresh polling thread; onPause asks it to stop, though it notices
		// only after its current 300 ms sleep.
		startTimeSchedule();
	}

	@Override
	public void onPause() {
		super.onPause();
		// onResume で開始した定期処理スレッドを止める
		synchronized (this) {
			threadStop = true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		getApplicationContext().unbindService(this);
	}

	/**
	 * Lets a subclass inflate its own layout and append it to the base layout, filling it in both
	 * directions.
	 */
	protected void addContentLayout(int layoutId) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout contentLayout = (LinearLayout) inflater.inflate(layoutId, null);

		baseLayout.addView(contentLayout, createLayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	protected LinearLayout.LayoutParams createLayoutParams(int width, int height) {
		return new LinearLayout.LayoutParams(width, height);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			synchronized (this) {
				seekTarget = progress;
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		synchronized (this) {
			isTracking = true;
			isSeekJumping = false;
			// Starting the target at the current progress means a tap with no movement is treated
			// as a jump to where playback already is.
			seekTarget = progressPercent;
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		synchronized (this) {
			isTracking = false;
			isSeekJumping = true;
			// Direction is decided against current progress. For example, with progress 40,
			// releasing at 70 is forward and the jump ends once progress reaches 70. Releasing at
			// 10 records 40 and ends once progress is 40 or less.
			isSeekForward = seekTarget > progressPercent;
			if (!isSeekForward) {
				seekBackPosition = progressPercent;
			}
			if (playerService != null) {
				// Converts the bar position to the service's time scale: duration 240000 with
				// target 25 and max 100 seeks to 240000 * 25 / 100 = 60000. The multiplication
				// happens before the division, in int.
				playerService.seek(getDuration() * seekTarget / seekBar.getMax());
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//---- for MusicPlayerService
	///////////////////////////////////////////////////////////////////////////
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		synchronized (this) {
			// The cast requires the binder to be MusicPlayerService's local binder, so this only
			// works in the same process.
			playerService = ((MusicPlayerService.LocalBinder) service).getService();
			// Pushes the current service state, or neutral defaults, through the hooks so
			// subclasses can draw it right after binding.
			if (playerService == null) {
				onPlayItemChanged(null, 0);
				onPlayStatusChanged(false);
				onShuffleModeChanged(false);
				onRepeatModeChanged(RepeatMode.REP_MODE_NONE);
			} else {
				onPlayItemChanged(playerService.getCurrentPlayItem(), 0);
				onPlayStatusChanged(playerService.isPlay());
				onShuffleModeChanged(playerService.getShuffleMode());
				onRepeatModeChanged(playerService.getRepeatMode());
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		synchronized (this) {
			playerService = null;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//---- for SeekBar
	///////////////////////////////////////////////////////////////////////////
	protected void initViews(int seekBarResId, int timeTextViewResId) {
		initSeekBar(seekBarResId);

		synchronized (this) {
			timeText = (FastTextView) findViewById(timeTextViewResId);
		}
	}

	protected void initSeekBar(int seekBarResId) {
		seekBar = (SeekBar) findViewById(seekBarResId);
		if (seekBar != null) {
			seekBar.setOnSeekBarChangeListener(this);
			// With max 100, bar progress and progressPercent share the same percentage scale.
			seekBar.setMax(100);
			seekBar.setProgress(0);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//---- #Player
	///////////////////////////////////////////////////////////////////////////
	private void initPlayerService() {
		Intent service = MusicPlayerService.createServiceIntent(getApplicationContext());
		receiver = new PlayerServiceReceiver();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_PLAYITEM");
		iFilter.addAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_PLAY_COMPLETE");
		iFilter.addAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_REPEAT_MODE");
		iFilter.addAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_SHUFFLE_MODE");
		iFilter.addAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_ERROR");
		iFilter.addAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_PLAYSTATUS");
		// These action strings must match the ones the service broadcasts and the ones
		// PlayerServiceReceiver compares against.
		registerReceiver(receiver, iFilter);

		// Started as well as bound, so the service outlives this activity's unbind in onDestroy.
		getApplicationContext().startService(service);
		// Binds through the application context; onDestroy unbinds through the same context, as
		// the binding requires.
		boolean isBind = getApplicationContext().bindService(service, this, Context.BIND_AUTO_CREATE);
		if (!isBind) {
			Log.e(getClass().getSimpleName(), "bind error");
		}
	}

	/**
	 * Returns 0 while no service is bound.
	 */
	protected int getDuration() {
		int maxTime = 0;

		synchronized (this) {
			if (playerService != null) {
				maxTime = playerService.getDuration();
			}
		}
		return maxTime;
	}

	///////////////////////////////////////////////////////////////////////////
	//---- 再生可否
	///////////////////////////////////////////////////////////////////////////
	protected boolean togglePlayPause() {
		boolean isPlaying = false;
		synchronized (this) {
			if (playerService != null) {
				isPlaying = playerService.isPlay();
				if (isPlaying) {
					playerService.pause();
					isPlaying = false;
				} else {
					playerService.play();
					isPlaying = true;
				}
			}
		}
		return isPlaying;
	}

	protected void playNext() {
		synchronized (this) {
			if (playerService != null) {
				playerService.next();
			}
		}
	}

	protected void playPrevious() {
		synchronized (this) {
			if (playerService != null) {
				playerService.previous();
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//---- 繰り返し再生
	///////////////////////////////////////////////////////////////////////////
	protected RepeatMode cycleRepeatMode() {
		RepeatMode newMode = RepeatMode.REP_MODE_NONE;
		synchronized (this) {
			if (playerService != null) {
				RepeatMode repeatMode = playerService.getRepeatMode();
				if (repeatMode == RepeatMode.REP_MODE_NONE) {
					newMode = RepeatMode.REP_MODE_1;
					playerService.setRepeatMode(newMode, true);
				} else if (repeatMode == RepeatMode.REP_MODE_1) {
					newMode = RepeatMode.REP_MODE_ALL;
					playerService.setRepeatMode(newMode, true);
				} else if (repeatMode == RepeatMode.REP_MODE_ALL) {
					newMode = RepeatMode.REP_MODE_NONE;
					playerService.setRepeatMode(newMode, true);
				}
			}
		}
		return newMode;
	}

	/**
	 * Returns the mode as read back from the service after setting it, or NONE when unbound.
	 */
	protected RepeatMode applyRepeatMode(RepeatMode mode, boolean save) {
		RepeatMode newMode = RepeatMode.REP_MODE_NONE;
		synchronized (this) {
			if (playerService != null) {
				playerService.setRepeatMode(mode, save);
				newMode = getRepeatMode();
			}
		}
		return newMode;
	}

	/**
	 * Empty hook for subclasses; called on bind and on repeat-mode broadcasts.
	 */
	protected void onRepeatModeChanged(RepeatMode mode) {
	}

	protected RepeatMode getRepeatMode() {
		synchronized (this) {
			return playerService == null ? RepeatMode.REP_MODE_NONE : playerService.getRepeatMode();
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//---- シャッフル
	///////////////////////////////////////////////////////////////////////////
	protected void onShuffleModeChanged(boolean isShuffleMode) {
	}

	/**
	 * Flips the service's shuffle mode and saves it. Returns the new value, or false when unbound.
	 */
	protected boolean toggleShuffle() {
		boolean isShuffle = false;
		synchronized (this) {
			if (playerService != null) {
				isShuffle = playerService.getShuffleMode();
				isShuffle = !isShuffle;
				playerService.setShuffleMode(isShuffle, true);
			}
		}
		return isShuffle;
	}

	///////////////////////////////////////////////////////////////////////////
	//---- SeekBar用定期処理
	///////////////////////////////////////////////////////////////////////////
	private void startTimeSchedule() {
		// Created on the thread calling onResume, so the posted runnables run on the UI thread.
		final Handler handler = new Handler();
	    Thread thread = new Thread(new Runnable() {
	        @Override
	        public void run() {
	            while (true) {
	                try {
	                    Thread.sleep(300);
	                } catch (InterruptedException e) {
	                    // An interrupt only shortens the wait; the loop carries on.
	                    Log.d(getClass().getSimpleName(), e.toString());
	                }

	                int newProgress = calculatePercent();
	                // Posts only when the percentage moves or a refresh was requested, which
	                // avoids a UI post every 300 ms.
	                if (getProgress() != newProgress || needsRefresh) {
	                	needsRefresh = false;
	                	progressPercent = newProgress;
		                handler.post(new Runnable() {
		                	@Override
		                	public void run() {
		                		synchronized (this) {
			                		// 追従シークバー制御
			                		if (!isTracking) {
			                			// After a release the bar is not redrawn until progress
			                			// passes the target (forward) or falls back to the
			                			// recorded position (backward); this clears the jump flag
			                			// and waits for the next change to draw.
			                			if (isSeekJumping) {
			                				if (isSeekForward && progressPercent >= seekTarget) {
			                					Log.d("BasePlayerActivity", "SeekJumpFin(fwd)");
			                					isSeekJumping = false;
			                				} else if (!isSeekForward && progressPercent <= seekBackPosition) {
			                					Log.d("BasePlayerActivity", "SeekJumpFin(bwd)");
			                					isSeekJumping = false;
			                    			}
			                			} else {
	    			                		if (seekBar != null) {
	    			                			seekBar.setProgress(progressPercent);
	    			                		}
			                			}
			                		}
		                		}
		                	}
		                });
	                }

	                synchronized (this) {
	                	if (timeText != null && hasTimeChanged()) {
		                	// Time text is updated from this worker thread, once per change of
		                	// whole second.
		                	timeText.setText(getCurrentTimeText());
	                	}
	                	// The stop flag is checked only after a full cycle, so one more update can
	                	// happen after onPause.
	                	if (threadStop) {
	                		threadStop = false;
	                		Log.d(getClass().getSimpleName(), "Finish timeschedule thread.");
	                		break;
	                	}
	                }
	            }
	        }
	    });
	    thread.start();
	}

	private String getCurrentTimeText() {
		String timeStr;
		synchronized (this) {
			if (playerService == null) {
				// Shown before binding, the same text onPlayItemChanged resets to.
				timeStr = "00:00";
			} else {
				// The service value divided by 1000 is shown as minutes and seconds, with minutes
				// wrapping at 100. For example, 125400 gives 125, shown as "02:05".
				int currentTime = playerService.getCurrentTime() / 1000;
				timeStr = String.format("%02d:%02d", currentTime / 60 % 100, currentTime % 60);
			}
		}
		return timeStr;
	}

	private boolean hasTimeChanged() {
		boolean hasChanged = false;
		synchronized (this) {
			if (playerService != null) {
				int currentTime = playerService.getCurrentTime() / 1000;
				if (displayedSecond != currentTime) {
					displayedSecond = currentTime;
					hasChanged = true;
				}
			}
		}
		return hasChanged;
	}

	private int getProgress() {
		synchronized (this) {
			return progressPercent;
		}
	}

	/**
	 * Returns 0 until a play item path is known, while unbound, or when duration is 0. For
	 * example, current 30000 of duration 120000 gives 30000 * 100 / 120000 = 25. The long duration
	 * makes the division run in long.
	 */
	private int calculatePercent() {
		int percent = 0;
		synchronized (this) {
			if (playItemPath != null && playerService != null) {
				long duration = playerService.getDuration();
				if (duration != 0) {
					percent = (int) (playerService.getCurrentTime() * 100 / duration);
				}
			}
		}
		return percent;
	}

	///////////////////////////////////////////////////////////////////////////
	//---- Override for PlayerServiceReceiver data.
	///////////////////////////////////////////////////////////////////////////
	protected void onPlayItemChanged(String playItemPath, int ph) {
		synchronized (this) {
			if (playItemPath != null && playItemPath.length() != 0) {
				this.playItemPath = playItemPath;
			}
			progressPercent = 0;
			if (seekBar != null) {
				seekBar.setProgress(progressPercent);
			}
			displayedSecond = 0;
			if (timeText != null) {
				timeText.setText("00:00");
			}
			isTracking = false;
			isSeekJumping = false;
		}
	}

	protected void onPlayStatusChanged(boolean isPlay) {
		synchronized (this) {
			// On pause or stop, any seek in progress is dropped and the next poll is forced to
			// redraw the bar.
			if (!isPlay) {
				isTracking = false;
				isSeekJumping = false;
				needsRefresh = true;
			}
		}
	}

	/**
	 * Empty hook; errorStatus is -1 when the broadcast carries no error extra.
	 */
	protected void onPlayError(int errorStatus) {
	}

	/**
	 * Clears seek state and forces a redraw so the bar shows the finished position.
	 */
	protected void onPlayComplete() {
		synchronized (this) {
			isTracking = false;
			isSeekJumping = false;
			needsRefresh = true;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back, menu and search key presses are swallowed, so the only ways out are the unlock and
		// player buttons; key-up events still pass through.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				 case KeyEvent.KEYCODE_BACK:
				 case KeyEvent.KEYCODE_MENU:
				 case KeyEvent.KEYCODE_SEARCH:
			     return true;
			}
		}
	    return super.dispatchKeyEvent(event);
	}

	///////////////////////////////////////////////////////////////////////////
	//---- Inner class
	///////////////////////////////////////////////////////////////////////////
	private class PlayerServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			DebugLog.logDebug(getClass().getSimpleName(), "PlayerServiceReceiver onReceive intent:" + intent);
			String action = intent.getAction();
			// Each action maps to one hook; the extra keys must match what the service puts in the
			// broadcast, and the defaults apply when an extra is absent.
			if ("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_PLAYITEM".equals(action)) {
				String path = intent.getStringExtra("jp.co.renbezo.jml.service.MusicPlayerManager.KEY_PLAY_ITEM_PATH");
				onPlayItemChanged(path, 0);
			} else if ("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_PLAYSTATUS".equals(action)) {
				boolean isPlay = intent.getBooleanExtra("jp.co.renbezo.jml.service.MusicPlayerManager.KEY_PLAY_STATUS", false);
				onPlayStatusChanged(isPlay);
			} else if ("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_ERROR".equals(action)) {
				int errorStatus = intent.getIntExtra("jp.co.renbezo.jml.service.MusicPlayerManager.KEY_ERROR_STATUS", -1);
				onPlayError(errorStatus);
			} else if ("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_PLAY_COMPLETE".equals(action)) {
				onPlayComplete();
			} else if ("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_REPEAT_MODE".equals(action)) {
				onRepeatModeChanged((RepeatMode) intent.getSerializableExtra("jp.co.renbezo.jml.service.MusicPlayerManager.KEY_REPEAT_MODE"));
			} else if ("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_SHUFFLE_MODE".equals(action)) {
				onShuffleModeChanged(intent.getBooleanExtra("jp.co.renbezo.jml.service.MusicPlayerManager.KEY_SHUFFLE_MODE", false));
			}
		}
	}
}
