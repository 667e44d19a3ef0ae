/*
 * Loads one thumbnail into an ImageView through a fragment's support LoaderManager. load() first
 * shows the no-image placeholder. Then, if a network is available and the URL is not empty, it
 * restarts the loader with the URL in a Bundle. The callbacks show the progress view while
 * loading. When loading finishes they set the drawable, or the placeholder if the drawable is null
 * or the loader is reset. The inner holder owns the fragment, the loader id and the progress view,
 * and it uses the outer object's ImageView.
 */
package jp.co.renbezo.jml.loader;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ImageView;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.ThumbnailLoader;

/**
 * サムネイル画像ローダーを管理する
 */
public final class ThumbnailController {
	/** Loaderタスクを実行するフラグメントIDと読み込み中にクルクル回すView */
	private final LoaderHolder loaderHolder;
	/** コールバックで再設定するイメージビュー */
	private final ImageView imageView;

	/**
	 * With a null fragment or a negative loaderId, startLoad() does nothing, and load() only ever
	 * shows the placeholder.
	 */
	public ThumbnailController(Fragment fragment, int loaderId, ImageView imageView, View progressView) {
		this.loaderHolder = new LoaderHolder(fragment, loaderId, progressView);
		this.imageView = imageView;
	}

	/**
	 * Loaderタスクを開始する。
	 * 画像を初期化し、与えられたURLから画像を再取得する。
	 * @param url サムネイル画像の取得に使用するURL
	 */
	public void load(String url) {
		// サムネイルをクリアする。
		loaderHolder.showImage(null);

		// ネットワークが接続されている場合
		if (AndroidUtil.isNetworkConnected(JmlApplication.getAppContext(), AndroidUtil.NetworkType.NETWORK_ALL)) {
			// urlが指定されたとき
			if (url != null && !url.isEmpty()) {
				// サムネイル取得開始
				loaderHolder.startLoad(url);
			}
		}
	}

	/** 画像のローダーとそれを使用するフラグメントの情報を管理する */
	private class LoaderHolder {
		/** Loaderコールバッククラス */
		private final LoaderManager.LoaderCallbacks<Drawable> callbacks = new LoaderManager.LoaderCallbacks<Drawable>() {

			@Override
			public void onLoadFinished(Loader<Drawable> loader, Drawable drawable) {
				// A null drawable reaches showImage() and ends up as the placeholder.
				showLoadedImage(loader, drawable);
			}

			@Override
			public Loader<Drawable> onCreateLoader(int loaderId, Bundle args) {
				DebugLog.logDebug("ThumbnailLoadCallback", "onCreateLoader");
				// プログレスを表示する。
				if (progressView != null) {
					progressView.setVisibility(View.VISIBLE);
				}
				// URL読込み
				String url = args.getString("KEY_THUMBNAIL_URL");
				// A missing URL gives a null loader, but startLoad() checks the URL before it puts
				// one in the Bundle.
				Loader<Drawable> loader = null;
				// エラーチェック
				if ( (url != null) && !url.isEmpty() ) {
					loader = new ThumbnailLoader(JmlApplication.getAppContext(), url);
				}
				// ローダーを返す。
				return loader;
			}

			// This is not part of LoaderCallbacks; only onLoadFinished() above calls it.
			public void showLoadedImage(Loader<Drawable> loader, Drawable drawable) {
				DebugLog.logDebug("ThumbnailLoadCallback", "onLoadFinished");
				// 画像を表示する。
				showImage(drawable);

				// プログレス項目非表示
				if (progressView != null) {
					progressView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onLoaderReset(Loader<Drawable> loader) {
				DebugLog.logDebug("ThumbnailLoadCallback", "onLoaderReset");
				// 画像をリセットする。
				showImage(null);
				// プログレス項目非表示
				if (progressView != null) {
					progressView.setVisibility(View.GONE);
				}
			}

		};

		/** Loaderタスクを開始するフラグメント */
		private final Fragment fragment;
		/** LoaderのID */
		private final int loaderId;
		/** 読み込み中表示する項目 */
		private final View progressView;

		private LoaderHolder(Fragment fragment, int loaderId, View progressView) {
			this.fragment = fragment;
			this.loaderId = loaderId;
			this.progressView = progressView;
		}
		
		/** Loaderタスクを開始する */
		private void startLoad(String url) {
			// 引数をチェック
			if ((fragment != null) && (loaderId >= 0) && (url != null && !url.isEmpty())) {
				// 引数に使用するデータを構築
				Bundle args = new Bundle();
				// restartLoader() with the same id discards any earlier load for that id, so only
				// the image for the latest URL is delivered.
				args.putString("KEY_THUMBNAIL_URL", url);
				// Loaderを開始
				fragment.getLoaderManager().restartLoader(loaderId, args, callbacks);
			}
		}

		/** 画像を指定されたビューに設定する */
		private void showImage(Drawable thumbnail) {
			// エラーチェック
			if (imageView != null)
			{
				// Null covers both the clearing done by load() and a failed or reset load, and
				// each of them shows the no-image drawable.
				if (thumbnail != null) {
					imageView.setImageDrawable(thumbnail);
				}
				else {
					// サムネイルのロードに失敗したため、デフォルトのNoImageを表示
					imageView.setImageResource(R.drawable.lyric_main_no_image);
				}
				// Scale type and background are set again each time, for the real image and for
				// the placeholder alike.
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setBackgroundColor(Color.rgb(208, 215, 224) );
			}
		}
	}
}
