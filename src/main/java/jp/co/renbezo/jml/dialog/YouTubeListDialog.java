/*
 * Shows YouTube video entries in an AlertDialog list and reports the chosen video to the parent
 * fragment's YouTubeSelectListener as a YouTubeItem. Each row shows title, channel, duration and
 * view count, plus a thumbnail loaded asynchronously through the fragment's LoaderManager.
 * setItems stores the list in the arguments, where onCreateDialog reads it, and refills the
 * adapter if one already exists. Each newly inflated row gets its own loader id and
 * ThumbnailLoaderCallbacks bound to its thumbnail view, so recycling a row restarts that row's
 * loader with the new URL.
 */
package jp.co.renbezo.jml.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.YouTubeItem;
import jp.co.renbezo.jml.data.YouTubeVideosItem;
import jp.co.renbezo.jml.endpoint.ApiUrls;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.ThumbnailLoader;

/**
 * YouTube動画選択ダイアログ
 */
public class YouTubeListDialog extends DialogFragment
	implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

	/**
	 * ダイアログを作成して返す
	 * @return ダイアログ
	 */
	public static YouTubeListDialog newInstance(String title) {
		YouTubeListDialog dialog = new YouTubeListDialog();
		
		Bundle b = new Bundle();
		b.putString("TITLE", title);
		dialog.setArguments(b);
		
		return dialog;
	}

	/**
	 * Created in onCreateDialog and set to null after a selection reported to a listener, or after
	 * a cancel; onClick checks it for null.
	 */
	private YouTubeVideosAdapter adapter;

	/**
	 * 選択肢の設定
	 * @param items 選択肢
	 */
	public void setItems(ArrayList<YouTubeVideosItem> items) {
		// The list is stored in the arguments because onCreateDialog reads ITEMS from there, so
		// calling setItems before the dialog is created still supplies the rows.
		getArguments().putParcelableArrayList("ITEMS", items);

		// アダプタに追加
		if(adapter != null) {
			// Turning off notify-on-change keeps clear and each add quiet, so the list redraws
			// once at notifyDataSetChanged. That call also turns notify-on-change back on.
			adapter.setNotifyOnChange(false);
			adapter.clear();
			for(YouTubeVideosItem item : items)
				adapter.add(item);

			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Bundle b = getArguments();
		String title = b.getString("TITLE");
		if(title != null && title.length() != 0)
			builder.setTitle(title);

		ArrayList<YouTubeVideosItem> items = b.getParcelableArrayList("ITEMS");
		
		// The adapter gets the list held in the arguments. The layout id passed here is not the
		// one rows use, because getView inflates its own layout.
		adapter = new YouTubeVideosAdapter(getActivity(),
				R.layout.youtube_list_item, items);
		
		// This fragment serves as both the item-click listener and the cancel listener of the
		// dialog.
		builder.setAdapter(adapter, this); 
		builder.setOnCancelListener(this);

		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// 選択された動画を通知する
		if(adapter != null) {
			// which is the tapped row's index in the adapter.
			YouTubeVideosItem item = adapter.getItem(which);

			Fragment parent = getParentFragment();
			if(parent instanceof YouTubeSelectListener) {
				String videoId = item.getVideoId();
				String title = item.getTitle();
				String channelTitle = item.getChannelTitle();
				String thumbnailurl = item.getThumbnailUrl();
				String tag = item.getTag();
				String publishedAt = item.getPublishedAt();

				// Each field of the list entry is copied into a YouTubeItem, whose builder takes
				// the video id as its required value.
				YouTubeItem youTubeItem = (new YouTubeItem.YouTubeItemBuilder(videoId))
						.title(title)
						.channelTitle(channelTitle)
						.publishedAt(publishedAt)
						.tag(tag)
						.thumbnailUrl(thumbnailurl)
						.build();
				
				((YouTubeSelectListener) parent).onVideoSelected(this, youTubeItem);
				// This runs only after a listener was notified; a later click finds adapter null
				// and does nothing.
				adapter.release();
				adapter = null;
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Releases and drops the adapter when the dialog is cancelled, for example by the back
		// key.
		adapter.release();
		adapter = null;
	}

	/**
	 * 動画リストアダプタ
	 */
	private class YouTubeVideosAdapter extends ArrayAdapter<YouTubeVideosItem>
		implements YouTubeThumbnailView.OnInitializedListener {

		/**
		 * Loader ids count up from 1000, one per inflated row; for example, the first three rows
		 * get 1000, 1001 and 1002. Recycled rows keep the id they were given.
		 */
		private int nextLoaderId = 1000;

		private final LayoutInflater inflater;

		// サムネイルローダの設定用	 サムネイルビュー / Loaderコールバックインスタンス(ThumbnailLoaderCallbacks)
		private Map<View, ThumbnailLoaderCallbacks> callbacksByView;
		// サムネイルローダの設定用	 サムネイルビュー / LoaderID
		private Map<View, Integer> loaderIdByView;


		public YouTubeVideosAdapter(Context context, int resourceId, List<YouTubeVideosItem> items) {
			super(context, resourceId, items);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Both maps are keyed by the thumbnail view object, so each row's view keeps one
			// callbacks instance and one loader id for as long as it exists.
			callbacksByView = new HashMap<View, ThumbnailLoaderCallbacks>();
			loaderIdByView = new HashMap<View, Integer>();
		}

		public void release() {
		}

	 	@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	 		// 指定したposition(項目)にviewがnullならレイアウトをインフレート(inflate)して作る
	 		// Viewはリストのテンプレートの設定（レイアウト等）がされているビュー
	 		// inflate = レイアウトを画面に表示可能なメモリ上の状態状態にすること
	 		View view = convertView;
	 		YouTubeItemHolder holder;
	 		if(convertView == null) {
	 			// attachToRoot is false because the list adds the row itself.
	 			view = inflater.inflate(R.layout.youtube_list_item2,parent, false);
	 			holder = new YouTubeItemHolder();
	 			holder.titleView = (TextView) view.findViewById(R.id.text_title);
	 			holder.channelView = (TextView) view.findViewById(R.id.text_channel);
	 			holder.viewCountView = (TextView) view.findViewById(R.id.text_viewcount);
				holder.thumbnail = (YouTubeThumbnailView) view.findViewById(R.id.image_thumbnail);
				// The thumbnail view is initialized only when a non-empty key is available; the
				// image shown in it still comes from the loader started below.
				String key = ApiUrls.getMapApiKey();
				if(key != null && !key.isEmpty())
					holder.thumbnail.initialize(key, this);

				holder.durationView = (TextView) view.findViewById(R.id.text_duration);

				// The callbacks hold this view, so a finished load draws into the row that started
				// it.
				ThumbnailLoaderCallbacks thumbnailCallback = new ThumbnailLoaderCallbacks(holder.thumbnail  );

				callbacksByView.put(holder.thumbnail, thumbnailCallback);
				loaderIdByView.put(holder.thumbnail, nextLoaderId);
				nextLoaderId++;
				view.setTag(holder);
	 		}
	 		else {
	 			holder = (YouTubeItemHolder) view.getTag();
	 		}

			YouTubeVideosItem game = getItem(position);
			holder.titleView.setText(game.getTitle());
			holder.channelView.setText(game.getChannelTitle());
			holder.durationView.setText(game.getDurationText());
			holder.viewCountView.setText("再生回数 " + game.getViewCount() + " 回");
			// The placeholder is set before the load starts, so a recycled row does not keep
			// showing the previous video's thumbnail while the new one loads.
			holder.thumbnail.setTag(game.getVideoId());
			holder.thumbnail.setImageResource(R.drawable.lyric_main_no_image);
			if (callbacksByView != null) {
				loadThumbnail(game.getThumbnailUrl(),holder.thumbnail);
			}
			return view;
	 	}

		/**
	     * サムネイルURLの読み込み用Loaderを作成
	     */
		private void loadThumbnail(String thumbnailurl,View view) {
			DebugLog.logVerbose(getClass().getSimpleName(), "loadYouTubeThumbnailWithURL url:"+ thumbnailurl);

			//サムネイルのURLがnullの場合は、ロードできないので処理しない
			if (thumbnailurl == null || thumbnailurl.length() == 0) {
				return ;
			}

	        Bundle args = new Bundle();
			args.putString("url", thumbnailurl);

			// Only views registered in getView have a loader id. restartLoader with the same id
			// drops this row's earlier request and starts a new one for the new URL.
			if (loaderIdByView.containsKey(view)) {
	                int loaderId = loaderIdByView.get(view);
	                ThumbnailLoaderCallbacks callbacks = callbacksByView.get(view);
	                DebugLog.logVerbose(getClass().getSimpleName(), "loadYouTubeThumbnailWithURL : loading , loaderID ="+loaderId);
	                getLoaderManager().restartLoader(loaderId, args, callbacks);

	        }
	     }

		@Override
		public void onInitializationSuccess(
			       YouTubeThumbnailView thumbnail,
			       YouTubeThumbnailLoader loader) {
	    }

		@Override
	    public void onInitializationFailure(YouTubeThumbnailView thumbnail,
			       YouTubeInitializationResult error) {
	    }


	    /**
	     *	YouTube動画サムネイルデータ保有クラス
	     */
	    private class YouTubeItemHolder {
	    	YouTubeThumbnailView   thumbnail;
	    	TextView titleView;
	    	TextView channelView;
	    	TextView viewCountView;
			TextView durationView;

	    }

	}

	/**
	 * YouTubeのサムネイルロード用コールバック
	 */
	class ThumbnailLoaderCallbacks implements LoaderManager.LoaderCallbacks<Drawable> {
	    /**
	     * The thumbnail view of the row these callbacks were made for; it stays the same view
	     * across recycling.
	     */
	    private YouTubeThumbnailView thumbnailView = null;


		public ThumbnailLoaderCallbacks(YouTubeThumbnailView thumbnailView) {
			this.thumbnailView = thumbnailView;
	    }

		@Override
		public Loader<Drawable> onCreateLoader(int arg0, Bundle args) {
			DebugLog.logVerbose(getClass().getSimpleName(), "onCreateLoader");

			Loader<Drawable> imgLoader = null;

			// Without arguments no loader is created, and null is returned.
			if(args!=null) {
				String url = args.getString("url");

				imgLoader = (Loader<Drawable>) new ThumbnailLoader(getActivity(), url);
			}

			return imgLoader;
		}

		@Override
		public void onLoadFinished(Loader loader, Drawable thumbnail) {
		  showThumbnail(loader, (Drawable) thumbnail);
		}


		public void showThumbnail(Loader<Drawable> loader,
            								Drawable thumbnail) {
		// After drawing the result, the loader is destroyed by its id. The next getView for this
		// row calls restartLoader with that same id, which creates a fresh loader.
		DebugLog.logVerbose(getClass().getSimpleName(), "onLoadFinished");

		if (thumbnailView != null) {
			// A null drawable means the load produced nothing, so the placeholder is shown scaled
			// to fit.
			if (thumbnail != null) {
	        	//サムネイルロード成功時
	        	thumbnailView.setImageDrawable(thumbnail);
	        } else {
	            //ダミーの画像を表示
	            thumbnailView.setImageResource(R.drawable.lyric_main_no_image);
	            thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	        }
		}
		//使用が終わったのでloaderを廃棄
		getLoaderManager().destroyLoader(loader.getId());
		}


		
		@Override
		public void onLoaderReset(Loader loader) {
			DebugLog.logVerbose(getClass().getSimpleName(), "onLoaderReset");

			// On reset the placeholder is restored and the loader destroyed, the same way as after
			// a finished load.
			if (thumbnailView != null) {
	            //ダミーの画像を表示
	            thumbnailView.setImageResource(R.drawable.lyric_main_no_image);
	            thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	        }
			//使用が終わったのでloaderを廃棄
			getLoaderManager().destroyLoader(loader.getId());

		}

	  }

	/**
	 * YouTube選択通知リスナ
	 */
	public interface YouTubeSelectListener {
		/**
		 * 動画選択通知
		 * @param dialog ダイアログ
		 * @param item 選択された動画
		 */
		void onVideoSelected(YouTubeListDialog dialog, YouTubeItem item);
	}
}
