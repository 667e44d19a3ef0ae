package jp.co.renbezo.jml.activity;

import android.os.Handler;
import android.os.Message;

import jp.co.renbezo.jml.net.TextParam;
import jp.co.renbezo.jml.util.HttpRequestTask;
import jp.co.renbezo.jml.util.ResultCallback;

/**
 * Checks reachability of the license URL with a separate request. The outcome drives the
 * activity's offline flag and panel refresh.
 */
class LicenseDataLoader implements ResultCallback {

	private final TextParam[] emptyParams = new TextParam[0];

	private final AppLicenseFragmentActivity activity;
	private final HttpRequestTask loader;

	public LicenseDataLoader(AppLicenseFragmentActivity activity, String licenseUrl) {
		this.activity = activity;

		// Created in the constructor, so it uses the constructing thread's looper. Every message
		// triggers a full panel refresh. A request that got no answer calls neither listener
		// method, so any status other than 200 counts as offline here too.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.getData().getInt("STATUS_CODE") != 200) {
					LicenseDataLoader.this.activity.setOffline(true);
				}
				LicenseDataLoader.this.activity.refreshPanels(true);
			}
		};

		loader = new HttpRequestTask(activity, handler, licenseUrl, false);
		loader.setListener(this);
	}

	public void startLoading() {
		loader.execute(emptyParams);
	}

	@Override
	public void onResultReceived(HttpRequestTask task, String result) {
		activity.setOffline(false);
	}

	@Override
	public void onStatusCode(HttpRequestTask task, int statusCode) {
		activity.setOffline(true);
	}
}
