/*
 * Holds the views of one lyric screen entry and loads its cover image from a URL on a new thread
 * for each call, posting the result to the main looper. The caller must first set coverView's tag
 * to the same Integer it passes as imageTag. A download is applied only if the tag still matches,
 * so a newer request wins.
 */
package jp.co.renbezo.jml.fragment;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.view.WrapTextView;

class LyricViewHolder {
	public ImageView thumbnailView = null;
	public ImageView coverView = null;
	public ProgressBar progressBar = null;
	public WrapTextView titleView = null;
	public WrapTextView artistView = null;
	public WrapTextView albumView = null;
	public ImageButton prevButton = null;
	public ImageButton playButton = null;
	public ImageButton nextButton = null;
		
	public void loadImage(final String url, final int imageTag) {
		// The placeholder is set first; a null or empty URL leaves it there without touching the
		// progress bar.
		coverView.setImageResource(R.drawable.lyric_main_no_image);
		if(url == null || url.isEmpty()) {
			return;
		}
		// The spinner only appears when a network is connected, but the download is attempted
		// either way.
		if(AndroidUtil.isNetworkConnected(JmlApplication.getAppContext(), AndroidUtil.NetworkType.NETWORK_ALL)) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.INVISIBLE);
		}
		Thread thread = new Thread(new Runnable() {			
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Drawable drawable = Drawable.createFromStream(in, "");
					in.close();
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The spinner is hidden before the tag check, so a stale result still
							// ends the loading display. A null drawable from undecodable data
							// keeps the placeholder.
							progressBar.setVisibility(View.INVISIBLE);
							// 画像を指定し直そうとしたimageViewに、再び同じimageをセットしようとしたときに、
							// 別のimageがセットされていたら、その画像は取り消す
							if(coverView.getTag().equals(imageTag)) {
								if(drawable != null) {
									coverView.setImageDrawable(drawable);
								}
							}
						}
					});
				} catch (IOException e) {
					// On a read failure only the spinner is hidden on the main thread; the
					// placeholder stays.
					DebugLog.logError(this.getClass().getSimpleName(),e.getMessage());
					e.printStackTrace();
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.INVISIBLE);
						}
					});
				}
			}
			
		});
		thread.start();
	}
	
}
