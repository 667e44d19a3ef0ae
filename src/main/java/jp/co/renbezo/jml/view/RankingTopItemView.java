/*
 * Shows one ranking entry as a tile with a YouTube thumbnail, a title prefixed by rank, an artist
 * line, and a tap area. The Fragment constructor inflates ranking_top_item and sets up a thumbnail
 * manager; createView then finds the child views and wires up the tap listener. setView fills in
 * the text and, when a network is available, restarts a loader under mLoaderId through the
 * Fragment's LoaderManager. The loader callbacks set the image or a placeholder and hide the
 * progress bar. clearView resets the tile for reuse, destroyView drops the child references, and
 * destroy removes the children and releases the manager.
 */
package jp.co.renbezo.jml.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.youtube.player.YouTubeThumbnailView;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.ThumbnailLoader;

public class RankingTopItemView extends LinearLayout{

	/**
	 * Owner of the LoaderManager used for thumbnails; only the Fragment constructor sets it.
	 */
	private Fragment mFragment = null;
	private Context mContext = null;
	/**
	 * Loader id for this tile, so restartLoader replaces only this tile's previous request.
	 */
	private int mLoaderId = -1;

	private YouTubeThumbnailManager mYouTubeThumbnailManager = null;
	private YouTubeThumbnailView mYouTubeThumbnail = null;
	private WrapTextView mTitleView = null;
	private WrapTextView mArtistView = null;
	private ProgressBar mProgressBar = null;

	private LinearLayout mTapShow = null;

	public RankingTopItemView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		LayoutInflater inflater = (LayoutInflater)LayoutInflater.from(context);

		// Inflated with no parent, so the layout's root layout_* attributes are not applied.
		View mainView = inflater.inflate(R.layout.ranking_top_item, null);

		this.addView(mainView);
	}

	public RankingTopItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RankingTopItemView(Fragment fragment, int resid, int loaderId) {
		this(fragment.getActivity(), null);

		mFragment = fragment;
		mContext = fragment.getActivity();
		mLoaderId = loaderId;

		// Only this constructor creates the manager; tiles built from XML skip thumbnail loading
		// in setView.
		mYouTubeThumbnailManager = new YouTubeThumbnailManager();
	}

	/**
	 * Must run after construction and before setView, since every setter checks these references
	 * for null.
	 */
	public void createView(OnClickListener listener, Object tag) {
		mTapShow = (LinearLayout)this.findViewById(R.id.tap_show);
		if (mTapShow != null) {
			mTapShow.setOnClickListener(listener);
			mTapShow.setTag(tag);
		}
		mYouTubeThumbnail = (YouTubeThumbnailView)this.findViewById(R.id.youtube_thumbnail);
		mTitleView = (WrapTextView)this.findViewById(R.id.title);
		mArtistView = (WrapTextView)this.findViewById(R.id.artist);
		mProgressBar = (ProgressBar)this.findViewById(R.id.progress_bar);
	}

	/**
	 * Returns the tile to an empty state: clicks disabled, placeholder image, progress bar hidden
	 * and blank texts.
	 */
	public void clearView() {
		if (mTapShow != null) {
			mTapShow.setClickable(false);
		}
		if (mYouTubeThumbnail != null) {
			mYouTubeThumbnail.setImageResource(R.drawable.lyric_main_no_image);
			mYouTubeThumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		hideProgressBar();
		setTitle("");
		setArtist("");
	}

	public void setView(int rank, String title, String artist, String youtube_url) {
		// When offline, no load starts and the bar is hidden, and the thumbnail keeps whatever it
		// showed before.
		if (AndroidUtil.isNetworkConnected(
				mContext, AndroidUtil.NetworkType.NETWORK_ALL) == true) {
			showProgressBar();
			// YouTubeサムネイル
			if (mYouTubeThumbnailManager != null) {
				mYouTubeThumbnailManager.setYouTubeThumbnail(youtube_url);
			}
		}else{
			hideProgressBar();
		}

		if (mTapShow != null) {
			mTapShow.setClickable(true);
		}

		// A null or empty title leaves the previous title text in place; rank 3 with "Song" shows
		// "3. Song".
		if ((title != null) && (title.length() > 0)) {
			setTitle(rank +  ". " + title);
		}
		// A null artist is shown as an empty string by setArtist.
		setArtist(artist);
	}

	/**
	 * Clears the listener, tag and texts so the tile no longer holds the caller's objects.
	 */
	public void destroyView() {
		if (mTapShow != null) {
			mTapShow.setOnClickListener(null);
			mTapShow.setTag(null);
			mTapShow = null;
		}
		mYouTubeThumbnail = null;
		if (mTitleView != null) {
			mTitleView.setText(null);
			mTitleView = null;
		}
		if (mArtistView != null) {
			mArtistView.setText(null);
			mArtistView = null;
		}
	}

	public void destroy() {
		removeAllViews();
		mFragment = null;
		mContext = null;
		mLoaderId = -1;
		mYouTubeThumbnailManager.destroy();
		mYouTubeThumbnailManager = null;
	}

	private void setTitle(String title) {
		if (mTitleView != null) {
			if (title == null) {
				title = "";
			}
			mTitleView.setText(title);
		}
	}

	private void setArtist(String artist) {
		if (mArtistView != null) {
			if (artist == null) {
				artist = "";
			}
			mArtistView.setText(artist);
		}
	}

	private void showProgressBar() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	private void hideProgressBar() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	public void setTapShowPadding(int padding) {
		if (mTapShow != null) {
			mTapShow.setPadding(padding, padding, padding, padding);
		}
	}

	public void setYouTubeThumbnailSize(int size) {
		if (mYouTubeThumbnail != null) {
			// Sets a square thumbnail; the view needs layout params, which the inflated layout
			// provides.
			ViewGroup.LayoutParams lp = mYouTubeThumbnail.getLayoutParams();
			lp.width = size;
			lp.height = size;
			mYouTubeThumbnail.setLayoutParams(lp);
		}
	}

	public WrapTextView getArtistView() {
		return mArtistView;
	}

	public LinearLayout getTapShow() {
		return mTapShow;
	}

	public class YouTubeThumbnailManager {
		private final static String KEY_YOUTUBE_THUMBNAIL_URL = "KEY_YOUTUBE_THUMBNAIL_URL";
		public YouTubeThumbnailManager() {
		}

		/**
		 * A null or empty URL starts no load, so the progress bar shown by setView is hidden right
		 * away.
		 */
		public void setYouTubeThumbnail(String youtube_url) {
			if (loadYouTubeThumbnail(youtube_url) == false) {
				hideProgressBar();
			}
		}

		public void destroy() {
			mCallbacksYouTubeThumbnail = null;
		}

		private boolean loadYouTubeThumbnail(String youtube_url) {
			boolean ret = false;
			if ((youtube_url != null) && (youtube_url.isEmpty() == false)) {
				Bundle bundle = new Bundle();
				bundle.putString(KEY_YOUTUBE_THUMBNAIL_URL, youtube_url);
				// restartLoader discards any pending load with this id and starts a new one with
				// the URL in the Bundle.
				mFragment.getLoaderManager().restartLoader(mLoaderId, bundle, mCallbacksYouTubeThumbnail);
				ret = true;
			}
			return ret;
		}

		private LoaderManager.LoaderCallbacks<Drawable> mCallbacksYouTubeThumbnail = new LoaderManager.LoaderCallbacks<Drawable>()
		{
			@Override
			public Loader<Drawable> onCreateLoader( int id, Bundle args )
			{
				DebugLog.logDebug( getClass().getSimpleName(), "Drawable - LoaderCallbacks" );
		    	ThumbnailLoader loader = null;
				// Without args no loader is created and null is returned.
				if( args != null )
				{
					String youtube_url = args.getString( KEY_YOUTUBE_THUMBNAIL_URL );
					loader = new ThumbnailLoader( mContext, youtube_url );
				}
				return loader;
			}

			@Override
			public void onLoadFinished( Loader<Drawable> loader, Drawable data )
			{

				DebugLog.logDebug( getClass().getSimpleName(), "Drawable - onLoadFinished" );

				// The loader is destroyed once its result arrives, so it neither keeps nor
				// delivers that result again.
				mFragment.getLoaderManager().destroyLoader( loader.getId() );

				// YouTubeサムネイル画像
				if( mYouTubeThumbnail != null )
				{
					// A null drawable means no image, so the placeholder is shown, fitted to
					// center.
					if( data != null )
					{
						mYouTubeThumbnail.setImageDrawable( data );
					}
					else
					{
						mYouTubeThumbnail.setImageResource( R.drawable.lyric_main_no_image );
						mYouTubeThumbnail.setScaleType( ImageView.ScaleType.FIT_CENTER );
					}
				}

				hideProgressBar();
			}

			@Override
			public void onLoaderReset( Loader<Drawable> data )
			{
				DebugLog.logDebug( getClass().getSimpleName(), "Drawable - onLoaderReset" );

				// YouTubeサムネイル画像
				if( mYouTubeThumbnail != null )
				{
					// On reset the tile goes back to the placeholder image.
					mYouTubeThumbnail.setImageResource( R.drawable.lyric_main_no_image );
					mYouTubeThumbnail.setScaleType( ImageView.ScaleType.FIT_CENTER );
				}

				hideProgressBar();
			}
		};
	}
}
