/*
 * Drives a media player through the JmlPlayerInterface handed in by setPlayer. It binds the same
 * set of controls in up to two bars, the inline one returned as the fragment view and a fullscreen
 * overlay. Each kind of control goes into a parallel list, so every state change fans out to every
 * bound copy. While resumed, a background thread wakes every 300 ms, computes percent progress and
 * posts seek bar updates to the main thread; the seeking and seekJumpPending flags hold the bar
 * still during and after a user drag. The parent fragment hears about changes through
 * PlayerPanelCallback and VocalOffCallback when it implements them. Vocal Off views exist only if
 * onAttach found the feature available, so onAttach must run before onCreateView.
 */
package jp.co.renbezo.jml.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.banner.IndexProvider;
import jp.co.renbezo.jml.banner.StateListener;
import jp.co.renbezo.jml.data.ActionLogRequest;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.dialog.VocalOffNoticeDialog;
import jp.co.renbezo.jml.media.JmlPlayerInterface;
import jp.co.renbezo.jml.media.MusicPlayerManager.RepeatMode;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.JmlUtil;
import jp.co.renbezo.jml.view.FastTextView;

/**
 * Playback controls.
 */
public class PlayerControlFragment extends Fragment implements
		OnClickListener, OnLongClickListener, OnTouchListener, OnSeekBarChangeListener, IndexProvider {

	/**
	 * Name of the last non-empty play item seen by onPlayItemChanged; while null, computeProgress
	 * and computeHeadProgress return 0.
	 */
	private String currentPlayItem;
	/**
	 * Last playback percent (0-100) stored by the timer thread; it is also the baseline a drag is
	 * compared against to find the seek direction.
	 */
	private int progress = 0;
	/**
	 * Seek bar percent the user dragged to; on release it is converted to milliseconds for
	 * player.seek.
	 */
	private int seekTarget = 0;
	/**
	 * Whole second last written to the elapsed-time views, so the text is only rewritten when the
	 * second changes.
	 */
	private int displaySeconds = 0;
	/**
	 * Forces the timer thread to post a bar update on its next tick even when the percent is
	 * unchanged; set after track changes, pause, stop and rewind.
	 */
	private boolean needsSync;
	/**
	 * True while a finger is on the seek bar; the posted bar update and the head buttons do
	 * nothing in that state.
	 */
	private boolean seeking;
	/**
	 * Set on drag release; while true the bar is not moved by playback until playback reaches the
	 * dragged position.
	 */
	private boolean seekJumpPending;
	/**
	 * Direction of the last drag: true when the target percent was above the progress at release.
	 */
	private boolean seekForward;
	/**
	 * Progress at release of a backward drag; the pending jump ends once playback progress is at
	 * or below it.
	 */
	private int seekBackPosition;
	/**
	 * Stop request for the timer thread, set by onPause or setActive(false); the thread clears it
	 * as it exits.
	 */
	private boolean timeThreadStop = false;
	/**
	 * Each control list gets at most one view per bound bar, and bindControls runs once for the
	 * inline bar and once for the fullscreen bar.
	 */
	private List<SeekBar> seekBars        = new ArrayList<SeekBar>();
	private List<FastTextView> textTimeViews  = new ArrayList<FastTextView>();
	private List<FastTextView> totalTimeViews = new ArrayList<FastTextView>();
	private List<ImageButton> playButtons = new ArrayList<ImageButton>();
	private List<ImageButton> shuffleButtons = new ArrayList<ImageButton>();
	private List<ImageButton> repeatButtons = new ArrayList<ImageButton>();
	private List<ImageButton> repeatShuffleButtons = new ArrayList<ImageButton>();
	private List<View>        ffViews     = new ArrayList<View>();
	private List<View>        frViews     = new ArrayList<View>();
	private List<ImageButton> vocalOffButtons = new ArrayList<ImageButton>();
	private List<ImageButton> vocalOffControlButtons = new ArrayList<ImageButton>();
	private List<View>        vocalOffPanels = new ArrayList<View>();
	private List<TextView>    volumeOffsetTexts = new ArrayList<TextView>();
	private List<RadioGroup>  vocalOffLevelGroups = new ArrayList<RadioGroup>();
	private List<View>        level0Views = new ArrayList<View>();
	private List<View>        level1Views = new ArrayList<View>();
	private List<View>        level2Views = new ArrayList<View>();
	private List<View>        level3Views = new ArrayList<View>();
	private List<View>        volumeMinusViews = new ArrayList<View>();
	private List<View>        volumePlusViews = new ArrayList<View>();
	private List<ImageButton> setHeadButtons = new ArrayList<ImageButton>();
	private List<ImageButton> seekHeadButtons = new ArrayList<ImageButton>();
	private List<SeekBar>     headSeekBars = new ArrayList<SeekBar>();
	private JmlPlayerInterface player;
	private boolean vocalOffAvailable = false;
	/**
	 * Stored head marker in milliseconds, set by the set-head button and used by the seek-head
	 * button; reset to 0 when the play item changes.
	 */
	private int headPosition = 0;

	/**
	 * Control bar inside the fullscreen overlay, hidden until the parent enables it through its
	 * StateListener.
	 */
	private View fullscreenPanel;

	@Override
	public void onAttach(Activity activity){
		// Vocal Off needs SDK 14 or later and the stored preference value 0; this flag picks which
		// ViewStubs onCreateView inflates, so it must be set before that runs.
		super.onAttach(activity);

		// Vocal Off기능
		vocalOffAvailable = 14 <= AndroidUtil.getSdkVersion() && (AppPreferences.getVocalOffValid(JmlApplication.getAppContext()) == 0 ? true : false);
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(
			R.layout.lyrics_player_control_panel,          // Layout ID

			container,  // Parent
			false);     // Immediately attach?

		// Inflate ViewStub
		View buttons;
		// With Vocal Off, the toolbar variant with the extra buttons is inflated, plus a settings
		// panel that starts hidden and is bound separately.
		if (vocalOffAvailable) {
			ViewStub stub1 = (ViewStub)rootView.findViewById(R.id.stub_toolBar_play_minus_one);
			buttons = stub1.inflate();
			ViewStub stub2 = (ViewStub)rootView.findViewById(R.id.stub_vocaloffsetting);
			View panel = stub2.inflate();
			vocalOffPanels.add(panel);  // Add panels
			panel.setVisibility(View.GONE);
			bindVocalOffPanel(panel);

		} else {
			ViewStub stub = (ViewStub)rootView.findViewById(R.id.stub_toolBar_play_normal);
			buttons = stub.inflate();
		}
		// Control lookups search only inside the inflated toolbar view.
		bindControls(buttons);

		// Fullscreen
		View fullscreenRoot = inflater.inflate(R.layout.lyrics_player_control_panel_fullscreen,container,false);
		if (vocalOffAvailable) {
			ViewStub stub = (ViewStub) fullscreenRoot.findViewById(R.id.stub_toolBar_play_minus_one);
			fullscreenPanel = stub.inflate();
			stub = (ViewStub) fullscreenRoot.findViewById(R.id.stub_vocaloffsetting);
			View panel = stub.inflate();
			vocalOffPanels.add(panel);
			panel.setVisibility(View.GONE);
			bindVocalOffPanel(panel);
		} else {
			ViewStub stub = (ViewStub) fullscreenRoot.findViewById(R.id.stub_toolBar_play_normal);
			fullscreenPanel = stub.inflate();
		}
		// Starts hidden; only the parent's enabled-state callback shows it.
		fullscreenPanel.setVisibility(View.GONE);

		// Only a LyricsPlayerFragment parent receives the overlay, pinned to the bottom, and a
		// listener that slides the fullscreen bar in or out; with any other parent the overlay
		// stays detached, though its controls are still bound.
		Fragment target = getParentFragment();
		if( target instanceof LyricsPlayerFragment){

			LyricsPlayerFragment fragment = (LyricsPlayerFragment)target;
			fragment.addOverlayView(fullscreenRoot, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM));

			fragment.addStateListener(new StateListener() {
				@Override
				public void onEnabledChanged(boolean bEnable) {
					// Animates only when visibility actually changes; either way the Vocal Off
					// settings panels are closed.
					if(fullscreenPanel.getVisibility() == View.VISIBLE && bEnable == false) {
						Animation animation = AnimationUtils.loadAnimation(JmlApplication.getAppContext(), R.anim.exit_bottom);
						fullscreenPanel.setAnimation(animation);
						fullscreenPanel.setVisibility(View.GONE);
					}else if(fullscreenPanel.getVisibility() != View.VISIBLE && bEnable == true) {
						Animation animation = AnimationUtils.loadAnimation(JmlApplication.getAppContext(), R.anim.enter_bottom);
						fullscreenPanel.setAnimation(animation);
						fullscreenPanel.setVisibility(View.VISIBLE);
					}
					updateVocalOffPanels(false);
				}

				@Override
				public void onVisibilityChanged(boolean bVisible) {

				}
			});
		}
		// Binding the fullscreen bar adds the second entry to each control list.
		bindControls(fullscreenPanel);

		// Restore VocalOff state.
		updateVocalOffUi(isVocalOffMode());
		setVocalOffLevelRadio(getVocalOffLevel());
		setVolumeOffsetText(getVolumeOffset());

		return rootView;
	}

	/**
	 * Obtain references to UI elements and register listeners.
	 * 
	 * @param rootView Parent
	 */
	private void bindControls(View rootView) {

		// Seekbar
		SeekBar seekBar = (SeekBar)rootView.findViewById(R.id.seekBar_main);
		// Each lookup is null-checked because the normal and Vocal Off toolbars carry different
		// sets of controls.
		if (seekBar != null) {
			seekBars.add(seekBar);
			seekBar.setOnSeekBarChangeListener(this);
			// Max 100 matches the percent scale of computeProgress; onStopTrackingTouch divides by
			// getMax to turn a percent into milliseconds.
			seekBar.setMax(100);
			seekBar.setProgress(0);
		}

		// Time display during playback
		FastTextView timeText = (FastTextView)rootView.findViewById(R.id.textView_time);
		if (timeText != null) {
			textTimeViews.add(timeText);
		}

		// Total time display
		FastTextView totalTimeText = (FastTextView)rootView.findViewById(R.id.textView_totaltime);
		if (totalTimeText != null) {
			totalTimeViews.add(totalTimeText);
		}

		// Play/pause button
		ImageButton button = (ImageButton)rootView.findViewById(R.id.imageButton_play);
		if (button != null) {
			playButtons.add(button);
			button.setOnClickListener(this);
		}

		// Shuffle playback button
		button = (ImageButton)rootView.findViewById(R.id.imageButton_shuffle);
		if (button != null) {
			shuffleButtons.add(button);
			button.setOnClickListener(this);
		}

		// Repeat button
		button = (ImageButton) rootView.findViewById(R.id.imageButton_repeat);
		if (button != null) {
			repeatButtons.add(button);
			button.setOnClickListener(this);
		}

		// Repeat/shuffle button
		button = (ImageButton) rootView.findViewById(R.id.imageButton_repeat_shuffle);
		if (button != null) {
			repeatShuffleButtons.add(button);
			button.setOnClickListener(this);
		}

		// Vocal Off toggle button
		button = (ImageButton) rootView.findViewById(R.id.imageButton_vocal_off);
		if (button != null) {
			vocalOffButtons.add(button);
			button.setOnClickListener(this);
		}

		// Vocal Off panel toggle button
		button = (ImageButton) rootView.findViewById(R.id.imageButton_vocaloff_control);
		if (button != null) {
			vocalOffControlButtons.add(button);
			button.setOnClickListener(this);
		}

		// Fast-forward button
		View pushButton = rootView.findViewById(R.id.imageButton_ff);
		// Fast-forward and rewind take click, long-click and touch listeners: a tap skips tracks,
		// a hold scans, and the touch release ends the scan.
		if (pushButton != null) {
			ffViews.add(pushButton);
			pushButton.setOnClickListener(this);
			pushButton.setOnLongClickListener(this);
			pushButton.setOnTouchListener(this);
		}

		// Rewind button
		pushButton = rootView.findViewById(R.id.imageButton_fr);
		if (pushButton != null) {
			frViews.add(pushButton);
			pushButton.setOnClickListener(this);
			pushButton.setOnLongClickListener(this);
			pushButton.setOnTouchListener(this);
		}

		// Set seek head button
		button = (ImageButton) rootView.findViewById(R.id.imageButton_sethead);
		if (button != null) {
			setHeadButtons.add(button);
			button.setOnClickListener(this);
		}

		// Seek head button
		button = (ImageButton) rootView.findViewById(R.id.imageButton_seekhead);
		if (button != null) {
			seekHeadButtons.add(button);
			button.setOnClickListener(this);
		}

		SeekBar head = (SeekBar)rootView.findViewById(R.id.seekBar_headpos);
		if (head != null) {
			headSeekBars.add(head);
			// The head bar is display-only: it cannot be dragged and only shows where the stored
			// head marker sits, as a percent.
			head.setEnabled(false);
			head.setProgress(computeHeadProgress());
		}
	}

	/**
	 * Bind Vocal Off setting panel.
	 *
	 * @param panel Setting panel
	 */
	private void bindVocalOffPanel(View panel) {

		// Level selection radio buttons
		RadioGroup radio = (RadioGroup) panel.findViewById(R.id.radioGroup_vocaloff_level);
		// Level radios and volume views exist only in the Vocal Off panel, and each panel adds one
		// entry to these lists.
		if (radio != null) {
			vocalOffLevelGroups.add(radio);
		}

		// Volume offset
		TextView offset = (TextView) panel.findViewById(R.id.textView_volume_offset);
		if (offset != null) {
			volumeOffsetTexts.add(offset);
		}

		// Level 0 control
		View level = panel.findViewById(R.id.radio_vocaloff_level0);
		if (level != null) {
			level0Views.add(level);
			level.setOnClickListener(this);
		}

		// Level 1 control
		level = panel.findViewById(R.id.radio_vocaloff_level1);
		if (level != null) {
			level1Views.add(level);
			level.setOnClickListener(this);
		}

		// Level 2 control
		level = panel.findViewById(R.id.radio_vocaloff_level2);
		if (level != null) {
			level2Views.add(level);
			level.setOnClickListener(this);
		}

		// Level 3 control
		level = panel.findViewById(R.id.radio_vocaloff_level3);
		if (level != null) {
			level3Views.add(level);
			level.setOnClickListener(this);
		}

		// Volume -
		level = panel.findViewById(R.id.button_volume_minus);
		if (level != null) {
			volumeMinusViews.add(level);
			level.setOnClickListener(this);
		}

		// Volume +
		level = panel.findViewById(R.id.button_volume_plus);
		if (level != null) {
			volumePlusViews.add(level);
			level.setOnClickListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-reads the player so the controls match it; onPlayItemChanged also resets bar and
		// elapsed time to 0 until the timer thread next posts.
		synchronized (this) {
			JmlPlayerInterface player = getPlayer();
			if (player != null) {
				// Restore controls
				onPlayItemChanged(player.getCurrentPlayItem(), 0);
				onPlayStateChanged(player.isPlay());
				updateShuffleState(getShuffleMode());
				onRepeatModeChanged(getRepeatMode());
			}
		}

		// Restore Vocal Off control panel.
		syncVocalOffRadio();

		// Start playback timer.
		startTimeThread();
	}

	@Override
	public void onPause() {
		super.onPause();
		synchronized (this) {
			// The thread notices this after its current sleep, so it can run up to about one more
			// 300 ms tick.
			timeThreadStop = true;
		}

		// The notice dialog is looked up by the same tag it is shown with in onClick;
		// dismissAllowingStateLoss does not throw if state has already been saved.
		Fragment dialog = getChildFragmentManager().findFragmentByTag("DIALOG_TAG_MINUSONE_NOTICE");
		if (dialog instanceof VocalOffNoticeDialog) {
			((VocalOffNoticeDialog)dialog).dismissAllowingStateLoss();
		}
	}

	@Override
	public void onDestroyView() {
		// Listeners are removed and lists cleared so the views of this layout no longer call back
		// into the fragment, and so the next onCreateView does not add duplicate entries to these
		// lists.
		super.onDestroyView();

		// Detach and destroy the panel.
		View rootView = getView();
		if (rootView instanceof ViewGroup) {
			((ViewGroup)rootView).removeView(fullscreenPanel);
		}

		for (SeekBar seekBar : seekBars) {
			seekBar.setOnSeekBarChangeListener(null);
		}
		seekBars.clear();

		for (ImageButton button : playButtons) {
			button.setOnClickListener(null);
		}
		playButtons.clear();

		for (ImageButton button : shuffleButtons) {
			button.setOnClickListener(null);
		}
		shuffleButtons.clear();

		for (ImageButton button : repeatButtons) {
			button.setOnClickListener(null);
		}
		repeatButtons.clear();

		for (ImageButton button : repeatShuffleButtons) {
			button.setOnClickListener(null);
		}
		repeatShuffleButtons.clear();

		for (View view : ffViews) {
			view.setOnClickListener(null);
			view.setOnLongClickListener(null);
			view.setOnTouchListener(null);
		}
		ffViews.clear();

		for (View view : frViews) {
			view.setOnClickListener(null);
			view.setOnLongClickListener(null);
			view.setOnTouchListener(null);
		}
		frViews.clear();

		for (ImageButton button : vocalOffButtons) {
			button.setOnClickListener(null);
		}
		vocalOffButtons.clear();

		for (ImageButton button : vocalOffControlButtons) {
			button.setOnClickListener(null);
		}
		vocalOffControlButtons.clear();

		for (View view : level0Views) {
			view.setOnClickListener(null);
		}
		level0Views.clear();

		for (View view : level1Views) {
			view.setOnClickListener(null);
		}
		level1Views.clear();

		for (View view : level2Views) {
			view.setOnClickListener(null);
		}
		level2Views.clear();

		for (View view : level3Views) {
			view.setOnClickListener(null);
		}
		level3Views.clear();

		for (View view : volumeMinusViews) {
			view.setOnClickListener(null);
		}
		volumeMinusViews.clear();

		for (View view : volumePlusViews) {
			view.setOnClickListener(null);
		}
		volumePlusViews.clear();

		for (ImageButton button : setHeadButtons) {
			button.setOnClickListener(null);
		}
		setHeadButtons.clear();

		for (ImageButton button : seekHeadButtons) {
			button.setOnClickListener(null);
		}
		seekHeadButtons.clear();

		headSeekBars.clear();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("aaaaa", 11);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
		// Only drags by the user move the target; setProgress calls from the timer thread report
		// isFromUser false and are ignored.
		if (isFromUser) {
			synchronized (this) {
				seekTarget = progress;
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// The target starts at the current progress, so a touch released without moving seeks to
		// where playback already is.
		synchronized (this) {
			seeking = true;
			seekJumpPending = false;
			seekTarget = progress;
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		synchronized (this) {
			seeking = false;
			seekJumpPending = true;
			// Example: progress 40, released at 70 gives a forward jump that ends once progress
			// reaches 70; released at 10, seekBackPosition becomes 40 and the jump ends once
			// progress is 40 or less.
			seekForward = seekTarget > progress;
			if (!seekForward) {
				seekBackPosition = progress;
			}
			JmlPlayerInterface player = getPlayer();
			if (player != null) {
				// Example: target 25 on a 200000 ms track with max 100 seeks to 25 * 200000 / 100
				// = 50000 ms; the product is int math, which holds for durations up to 21474836 ms
				// at target 100.
				player.seek(seekTarget * getDuration() / seekBar.getMax());
			}

			// Parent is told the drag direction through PlayerPanelCallback.onControlsShown.
			notifySeekState(seekForward);
		}
	}

	/**
	 * Return file name (playlist) of the current playback
	 * @return Playlist name, null if nothing specified
	 */
	public String getCurrentPlayItem() {

		// Returns null when no player is set, which makes the Vocal Off action logs below skip the
		// song lookup.
		synchronized (this) {
			String playItemName = null;

			// Is playback present?
			JmlPlayerInterface player = getPlayer();
			if (player != null) {

				// Get playing file.
				playItemName = player.getCurrentPlayItem();
			}

			return playItemName;
		}
	}

	/**
	 * Get the time of current music source
	 * 
	 * @return Time of music source (ms)
	 */
	protected int getDuration() {

		// Returns 0 without a player, so a drag then seeks nowhere and computeProgress returns 0.
		synchronized (this) {
			int duration = 0;

			// Is playback present?
			JmlPlayerInterface player = getPlayer();
			if (player != null) {

				// Get duration
				duration = player.getDuration();
			}

			return duration;
		}
	}

	/**
	 * Switch the playback/pause of playback.
	 * 
	 * @return Whether playback state is on after switching.
	 */
	protected boolean togglePlay() {

		// Returns false with no player, so the caller draws the paused icon.
		synchronized (this) {
			boolean currentPlay = false;

			// Is playback present?
			JmlPlayerInterface player = getPlayer();
			if (player != null) {

				// Determine playback status, and switch playback/pause
				if (player.isPlay()) {
					player.pause();

					currentPlay = false;
				} else {
					player.play();

					currentPlay = true;
				}
			}

			return currentPlay;
		}
	}

	/**
	 * Interrupt playback.
	 */
	public void pausePlayback() {
		// Does nothing when no player is set.
		JmlPlayerInterface player = getPlayer();
		if (player != null) {
			player.pause();
		}
	}

	/**
	 * 画面を離れる時に時間表示スレッドを止める（falseのみ）。
	 *
	 * @param active false: 停止
	 */
	public void setActive(boolean active) {
		// Passing true does nothing here; the thread is only started again from onResume.
		if (!active) {
			synchronized (this) {
				timeThreadStop = true;
			}
		}
	}

	/**
	 * Play next track/file.
	 */
	protected void playNext() {

		synchronized (this) {

			// Is playback present?
			JmlPlayerInterface player = getPlayer();
			if (player != null) {

				// Cue current track when it's repeatedly played.
				if (getRepeatMode() == RepeatMode.REP_MODE_1) {
					player.cue();
				} else {

					// Go to next track
					player.next();
				}

				// Reset playback bar
				seeking = false;
				seekJumpPending = false;
				needsSync = true;
			}
		}
	}

	/**
	 * Play previous track/file
	 */
	protected void playPrevious() {

		synchronized (this) {

			// Is playback present?
			JmlPlayerInterface player = getPlayer();
			if (player != null) {

				// Cue current track when it's repeatedly played.
				if (getRepeatMode() == RepeatMode.REP_MODE_1) {
					player.cue();
				} else {

					// Go to previous track
					player.previous();
				}

				// Reset playback bar
				seeking = false;
				seekJumpPending = false;
				needsSync = true;
			}
		}
	}

	/**
	 * Start fast forwarding.
	 */
	protected void fastForward() {

		synchronized (this) {

			JmlPlayerInterface player = getPlayer();
			// Called on a long press; the scan runs until the touch is released and onTouch calls
			// stopFastPlay.
			if (player != null) {
				player.startFastForward();
			}
		}
	}

	/**
	 * Start rewinding.
	 */
	protected void fastRewind() {

		synchronized (this) {

			// Start rewinding
			JmlPlayerInterface player = getPlayer();
			if (player != null) {
				player.startFastRewind();

				// Clears any pending jump so the bar follows the rewind right away.
				seeking = false;
				seekJumpPending = false;
				needsSync = true;
			}
		}
	}

	/**
	 * Cancel fast forward or rewind
	 */
	protected void stopFastPlay() {

		synchronized (this) {

			JmlPlayerInterface player = getPlayer();
			if (player != null) {
				player.stopFastPlay();
			}
		}
	}

	/**
	 * Update repeat and return the mode.
	 *
	 * @return Repeat mode after switching
	 */
	protected RepeatMode cycleRepeatMode() {

		RepeatMode mode = RepeatMode.REP_MODE_NONE;
		synchronized (this) {
			JmlPlayerInterface player = getPlayer();
			if (player != null) {

				// Cycle repeat mode
				RepeatMode currentMode = player.getRepeatMode();
				// Cycles NONE to REP_MODE_1 to REP_MODE_ALL to NONE; any other mode, such as
				// REP_MODE_PINNED, leaves mode at NONE and so resets to NONE.
				if (currentMode == RepeatMode.REP_MODE_NONE) {
					mode = RepeatMode.REP_MODE_1;
				} else if (currentMode == RepeatMode.REP_MODE_1) {
					mode = RepeatMode.REP_MODE_ALL;
				} else if (currentMode == RepeatMode.REP_MODE_ALL) {
					mode = RepeatMode.REP_MODE_NONE;
				}
				// Saved with updateFile true; the returned mode is read back from the player, not
				// the requested one.
				mode = setRepeatModeAndUpdate(mode, true);
			}

			return mode;
		}
	}

	/**
	 * Set the repeat mode and update UI.
	 * Returns the repeat mode settings.
	 *
	 * @param mode Repeat mode
	 * @param updateFile Whether update in flash.
	 * @return Repeat mode settings.
	 */
	protected RepeatMode setRepeatModeAndUpdate(RepeatMode mode, boolean updateFile) {

		// Returns NONE with no player; the icons are still redrawn below with that value.
		RepeatMode retRepeatMode = RepeatMode.REP_MODE_NONE;
		synchronized (this) {
			JmlPlayerInterface player = getPlayer();
			if (player != null) {

				// Set repeat mode
				player.setRepeatMode(mode, updateFile);
				retRepeatMode = getRepeatMode();

			}
		}
		// Icons are updated outside the lock, after the player has taken the new mode.
		onRepeatModeChanged(retRepeatMode);

		return retRepeatMode;
	}

	/**
	 * Obtain repeat mode of current.
	 *
	 * @return Repeat mode
	 */
	protected RepeatMode getRepeatMode() {

		synchronized (this) {

			// Any playback service?
			JmlPlayerInterface player = getPlayer();
			// Without a player the icons fall back to NONE.
			if (player == null) {

				// Return default.
				return RepeatMode.REP_MODE_NONE;
			}

			// Now returning actual settings of
			// MusicPlayerManager
			return player.getRepeatMode();
		}
	}

	/**
	 * Acquire random playback mode.
	 *
	 * @return true: Shuffle playback
	 */
	protected boolean getShuffleMode() {

		synchronized (this) {

			JmlPlayerInterface player = getPlayer();
			if (player == null) {
				return false;
			}

			return player.getShuffleMode();
		}
	}

	/**
	 * Switch the shuffle mode.
	 *
	 * @return Switched shuffle mode setting:
	 */
	protected boolean toggleShuffle() {
		boolean shuffle = false;

		synchronized (this) {
			JmlPlayerInterface player = getPlayer();
			if (player != null) {

				// The new value is the inverse of the player's current one and is saved with
				// updateFile true; false is returned with no player.
				shuffle = !player.getShuffleMode();
				player.setShuffleMode(shuffle, true);
			}
		}

		return shuffle;
	}

	/**
	 * Start timer thread. Run every about 0.3 secs.
	 */
	private void startTimeThread() {

		// The Handler binds to the thread that calls this, the main thread from onResume, so the
		// posted runnables can touch the seek bars.
		final Handler handler = new Handler();
		new Thread(new Runnable() {

			@Override
			public void run() {

				// Each pass sleeps 300 ms, posts a bar update if needed, refreshes the elapsed
				// time, then checks for a stop request.
				for (;;) {

					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						Log.d("PlayerControlFragment", e.toString());
					}

					// Calculate differences.
					int newProgress = computeProgress();
					// Posts only when the percent has changed or a sync was requested, so an idle
					// or paused player posts nothing.
					if (getProgressSnapshot() != newProgress || needsSync) {
						needsSync = false;
						progress = newProgress;
						handler.post(new Runnable() {

							@Override
							public void run() {

								synchronized (this) {

									// While dragging nothing moves; after release the bar stays
									// where the user left it until playback passes the target
									// (forward) or falls to seekBackPosition (backward), after
									// which later changes move the bar again.
									if (!seeking) {
										if (seekJumpPending) {
											if (seekForward && progress >= seekTarget) {

												Log.d("BasePlayerActivity", "SeekJumpFin(fwd)");
												seekJumpPending = false;
											} else if (!seekForward && progress <= seekBackPosition) {

												Log.d("BasePlayerActivity", "SeekJumpFin(bwd)");
												seekJumpPending = false;
											}
										} else {
											for (SeekBar seekBar : seekBars) {
												seekBar.setProgress(progress);
											}
										}
									}
								}
							}
						});
					}

					// Get elapsed time.
					updateTimeDisplay(false);

					// Stop thread if requested.
					synchronized (this) {
						// The flag is cleared before leaving so a thread started later does not
						// stop on the same request.
						if (timeThreadStop) {
							timeThreadStop    = false;
							Log.d("PlayerControlFragment", "Finish timeschedule thread.");
							break;
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Format the specified time in the minutes and seconds
	 *
	 * @param seconds Time in seconds
	 * @return Formatted string
	 */
	private String formatTime(int seconds) {

		// Minutes wrap at 100: 125 s gives "02:05" and 6005 s gives 100 minutes, shown as "00:05".
		return String.format(Locale.US, "%02d:%02d", (seconds / 60) % 100, seconds % 60);
	}

	/**
	 * Display elapsed time.
	 *
	 * @param forceUpdate Whether to force update the display
	 *
	 * @return Whether UI has been updated.
	 */
	private boolean updateTimeDisplay(boolean forceUpdate) {

		synchronized (this) {
			boolean result = false;

			// Get reproduction period, and update time display if needed.
			// (To reduce text updating).
			JmlPlayerInterface player = getPlayer();
			if (player != null) {
				// Milliseconds are cut to whole seconds, so 59999 ms still shows second 59.
				int playTime = player.getCurrentTime() / 1000;
				if (displaySeconds != playTime) {
					displaySeconds = playTime;

					String timeString = formatTime(displaySeconds);
					for (FastTextView timeText : textTimeViews) {
						timeText.setText(timeString);
					}

					result = true;
				}
			}

			return result;
		}
	}

	/*
	 * Return the current playback position.
	 */
	private int getProgressSnapshot() {
		synchronized (this) {
			return progress;
		}
	}

	/**
	 * Calculate the playback progress in percent.
	 *
	 * @return Progress (0-100)
	 */
	protected int computeProgress() {

		synchronized (this) {
			int newProgress = 0;  // Value of progress bar.
			if (currentPlayItem != null) {

				JmlPlayerInterface player = getPlayer();
				if (player != null) {

					// Get duration. Return early if it's not yet to be played.
					long totalTime = player.getDuration();
					if (totalTime != 0) {
						// The product is long because totalTime is long; example 30000 ms of
						// 120000 ms gives 100 * 30000 / 120000 = 25. A zero duration returns 0
						// instead of dividing.
						newProgress = (int)(100 * player.getCurrentTime() / totalTime);
					}
				}
			}

			return newProgress;
		}
	}

	/**
	 * Calculate the position of the head pointer in percent.
	 *
	 * @return Progress (0-100)
	 */
	protected int computeHeadProgress() {

		synchronized (this) {
			int newProgress = 0;  // Value of progress bar.
			if (currentPlayItem != null) {

				JmlPlayerInterface player = getPlayer();
				if (player != null) {

					// Get duration. Return early if it's not yet to be played.
					long totalTime = player.getDuration();
					if (totalTime != 0) {
						// Same scale as computeProgress, using the stored head marker; example:
						// head 60000 ms of 240000 ms gives 25.
						newProgress = (int)(100 * headPosition / totalTime);
					}
				}
			}

			return newProgress;
		}
	}

	/**
	 * Update UI after playback target changed.
	 *
	 * @param playItem Playback target
	 * @param control Control settings
	 */
	protected void onPlayItemChanged(String playItem, int control) {

		synchronized (this) {

			// A new item clears the head marker; a null or empty name also clears it but keeps the
			// previous currentPlayItem, so setPlayer(null) leaves the last name in place.
			if (currentPlayItem == null || !currentPlayItem.equals(playItem)) {

				for (SeekBar seekBar : headSeekBars) {
					seekBar.setProgress(0);
				}

				headPosition = 0;
				if (playItem != null && playItem.length() != 0) {
					currentPlayItem = playItem;
				}
			}

			// Reset playback bar.
			progress = 0;
			for (SeekBar seekBar : seekBars) {
				seekBar.setProgress(progress);
			}

			// Reset display time. Reset time display first.
			displaySeconds = 0;
			String timeString = formatTime(displaySeconds);
			for (FastTextView timeText : textTimeViews) {
				timeText.setText(timeString);
			}

			// Update total time
			timeString = player == null ? formatTime(0) : formatTime(this.player.getDuration() / 1000);
			for (FastTextView totalTimeText : totalTimeViews) {
				totalTimeText.setText(timeString);
			}

			seeking = false;
			seekJumpPending = false;
		}

		// Inform to target.
		Fragment target = getParentFragment();
		// The parent gets currentPlayItem, which can be the previous name when a null or empty
		// name was passed in.
		if (target instanceof PlayerPanelCallback) {
			((PlayerPanelCallback)target).onTrackChanged(currentPlayItem);
		}
	}

	/**
	 * Update UI after playback/pause
	 *
	 * @param isPlay State of playing
	 */
	protected void onPlayStateChanged(boolean isPlay) {

		// Inform to target.
		Fragment target = getParentFragment();
		if (target instanceof PlayerPanelCallback) {
			((PlayerPanelCallback)target).onPlayStateChanged(isPlay);
		}

		// Drawable level 1 shows playing, 0 paused, on every play button.
		updatePlayIcon(isPlay);
		// On pause any drag state is dropped and a sync is requested so the bar settles on the
		// paused position.
		if (!isPlay) {

			// Reset playback bar
			seeking = false;
			seekJumpPending = false;
			needsSync = true;
		}
	}

	/**
	 * Hook for Vocal Off volume changes; does nothing by default.
	 *
	 * @param volume Value
	 */
	protected void onVolumeOffsetChanged(int volume) {
	}

	/**
	 * Update UI after playback has stopped.
	 */
	protected void onPlaybackStopped() {

		// Inform to target.
		Fragment target = getParentFragment();
		// Parent is notified before the bar is reset.
		if (target instanceof PlayerPanelCallback) {
			((PlayerPanelCallback)target).onReset();
		}

		synchronized (this) {

			// Reset playback bar
			seeking = false;
			seekJumpPending = false;
			needsSync = true;

			// Reset progress bar.
			for (SeekBar seekBar : seekBars) {
				seekBar.setProgress(0);
			}
		}
	}

	/**
	 * (for implementation)
	 * Invoked when the user seeks forward or backward.
	 *
	 * @param isFastFwd True: forward
	 */
	protected void notifySeekState(boolean isFastFwd) {

		// Inform to target.
		Fragment target = getParentFragment();
		if (target instanceof PlayerPanelCallback) {
			((PlayerPanelCallback)target).onControlsShown(isFastFwd);
		}
	}

	/**
	 * (For implementation)
	 * Set playing one.
	 *
	 * @param player Player interface
	 */
	protected void setPlayer(JmlPlayerInterface player) {

		// Set player.
		this.player = player;
		// Without a player every control falls back to its default; the Vocal Off level radios and
		// offset text are left as they were.
		if (player == null) {

			// Reset
			onPlayItemChanged(null, 0);
			onPlayStateChanged(false);
			updateShuffleState(false);
			onRepeatModeChanged(RepeatMode.REP_MODE_NONE);
			updateVocalOffUi(false);
		} else {

			// Set all states.
			onPlayItemChanged(player.getCurrentPlayItem(), 0);
			onPlayStateChanged(player.isPlay());
			updateShuffleState(player.getShuffleMode());
			onRepeatModeChanged(player.getRepeatMode());
			updateVocalOffUi(player.getVocalOffMode());
			setVocalOffLevelRadio(player.getVocalOffLevel());
			setVolumeOffsetText(player.getVocalOffVolumeOffset());
		}
	}

	/**
	 * (For implementation)
	 * Obtain playing one.
	 *
	 * @return Player interface
	 */
	protected JmlPlayerInterface getPlayer() {
		return this.player;
	}

	@Override
	public final void onClick(View view) {

		// Button action
		switch (view.getId()) {
			// A tap skips tracks; holding the same button is handled by onLongClick, and its true
			// return keeps the tap from also firing.
			case R.id.imageButton_fr:
				playPrevious();
				break;

			case R.id.imageButton_play:
				updatePlayIcon(togglePlay());
				break;

			case R.id.imageButton_ff:
				playNext();
				break;

			case R.id.imageButton_shuffle:
				updateShuffleState(toggleShuffle());
				break;

			case R.id.imageButton_repeat:
				Fragment fragment = getParentFragment();
				// The parent may refuse the change; isChangeAllowed(true) is asked before anything
				// is touched.
				if (fragment instanceof LyricsPlayerFragment &&
					!((LyricsPlayerFragment)fragment).isChangeAllowed(true)) {
					break;
				}
				RepeatMode repeat = cycleRepeatMode();
				onRepeatModeChanged(repeat);
				break;

			case R.id.imageButton_repeat_shuffle:
				fragment = getParentFragment();
				if (fragment instanceof LyricsPlayerFragment &&
						!((LyricsPlayerFragment)fragment).isChangeAllowed(true)) {
					break;
				}

				JmlPlayerInterface player = getPlayer();
				if (player != null) {
					RepeatMode repeatMode = player.getRepeatMode();
					boolean shuffleMode = player.getShuffleMode();

					// The combined button walks five states: off, single repeat, repeat all,
					// shuffle without repeat, shuffle with repeat all, then back to off.
					// REP_MODE_PINNED and other modes change nothing and only redraw the icons.
					switch (repeatMode) {

						// Repeat=OFF to repeat=single (repeat=ALL when shuffled)
						case REP_MODE_NONE:
							if (shuffleMode) {
								player.setRepeatMode(RepeatMode.REP_MODE_ALL, true);
								player.setShuffleMode(true, true);
								shuffleMode = true;
							} else {
								player.setRepeatMode(RepeatMode.REP_MODE_1, true);
								player.setShuffleMode(false, true);
								shuffleMode = false;
							}
							break;

						// Repeat=single to repeat=ALL
						case REP_MODE_1:
							player.setRepeatMode(RepeatMode.REP_MODE_ALL, true);
							player.setShuffleMode(false, true);
							shuffleMode = false;
							break;

						// Repeat=ALL to repeat=OFF
						case REP_MODE_ALL:
							if (shuffleMode) {
								player.setRepeatMode(RepeatMode.REP_MODE_NONE,  true);
								player.setShuffleMode(false, true);
								shuffleMode = false;
							} else {
								player.setRepeatMode(RepeatMode.REP_MODE_NONE, true);
								player.setShuffleMode(true, true);
								shuffleMode = true;
							}
							break;

						default:
							break;
					}

					// Repeat mode is read back from the player, while shuffle comes from the local
					// variable set in each branch.
					updateRepeatIcons(player.getRepeatMode(), shuffleMode);
				}
				break;

			case R.id.imageButton_vocal_off:
				// The returned mode is what the player actually took; if it differs from the old
				// one the UI follows, and if nothing changed and the mode is still off, the format
				// is reported unsupported. This includes the case where Vocal Off is unavailable.
				boolean enabled = isVocalOffMode();
				boolean current = setVocalOffMode(!enabled);
				if (enabled != current) {
					updateVocalOffUi(current);

					// Show the Vocal Off notice dialog unless already checked.
					if (current &&
							!AppPreferences.getCheckVocalOffNotify(JmlApplication.getAppContext()) &&
							getChildFragmentManager().findFragmentByTag("DIALOG_TAG_MINUSONE_NOTICE") == null) {
						VocalOffNoticeDialog.newInstance().show(
							getChildFragmentManager(),
							"DIALOG_TAG_MINUSONE_NOTICE");
					}
				} else if (!current) {
					Toast.makeText(
						JmlApplication.getAppContext(),
						R.string.vocaloff_error_unsupported_format,
						Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.imageButton_vocaloff_control:
				// Panels open unless every panel is already visible, so a half-shown set is opened
				// fully.
				updateVocalOffPanels(!arePanelsShown());
				break;

			case R.id.radio_vocaloff_level0:
				setVocalOffLevel(0);
				break;

			case R.id.radio_vocaloff_level1:
				setVocalOffLevel(1);
				break;

			case R.id.radio_vocaloff_level2:
				setVocalOffLevel(2);
				break;

			case R.id.radio_vocaloff_level3:
				setVocalOffLevel(3);
				break;

			case R.id.button_volume_minus:
				// Steps the offset by one from the player's current value; no range is enforced
				// here.
				applyVolumeOffset(getVolumeOffset() - 1);
				break;

			case R.id.button_volume_plus:
				applyVolumeOffset(getVolumeOffset() + 1);
				break;

			case R.id.imageButton_sethead:
				// Ignored while dragging; the marker bars show the position as a percent, while
				// headPosition keeps the exact milliseconds for seek-head.
				if (!seeking) {

					// Update status
					int progress = computeProgress();
					for (SeekBar headSeekBar : headSeekBars) {
						headSeekBar.setProgress(progress);
					}

					if (this.player == null) {
						headPosition = 0;
					} else {
						headPosition = this.player.getCurrentTime();
					}
				}
				break;

			case R.id.imageButton_seekhead:
				// Direction is forward when the current time is before the stored head; the parent
				// is told even when no player exists (false, since 0 is not below a head of 0).
				if (!seeking) {

					// Get status.
					int currentTime = this.player == null ? 0 : this.player.getCurrentTime();
					if (this.player != null) {
						this.player.seek(headPosition);
					}

					notifySeekState(currentTime < headPosition);
				}
				break;

			default:
				break;
		}
	}

	@Override
	public final boolean onLongClick(View view) {

		// Action for holding on button
		boolean stopPlay = true;
		switch (view.getId()) {
			case R.id.imageButton_ff:
				fastForward();
				onFastForwardHeld(true);
				break;

			case R.id.imageButton_fr:
				fastRewind();
				onFastRewindHeld(true);
				break;

			default:
				stopPlay = false;
				break;
		}
		return stopPlay;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent motionEvent) {

		// Release from button holding
		if (handleTouch(view.getId(), motionEvent)) return true;

		boolean innerHandle = false;
		switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				DebugLog.logVerbose(getClass().getSimpleName(), "touch down");
				break;

			case MotionEvent.ACTION_UP:
			// Releasing or cancelling the hold ends any scan; false is returned so the view's own
			// click and long-click detection still runs.
			case MotionEvent.ACTION_CANCEL:
				DebugLog.logVerbose(getClass().getSimpleName(), "touch up");
				stopFastPlay();
				break;

			default:
				break;
		}

		return innerHandle;
	}

	/**
	 * Hook for subclasses; returning true takes over touch handling for fast-forward and rewind.
	 */
	public boolean handleTouch(int viewId, MotionEvent motionEvent) {

		// for implement...
		return false;
	}

	/**
	 * Called with true when a hold on fast-forward starts; nothing calls it with false here.
	 */
	protected void onFastForwardHeld(boolean pushed) {
		// for implement...
	}

	protected void onFastRewindHeld(boolean pushed) {
		// for implement...
	}

	private void updatePlayIcon(boolean isPlay) {
		for (ImageButton button : playButtons) {
			if (isPlay) {
				button.getDrawable().setLevel(1);
			} else {
				button.getDrawable().setLevel(0);
			}
		}
	}

	/**
	 * Combines the given shuffle flag with the repeat mode read from the player.
	 */
	protected void updateShuffleState(boolean isShuffle) {
		updateRepeatIcons(getRepeatMode(), isShuffle);
	}

	protected void onRepeatModeChanged(RepeatMode repeatMode) {
		updateRepeatIcons(repeatMode, getShuffleMode());
	}

	/**
	 * Combined button levels: 1 for single or pinned repeat, 4 or 2 for repeat all with or without
	 * shuffle, 3 or 0 for no repeat with or without shuffle. The repeat button uses 2, 1 and 0,
	 * and the shuffle button uses 1 or 0.
	 */
	private void updateRepeatIcons(RepeatMode repeatMode, boolean isShuffle) {
		for (ImageButton button : repeatShuffleButtons) {
			switch (repeatMode) {
				case REP_MODE_1:
				case REP_MODE_PINNED:
					button.getDrawable().setLevel(1);
					break;
				case REP_MODE_ALL:
					if (isShuffle) {
						button.getDrawable().setLevel(4);
					} else {
						button.getDrawable().setLevel(2);
					}
					break;
				case REP_MODE_NONE:
					if (isShuffle) {
						button.getDrawable().setLevel(3);
					} else {
						button.getDrawable().setLevel(0);
					}
					break;
				default:
					break;
			}
		}
		for (ImageButton button : repeatButtons) {
			switch (repeatMode) {
				case REP_MODE_1:
				case REP_MODE_PINNED:
					button.getDrawable().setLevel(2);
					break;
				case REP_MODE_ALL:
					button.getDrawable().setLevel(1);
					break;
				case REP_MODE_NONE:
					button.getDrawable().setLevel(0);
					break;
				default:
					break;
			}
		}
		for (ImageButton button : shuffleButtons) {
			if (isShuffle) {
				button.getDrawable().setLevel(1);
			} else {
				button.getDrawable().setLevel(0);
			}
		}
	}

	/**
	 * Turn ON/OFF Vocal Off
	 *
	 * @param newMode ON/OFF
	 * @return true: Vocal Off is ON
	 */
	protected boolean setVocalOffMode(boolean newMode) {

		boolean currentMode = false;

		// Returns false without calling the player when Vocal Off is unavailable or no player is
		// set.
		if (vocalOffAvailable) {
			JmlPlayerInterface player = getPlayer();
			if (player != null) {
				// Switch Vocal Off
				player.setVocalOffMode(newMode);

				// Get mode
				currentMode = player.getVocalOffMode();

				// An action log entry is written only when the mode was requested on and the
				// player reports it on, and only under a LyricsPlayerFragment parent.
				if (currentMode) {

					if (newMode) {

						Fragment target = getParentFragment();
						if (target instanceof LyricsPlayerFragment) {
							LyricsPlayerFragment fragment = (LyricsPlayerFragment)target;
							long lyricId = fragment.getLyricsId();
							// A negative lyric id makes the log entry resolve the song from the
							// play item name, and it is skipped when no name exists; otherwise the
							// lyric id alone identifies it.
							if (lyricId < 0) {
								String playItemName = getCurrentPlayItem();
								if (playItemName != null) {
									ActionLogRequest actionLog = new ActionLogRequest.ActionLogBuilder(40)
											.resolveSong(JmlApplication.getAppContext(), playItemName)
											.setLyricId(lyricId)
											.setDispId(fragment.getStatsSource())
											.build();
									JmlUtil.writeLifeLog(JmlApplication.getAppContext(), actionLog);
								}
							} else {
								ActionLogRequest actionLog = new ActionLogRequest.ActionLogBuilder(40)
										.setLyricId(lyricId)
										.setDispId(fragment.getStatsSource())
										.build();
								JmlUtil.writeLifeLog(JmlApplication.getAppContext(), actionLog);
							}
						}
					}
				}
			}
		}

		return currentMode;
	}

	/**
	 * Get Vocal Off mode.
	 * @return true: Vocal Off is enabled.
	 */
	protected boolean isVocalOffMode() {
		boolean currentMode = false;

		if (vocalOffAvailable) {
			JmlPlayerInterface player = getPlayer();
			if (player != null) {
				currentMode = player.getVocalOffMode();
			}
		}

		return currentMode;
	}

	/**
	 * Update Vocal Off UI
	 *
	 * @param currentMode Vocal Off is enabled.
	 */
	protected void updateVocalOffUi(boolean currentMode) {

		// Turning on lights the toggle, shows the panel-open button and hides the combined
		// repeat/shuffle button; turning off reverses this and also closes the panels. The parent
		// is told in both cases.
		if (currentMode) {
			// Vocal Offのアイコン点灯
			for (ImageButton button : vocalOffButtons) {
				button.getDrawable().setLevel(1);
			}
			// Vocal Off Panel表示用のアイコン表示
			for (ImageButton button : vocalOffControlButtons) {
				button.setVisibility(View.VISIBLE);
			}
			// リピート・ランダムのアイコン非表示
			for (ImageButton button : repeatShuffleButtons) {
				button.setVisibility(View.GONE);
			}
			// Inform to target.
			Fragment target = getParentFragment();
			if (target instanceof VocalOffCallback) {
				((VocalOffCallback)target).onVocalOffModeChanged(true);
			}

		} else {
			// Vocal Offのアイコン消灯
			for (ImageButton button : vocalOffButtons) {
				button.getDrawable().setLevel(0);
			}
			// Vocal Off Panel非表示用のアイコン非表示
			for (ImageButton button : vocalOffControlButtons) {
				button.setVisibility(View.GONE);
			}
			// リピート・ランダムのアイコン表示
			for (ImageButton button : repeatShuffleButtons) {
				button.setVisibility(View.VISIBLE);
			}

			// Panels hide
			updateVocalOffPanels(false);
			// Inform to target.
			Fragment target = getParentFragment();
			if (target instanceof VocalOffCallback) {
				((VocalOffCallback)target).onVocalOffModeChanged(false);
			}
		}
	}

	/**
	 * Set Vocal Off level.
	 *
	 * @param nextLevel Level
	 */
	private void setVocalOffLevel(int nextLevel) {

		// Constraint check
		if (vocalOffAvailable && getVocalOffLevel() != nextLevel) {
			JmlPlayerInterface player = getPlayer();
			if (player != null) {
				player.setVocalOffLevel(nextLevel);
			}

			// Inform to target.
			Fragment target = getParentFragment();
			if (target instanceof VocalOffCallback) {
				((VocalOffCallback)target).onVocalOffLevelChanged(nextLevel);
			}
		}
	}

	/**
	 * Obtain Vocal Off level.
	 * @return Level.
	 */
	private int getVocalOffLevel() {
		// Level 0 is reported when Vocal Off is unavailable or no player is set.
		int currentLevel = 0;

		if (vocalOffAvailable) {
			JmlPlayerInterface player = getPlayer();
			if (player != null) {
				currentLevel = player.getVocalOffLevel();
			}
		}

		return currentLevel;
	}

	/**
	 * Update Vocal Off control radio button for given level.
	 *
	 * @param level Level display
	 */
	protected void setVocalOffLevelRadio(int level) {

		// Levels 0 to 3 select the matching radio in every panel; any other value leaves the
		// selection unchanged.
		for (RadioGroup radio : vocalOffLevelGroups) {
			switch (level) {
				case 0:
					radio.check(R.id.radio_vocaloff_level0);
					break;
				case 1:
					radio.check(R.id.radio_vocaloff_level1);
					break;
				case 2:
					radio.check(R.id.radio_vocaloff_level2);
					break;
				case 3:
					radio.check(R.id.radio_vocaloff_level3);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Set the Vocal Off volume offset.
	 *
	 * @param offset specified offset.
	 */
	private void applyVolumeOffset(int offset) {

		// The value is passed straight to the player, which decides what it accepts.
		this.player.setVocalOffVolumeOffset(offset);
	}

	/**
	 * Return offset.
	 * @return Volume offset.
	 */
	private int getVolumeOffset() {
		// Reads 0 when Vocal Off is unavailable or there is no player.
		return vocalOffAvailable && this.player != null
			? this.player.getVocalOffVolumeOffset()
			: 0;
	}

	/**
	 * Set VocalOff offset volume.
	 *
	 * @param vocalOffVolume Offset volume
	 */
	protected void setVolumeOffsetText(int vocalOffVolume) {
		for (TextView volume : volumeOffsetTexts) {
			// The offset is shown with a leading plus sign, so 3 shows "+3".
			volume.setText("+" + vocalOffVolume);
		}
	}

	/**
	 * Update Vocal Off setting panel.
	 */
	protected void syncVocalOffRadio() {

		// Uses the same level-to-radio mapping as setVocalOffLevelRadio, with the level read from
		// the player.
		int level = getVocalOffLevel();
		for (RadioGroup radio : vocalOffLevelGroups) {
			switch (level) {
				case 0:
					radio.check(R.id.radio_vocaloff_level0);
					break;
				case 1:
					radio.check(R.id.radio_vocaloff_level1);
					break;
				case 2:
					radio.check(R.id.radio_vocaloff_level2);
					break;
				case 3:
					radio.check(R.id.radio_vocaloff_level3);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Switch Vocal Off panel display state.
	 * 
	 * @param isShow_p True: Panel is shown.
	 */
	protected void updateVocalOffPanels(final boolean isShow_p) {

		// Each request to show writes an action log entry under a LyricsPlayerFragment parent,
		// following the same lyric-id rules as setVocalOffMode, even if the panels are already
		// visible.
		if (isShow_p) {
			Fragment target = getParentFragment();
			if (target instanceof LyricsPlayerFragment) {
				LyricsPlayerFragment fragment = (LyricsPlayerFragment)target;
				long lyricId = fragment.getLyricsId();
				if (lyricId < 0) {
					String playItemName = getCurrentPlayItem();
					if (playItemName != null) {
						ActionLogRequest actionLog = new ActionLogRequest.ActionLogBuilder(42)
								.resolveSong(JmlApplication.getAppContext(), playItemName)
								.setLyricId(lyricId)
								.setDispId(fragment.getStatsSource())
								.build();
						JmlUtil.writeLifeLog(JmlApplication.getAppContext(), actionLog);
					}
				} else {
					ActionLogRequest actionLog = new ActionLogRequest.ActionLogBuilder(42)
							.setLyricId(lyricId)
							.setDispId(fragment.getStatsSource())
							.build();
					JmlUtil.writeLifeLog(JmlApplication.getAppContext(), actionLog);
				}
			}
		}

		for (final View panel : vocalOffPanels) {
			// Only panels whose visibility differs from the request are animated.
			if ((panel.getVisibility() == View.VISIBLE) != isShow_p) {
				if (isShow_p) {
					Animation slideUpAnim = AnimationUtils.loadAnimation(
							JmlApplication.getAppContext(), R.anim.enter_bottom);
					slideUpAnim.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

							// Inform to target.
							Fragment target = getParentFragment();
							if (target instanceof VocalOffCallback) {
								((VocalOffCallback)target).onPanelAnimated(true);
							}
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});
					panel.startAnimation(slideUpAnim);
					// On show the panel becomes visible at once and the parent is told when the
					// slide starts; on hide it stays visible until the slide ends, so
					// arePanelsShown still reports true during the slide-down.
					panel.setVisibility(View.VISIBLE);
				} else {
					Animation slideDownAnim = AnimationUtils.loadAnimation(
							JmlApplication.getAppContext(), R.anim.exit_bottom);
					slideDownAnim.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {

							// Inform to target.
							Fragment target = getParentFragment();
							if (target instanceof VocalOffCallback) {
								((VocalOffCallback)target).onPanelAnimated(false);
							}
							panel.setVisibility(View.GONE);
						}
					});
					panel.startAnimation(slideDownAnim);
				}
			}
		}

		// Switch the state of buttons
		if (isShow_p) {
			// The panel-open buttons are lit while panels are requested shown, whether or not each
			// one animated.
			for (ImageButton panelButton : vocalOffControlButtons) {
				panelButton.getDrawable().setLevel(1);
			}
		} else {
			for (ImageButton panelButton : vocalOffControlButtons) {
				panelButton.getDrawable().setLevel(0);
			}
		}
	}

	/**
	 * Return whether all panels are shown.
	 * @return true: Shown; false if there are no panels.
	 */
	protected boolean arePanelsShown() {
		// With no panels, as when Vocal Off is unavailable, the panels count as not shown.
		if (vocalOffPanels == null || vocalOffPanels.size() == 0) {
			return false;
		}

		for (View panel : vocalOffPanels) {
			if (panel.getVisibility() != View.VISIBLE) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Return whether playing.
	 * @return true: Playing.
	 */
	public boolean isPlaying() {
		synchronized (this) {
			JmlPlayerInterface player = getPlayer();
			return player == null ? false : player.isPlay();
		}
	}

	/**
	 * Return current playback position in milli-second.
	 * @return Playback position in milli-second.
	 */
	@Override
	public int getIndex() {
		// Position in milliseconds for IndexProvider, 0 when no player is set.
		synchronized (this) {
			JmlPlayerInterface player = getPlayer();
			return player == null ? 0 : player.getCurrentTime();
		}
	}

	/**
	 * Returns the current playback service type.
	 * @return Play type, -1 if there is no player
	 */
	public int getPlayType() {
		// Returns -1 when no player is set; otherwise the type comes from the player.
		JmlPlayerInterface player = getPlayer();
		return player == null ? -1 : player.getPlayType();
	}

	/**
	 * Implemented by a parent fragment that wants reset, track, play-state and seek-direction
	 * events; onControlsShown receives the direction from notifySeekState.
	 */
	interface PlayerPanelCallback {
		void onReset();
		void onTrackChanged(String playItemName);
		void onPlayStateChanged(boolean playing);
		void onControlsShown(boolean forward);
	}

	/**
	 * Implemented by a parent fragment that wants Vocal Off level, mode and panel animation
	 * events; onPanelAnimated(true) fires at the start of the slide-in, false at the end of the
	 * slide-out.
	 */
	interface VocalOffCallback {
		void onVocalOffLevelChanged(int nextLevel);
		void onVocalOffModeChanged(boolean isOn);
		void onPanelAnimated(boolean show);
	}
}
