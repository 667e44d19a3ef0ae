/*
 * Shows the splash layout and resets the stored account to the guest credentials when it differs.
 * It then opens MainTabActivity after 800 ms and finishes itself. Analytics sessions start in
 * onStart and end in onStop.
 */
package jp.co.renbezo.jml.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.endpoint.ApiUrls;
import jp.co.renbezo.jml.util.DataEncryptor;
import jp.co.renbezo.jml.util.FlurryUtil;
import jp.co.renbezo.jml.util.ResourceUtil;

public class SplashActivity extends Activity {

	@Override
	protected void onStart() {
		super.onStart();
		// Flurry Session Start
		Log.d(getClass().getSimpleName(), "FlurryUtil.onStartSession()");
		FlurryUtil.startSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Flurry Session End
		Log.d(getClass().getSimpleName(), "FlurryUtil.onEndSession()");
		FlurryUtil.endSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		ApiUrls.stub();

		// ID チェック
		final String appid = AppPreferences.getJoysoundId(getApplicationContext());
		// Compares the stored ID with the encoded guest ID; any mismatch, including another
		// account's ID, overwrites both ID and password with the guest ones.
		if (!appid.equals(DataEncryptor.encode(ResourceUtil.getString(R.string.other_guest_id)))) {
			AppPreferences.setJoysoundId(getApplicationContext(), getString(R.string.other_guest_id));
			AppPreferences.setJoysoundPasswd(getApplicationContext(), getString(R.string.other_guest_passwd));
		}

		// 800ms 後に MainTabActivity を起動する
		Handler h = new Handler();
		h.postDelayed(new LaunchMainRunnable(), 800);

	}

	private class LaunchMainRunnable implements Runnable {
		@Override
		public void run() {
			Intent intent = new Intent(getApplication(), MainTabActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			startActivity(intent);
			// Finishing removes the splash from the back stack, so pressing back on the main
			// screen does not return here.
			finish();
		}
	}
}
