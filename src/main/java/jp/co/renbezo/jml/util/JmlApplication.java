/*
 * Publishes the application context and its debuggable flag as static values set in onCreate, so
 * code that reads them before onCreate sees null and false. At startup, and again on each change
 * notice for the external audio media URI, it asks MusicDao to refresh from the media store and
 * starts MusicInfoUpdateService only when that refresh returns true. It also keeps a static
 * current-activity reference that callers set, and a per-instance key/value map.
 */
package jp.co.renbezo.jml.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.multidex.MultiDexApplication;
import android.util.SparseBooleanArray;

import java.util.HashMap;
import java.util.Map;

import jp.co.renbezo.jml.db.MusicDao;
import jp.co.renbezo.jml.service.MusicInfoUpdateService;

public class JmlApplication extends MultiDexApplication {

	// アプリケーションのデバッグ可否情報。
	private static boolean debuggable = false;
	
	// application level context
	private static Context appContext;

	//instance lock object
	private static final Object sLock = new Object();
	//global status current activity.
	private static Activity currentActivity;
	private SparseBooleanArray checkedStates = new SparseBooleanArray();

	/**
	 * 外部ストレージからロードしたファイル情報の更新を監視する
	 */
	private ContentObserver mediaObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// The Handler is created while the application is constructed, so this runs on that
			// thread; it repeats the startup refresh and starts the service only when the DAO
			// reports a change.
			DebugLog.logVerbose("MediaStoreUpdate", "selfChange:" + selfChange);

			// ファイル情報を更新する
			if (new MusicDao(getApplicationContext()).updateFromMediaStore()) {
				Intent mediaInfoUpdateservice = new Intent(getApplicationContext(), MusicInfoUpdateService.class);
				getApplicationContext().startService(mediaInfoUpdateservice);
			}
		}
	};

	/**
	 * Unsynchronized map; putting a key again replaces the older value, and getExtra returns null
	 * for an absent key.
	 */
	private Map<String, Object> extras = new HashMap();

	@Override
	public void onCreate() {
		super.onCreate();
		
		// 静的メンバー変数を設定する。
		appContext = getApplicationContext();
		// Must run after appContext is assigned, because it reads the package through that
		// context.
		debuggable = AndroidUtil.isAppDebuggable(appContext);
		DebugLog.logVerbose(getClass().getSimpleName(), "onCreate");
		// 外部ストレージからロードしたファイル情報の更新を監視する
		getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false,
				mediaObserver);

		// ファイル情報を更新する
		if (new MusicDao(getApplicationContext()).updateFromMediaStore()) {
			Intent mediaInfoUpdateservice = new Intent(getApplicationContext(), MusicInfoUpdateService.class);
			getApplicationContext().startService(mediaInfoUpdateservice);
		}
	}

	//アプリが終了する時に呼ばれる
	@Override
	public void onTerminate() {
		DebugLog.logVerbose(getClass().getSimpleName(), "onTerminate");
		super.onTerminate();
		getContentResolver().unregisterContentObserver(mediaObserver);
	}

	public static boolean isDebuggable() {
		return debuggable;
	}
	
	public static Context getAppContext() {
		return appContext;
	}

	public static void setCurrentActivity(Activity currActivity) {
		currentActivity = currActivity;
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	@Override
	public void onLowMemory() {
		DebugLog.logWarning(getClass().getSimpleName(), "application memory warning!!!");
		super.onLowMemory();
	}

	public void putExtra(final String key, final Object value) {
		extras.put(key, value);
	}

	public Object getExtra(final String key) {
		return extras.get(key);
	}
}
