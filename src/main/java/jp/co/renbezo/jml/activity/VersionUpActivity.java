package jp.co.renbezo.jml.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.util.FlurryUtil;

/**
 * サポート期限を過ぎたアプリバージョンで起動されたときの画面。
 * 保存済みのメッセージと、アップデートURL(ストア)を開くボタンだけを表示する。
 */
public class VersionUpActivity extends Activity implements View.OnClickListener {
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

		setContentView(R.layout.version_up);
		TextView textView = (TextView) findViewById(R.id.textView_message);
		textView.setText(AppPreferences.getOsUnsupportMessage(this));

		// アップデートURLが未設定の間はボタンを出さない
		Button updateButton = (Button) findViewById(R.id.button_version_up);
		if (AppPreferences.getAppUpdateUrl(this).isEmpty()) {
			updateButton.setVisibility(View.GONE);
		} else {
			updateButton.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_version_up) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppPreferences.getAppUpdateUrl(this)));
			startActivity(intent);
		}
	}
}
