/*
 * Screen shown when the app version is past support. The inherited screen shows the stored
 * message, and onCreate reveals the update button only when a stored update URL exists. onClick
 * opens that URL with ACTION_VIEW, which is handled by whatever app accepts it.
 */
package jp.co.renbezo.jml.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;

/**
 * サポート期限を過ぎたアプリバージョンで起動されたときの画面。
 * 非対応OSの画面と同じく保存済みのメッセージを表示し、アップデートURL(ストア)を開くボタンを加える。
 */
public class VersionUpActivity extends UnsupportOSVersionActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// アップデートURLが未設定の間はボタンを出さない
		if (!AppPreferences.getAppUpdateUrl(this).isEmpty()) {
			View updateButton = findViewById(R.id.button_version_up);
			updateButton.setVisibility(View.VISIBLE);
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
