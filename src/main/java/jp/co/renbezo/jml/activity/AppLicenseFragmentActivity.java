/*
 * Shows a license screen built from two stacked layouts, a license panel and a web panel, and
 * passes the user's outcome on through PendingActionHolder. Helper objects that receive this
 * activity drive the panels, while the activity keeps the shared state: offline status, current
 * URL, text scale and touch tracking. onResume records a neutral result, shows the panel and
 * listens for connectivity changes. The agree button sets result 1, a completed Back press leaves
 * the neutral result, and any other pause sets -1. Text sizes are divided by the user's font scale
 * so sizes stay fixed.
 */
package jp.co.renbezo.jml.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.service.ServerPushTask;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.FlurryUtil;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.ResourceUtil;

public class AppLicenseFragmentActivity extends FragmentActivity implements OnClickListener, OnTouchListener{

	/**
	 * Static, so it outlives instances; when true, onResume finishes the activity. Nothing here
	 * resets it.
	 */
	public static boolean finishRequested = false;
	private BroadcastReceiver networkReceiver = null;
	private final LicenseWebPanel webController;
	private final LicenseWebController gestureHelper;
	private final LicenseViewController panelController;
	private final TouchHandler touchHandler;
	private final LicensePanelCoordinator webNavigator;
	private View touchedView;
	private String currentUrl;
	private float textScale;
	private boolean licenseRequired;
	private boolean touchActive;
	private boolean offline;
	private boolean licenseAgreed;
	private boolean backPressedExit;

	/**
	 * The helpers are created before onCreate, so they only get views later through bind in
	 * setupViews.
	 */
	public AppLicenseFragmentActivity() {
		touchedView = null;
		touchHandler = new TouchHandler();
		currentUrl = null;
		textScale = 1.0f;
		licenseRequired = false;
		touchActive = false;
		offline = false;
		licenseAgreed = false;
		backPressedExit = false;
		webNavigator = new LicensePanelCoordinator();
		panelController = new LicenseViewController(this);
		webController = new LicenseWebPanel(this);
		gestureHelper = new LicenseWebController(this);
	}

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
		// Clears the stored intent data; the agree path reads it in onClick before finish, which
		// runs ahead of onStop.
		AppPreferences.setLyricsPlayerActivityIntentData(getApplicationContext(), null);
		return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Each connectivity broadcast re-derives the offline flag that refreshPanels later uses.
		networkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				offline = !isNetworkAvailable();
				gestureHelper.clearBackStateListener();
			}
		};

		setupViews();

		final Resources resources = JmlApplication.getAppContext().getResources();
		final DisplayMetrics metrics = resources.getDisplayMetrics();
		// This ratio is the user's font scale. For example, density 2.0 and scaledDensity 2.6 give
		// 1.3, so the size setters turn 13sp into 10sp, which renders like 13sp at scale 1.0. It
		// is computed after setupViews, so size setters called earlier divide by 1.0.
		textScale = metrics.scaledDensity / metrics.density;

		if (textScale != 1.0f) {
			webController.applyTitleStyle();
		}

		return;
	}

	@Override
	public void onResume() {

		super.onResume();

		// finish() does not return early, so the rest of onResume still runs and the receiver is
		// registered, to be unregistered in onPause.
		if (finishRequested) {
			finish();
		}

		// resumeTimers acts on all WebViews in the process, so a throwaway instance restarts
		// timers; any failure is ignored.
		try { new WebView(this).resumeTimers(); } catch (Exception e) {}

		showPanels(false, !isNetworkAvailable());
		panelController.show(false);
		panelController.startAnimation();

		// Registered on every resume and unregistered on every pause, which keeps the pair
		// balanced.
		if (networkReceiver != null) {
			registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}

		// Sets the neutral result; onPause overwrites it with -1 unless the user agreed or left
		// with Back.
		PendingActionHolder.setType(0);
		return;
	}

	@Override
	public void onPause() {

		super.onPause();

		// A pause caused by agreeing or by Back keeps its result; anything else, such as leaving
		// the app, records -1 and clears the coordinator.
		if (!licenseAgreed && !backPressedExit) {
			PendingActionHolder.setType(-1);
			webNavigator.clear();
		}

		if (networkReceiver != null) {
			unregisterReceiver(networkReceiver);
		}

		panelController.hide();
		panelController.stopAnimation();
		webController.hide();
		return;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		panelController.release();
		return;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// While loading, or on a non-clickable view, every event is consumed so no click fires. A
		// release of the tracked view still clears tracking so the next touch is not blocked.
		if (gestureHelper.isLoading() || !v.isClickable()) {
			if (v == touchedView && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
				touchedView = null;
				touchActive = false;
			}
			return true;
		}

		switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				// Only one view is tracked at a time; a second finger's DOWN on another view is
				// consumed.
				if (touchActive) {
					return true;
				}
				touchedView = v;
				touchActive = true;
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (v != touchedView) {
					return true;
				}
				touchedView = null;
				touchActive = false;
				break;

			case MotionEvent.ACTION_MOVE:
				if (v != touchedView) {
					return true;
				}
				break;
		}

		switch (v.getId()) {

			case R.id.web_close:
				touchHandler.handleTouch(v, event);
				break;

			default:
				break;
		}

		// Returning false lets the view handle the event, so the click listener still fires.
		return false;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.backpage:
				if (gestureHelper.canGoBack()) {
					gestureHelper.getWebView().goBack();
				}
				break;

			case R.id.reload:
				// Reload is ignored while offline.
				if (isNetworkAvailable()) {
					gestureHelper.loadCurrentPage();
				}
				break;

			case R.id.toppage:
				gestureHelper.reloadLicense();
				break;

			case R.id.btn_license_agree:
				PendingActionHolder.setType(1);
				licenseAgreed = true;
				// The saved URL is read here, before finish(), because onStop clears it.
				PendingActionHolder.setUrl(AppPreferences.getLyricsPlayerActivityIntentData(getApplicationContext()));
				finish();
				break;

			case R.id.web_close:
				webController.hide();
				panelController.show(true);
				break;

			default:
				break;
		}
		return;
	}

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean ret = true;

		// Requiring tracking and no cancel means only a complete, uncancelled Back press acts;
		// returning true consumes it.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
			if (!webNavigator.openWebPanel()) {
				// Back first closes an open web panel. Otherwise it leaves with result 0; the flag
				// is set before finish() so onPause skips the -1 result.
				backPressedExit = true;
				finish();
			}
		} else {
			ret = super.onKeyUp(keyCode, event);
		}

		return ret;
	}

	/**
	 * Returns null when the id is not in the current layout, and then no listeners are attached.
	 */
	public View findAndBind(final int id) {

		View view = findViewById(id);

		if (view != null) {
			view.setOnClickListener(this);
			view.setOnTouchListener(this);
		}

		return view;
	}

	public void showPanels(boolean loading, boolean offline) {
		panelController.updateMessage(loading, offline);
		return;
	}

	/**
	 * Swaps layers: the license panel is hidden and the web panel is shown.
	 */
	public void hideAll() {
		panelController.hide();
		webController.show(true);
		return;
	}

	public void setCurrentUrl(String url) {
		currentUrl = url;
		return;
	}

	public String getCurrentUrl() {
		return currentUrl;
	}

	public void refreshPanels(boolean loading) {
		// Uses the cached offline flag kept current by the receiver, rather than querying the
		// network again.
		showPanels(loading, offline);
		return;
	}

	public void animateView(View target, int orientation) {

		float scaleFromY = 1.5f;
		float scaleFromX = 0.5f;
		final float scaleTo = 1.0f;
		int fromX = target.getWidth() / 4;
		final int toX = target.getLeft();
		int fromY = target.getHeight() / 4;
		final int toY = target.getTop();
		final float alphaStart = 0.0f;
		final float alphaEnd = 1.0f;

		// 1 のときは拡大状態から、それ以外は縮小状態から元のサイズへ戻す
		if (orientation == 1) {
			// Example: width 200, height 100, left 20, top 10. With orientation 1 the view moves
			// from (-30,-15) to (20,10) while scaling from 1.5 to 1.0. Otherwise it moves from
			// (50,25) to (20,10) while scaling from 0.5 to 1.0. The scale pivots at the view's
			// top-left.
			fromX = target.getLeft() - target.getWidth() / 4;
			fromY = target.getTop() - target.getHeight() / 4;
			scaleFromX = 1.5f;
		} else {
			scaleFromY = 0.5f;
		}

		AlphaAnimation alphaAnimation = new AlphaAnimation(alphaStart, alphaEnd);
		ScaleAnimation scaleAnimation = new ScaleAnimation(scaleFromX, scaleTo, scaleFromY, scaleTo);
		TranslateAnimation translateAnimation = new TranslateAnimation(fromX, toX, fromY, toY);
		final AnimationSet animSet = new AnimationSet(false);
		animSet.addAnimation(alphaAnimation);
		animSet.addAnimation(scaleAnimation);
		animSet.addAnimation(translateAnimation);
		animSet.setDuration(200);

		// setAnimation attaches the set rather than calling startAnimation; all three parts share
		// the 200 ms duration.
		target.setAnimation(animSet);
		return;
	}

	public boolean isLicenseRequired() {
		return licenseRequired;
	}

	public boolean isNetworkAvailable() {
		return AndroidUtil.isNetworkConnected(JmlApplication.getAppContext(), AndroidUtil.NetworkType.NETWORK_ALL);
	}

	public void setButtonTextSize(int id, float size) {
		((Button) findViewById(id)).setTextSize(TypedValue.COMPLEX_UNIT_SP, size / textScale);
		return;
	}

	public void setTextViewSize(int id, float size) {
		((TextView) findViewById(id)).setTextSize(TypedValue.COMPLEX_UNIT_SP, size / textScale);
		return;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	private void setupViews() {

		checkLicense();

		FrameLayout container = new FrameLayout(this);
		setContentView(container);

		View mainView = inflateLayout(R.layout.app_license_main);

		if (mainView != null) {
			container.addView(mainView);
			panelController.bind(mainView);
			webNavigator.setLicenseView(panelController);
		}

		View webView = inflateLayout(R.layout.app_license_web);

		if (webView != null) {
			container.addView(webView);
			webController.bind(webView, gestureHelper);
			webNavigator.setWebPanel(webController);
		}
		return;
	}

	private void checkLicense() {

		// Starts as required and is relaxed only when an agreed version exists (not -1) and the
		// latest version is nonzero.
		licenseRequired = true;
		long latestVer = AppPreferences.getLatestLicenseVer(this);
		long agreedVer = AppPreferences.getAgreedLicenseVer(this);

		// Within that case it is not required if the stored agreed URL differs from license_url,
		// or if the URLs match and ServerPushTask.licenseChanged is false.
		if (agreedVer != -1 && latestVer != 0) {
			if (!getString(R.string.license_url).equals(AppPreferences.getAgreedLicenseUrl(this))) {
				licenseRequired = false;
			} else if (!ServerPushTask.licenseChanged) {
				licenseRequired = false;
			}
		}

		return;
	}

	private View inflateLayout(int layoutId) {
		// With a null root the layout root's XML params are dropped, so addView gives each child
		// FrameLayout's default MATCH_PARENT size. The web layout, added second, draws on top.
		return getLayoutInflater().inflate(layoutId, null);
	}

	/**
	 * Gives press feedback on the close button by switching its text colour between gray and
	 * white.
	 */
	private class TouchHandler {

		private Button pressedButton;
		private int leftBound;
		private int topBound;
		private int bottomBound;
		private final int textColorPressed;
		private final int textColorNormal;

		private TouchHandler() {

			textColorPressed = ResourceUtil.getColor(R.color.license_gray);
			textColorNormal = ResourceUtil.getColor(R.color.license_white);
		}

		private void handleTouch(View v, MotionEvent event) {

			switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:

					topBound = v.getTop();
					bottomBound = v.getBottom();
					// The bounds come from the view's position in its parent, with the left bound
					// fixed at 0.
					leftBound = 0;

					if (v.getId() == R.id.web_close) {
						pressedButton = webController.getCloseButton();
						pressedButton.setTextColor(textColorPressed);
					}
					break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:

					if (v.getId() == R.id.web_close) {
						pressedButton = webController.getCloseButton();
						pressedButton.setTextColor(textColorNormal);
					}

					// The button reference is only held during a gesture and is dropped on
					// release.
					pressedButton = null;
					break;

				case MotionEvent.ACTION_MOVE:

					final int y = (int) event.getY();
					final int x = (int) event.getX();

					// Moving above, below or left of the recorded bounds sets the pressed colour
					// again; only UP or CANCEL restores white.
					if ((y < topBound || y > bottomBound || x < leftBound) && v.getId() == R.id.web_close) {
						pressedButton = webController.getCloseButton();
						pressedButton.setTextColor(textColorPressed);
					}
			}
		}
	}
}
