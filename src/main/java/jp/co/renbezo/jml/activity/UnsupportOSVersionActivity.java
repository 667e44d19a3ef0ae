/*
 * Displays the unsupported-OS message stored in preferences, and starts and ends analytics
 * sessions in onStart and onStop.
 */
package jp.co.renbezo.jml.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.util.FlurryUtil;

public class UnsupportOSVersionActivity extends Activity {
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

		setContentView(R.layout.unsupport_os_version);
		TextView textView = (TextView) findViewById(R.id.textView_message);

		// Whatever text preferences hold is shown as it is; the screen offers no other action.
		String message = AppPreferences.getOsUnsupportMessage(this);

		textView.setText(message);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
