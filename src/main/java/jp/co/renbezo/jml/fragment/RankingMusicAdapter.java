/*
 * Pages a full list of ranked songs into the displayed list 15 at a time and binds each row's
 * rank, arrow icon, texts and feature icons. It also starts a thumbnail load for the row through
 * the owning fragment's LoaderManager. Each newly inflated row's thumbnail view gets a
 * ThumbnailHolder and a base loader id from nextLoaderId, and its thumbnail loads run under that
 * id plus 1000. loadNextPage reads items, so replaceItems must have supplied a list first.
 * destroyLoaders tears down both ids for every registered row.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.RankedSong;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.ThumbnailLoader;

/*
 * ランキング画面用アダプタ
 */
class RankingMusicAdapter extends ArrayAdapter<RankedSong> {

  /** 元データ */
  private List<RankedSong> items;

  /** リスト表示データ */
  private List<RankedSong> displayedItems;

  /** ビューホルダー */
  private class RowViewHolder {

    /** ランク */
    TextView rankText;

    /** 前回ランクとの比較 */
    ImageView upDownIcon;

    /** タイトル */
    TextView titleText;

    /** アーティスト */
    TextView artistText;

    /** タイアップ */
    TextView tieupText;

    /** 通常歌詞表示アイコン */
    ImageView normalIcon;

    /** ふりがな歌詞表示アイコン */
    ImageView rubyIcon;

    /** 歌詞同期データアイコン */
    ImageView sycIcon;

    /** 翻訳データ表示アイコン */
    ImageView transIcon;

    /** サムネ画像 */
    YouTubeThumbnailView jacketView;
  }

  /**
   * サムネイル
   */
  private class ThumbnailHolder {
    /**
     * Either view may be null, so every use below checks it first.
     */
    private YouTubeThumbnailView thumbnailView;
    private View progressView;

    public ThumbnailHolder(YouTubeThumbnailView thumbnailView, View progressView) {
      this.thumbnailView = thumbnailView;
      this.progressView = progressView;
    }

    public void requestThumbnail(final String thumbnailUrl) {
      startThumbnailLoad(thumbnailUrl);
    }

    /**
     * サムネイル画像読み込み開始
     */
    public void startThumbnailLoad(String url) {
      // A null or empty URL leaves the view as it is; getView has already put the placeholder
      // image on it before calling here.
      if (url == null || url.length() == 0) {
        // nothing to load
        return;
      }

      Bundle args = new Bundle();
      args.putString("url", url);

      // The loader id is the row's base id plus 1000, so the first inflated row (base 100) loads
      // under 1100. restartLoader replaces an earlier request for the same row, which matters when
      // a recycled row is rebound to another song. Nothing loads unless getView registered this
      // view in loaderIds.
      if (thumbnailView != null && loaderIds.containsKey(thumbnailView)) {
        int thumbnailLoaderId = loaderIds.get(thumbnailView) + 1000;
        // 画像読み込みを起動する
        fragment.getLoaderManager().restartLoader(thumbnailLoaderId, args, mCallbacksThumbnail);
      }
    }

    /**
     * サムネイル表示用Listener
     */
    private final LoaderManager.LoaderCallbacks<Drawable> mCallbacksThumbnail = new LoaderManager.LoaderCallbacks<Drawable>() {

      @Override
      public void onLoadFinished(Loader<Drawable> loader, Drawable drawable) {
        showThumbnail(loader, drawable);
      }

      /**
       * サムネイル読み込みLoader生成
       */
      @Override
      public Loader<Drawable> onCreateLoader(int id, Bundle args) {
        DebugLog.logVerbose(getClass().getSimpleName(), "mCallbacksThumbnail.onCreateLoader");
        // Returns null when no arguments were given; otherwise it shows the progress view before
        // the load starts.
        ThumbnailLoader ret = null;
        if (args != null) {
          if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
          }

          String url = args.getString("url");

          // The loader gets the application context rather than the fragment's.
          ret = new ThumbnailLoader(JmlApplication.getAppContext(), url);
        }
        return ret;
      }

      /**
       * 読み込み終了時取得したサムネイル画像を表示する
       */
      public void showThumbnail(Loader<Drawable> loader, Drawable drawable) {
        DebugLog.logVerbose(getClass().getSimpleName(), "mCallbacksThumbnail.onLoadFinished");
        // サムネイル
        if (thumbnailView != null) {
          // A null drawable gets the same placeholder image, scale type and background that
          // getView sets before a load.
          if (drawable != null) {
            thumbnailView.setImageDrawable(drawable);
          } else {
            // 画像が取れなかった場合NO IMAGEを表示
            thumbnailView.setImageResource(R.drawable.lyric_main_no_image);
            thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            thumbnailView.setBackgroundColor(placeholderColor);
          }
        }
        // The progress view shown in onCreateLoader is hidden here whether or not an image
        // arrived.
        if (progressView != null) {
          progressView.setVisibility(View.GONE);
        }
      }

      // A reset loader restores the placeholder so the row does not keep an image from a discarded
      // load.
      @Override
      public void onLoaderReset(Loader<Drawable> loader) {
        DebugLog.logVerbose(getClass().getSimpleName(), "mCallbacksThumbnail.onLoaderReset");
        if (thumbnailView != null) {
          // 画像が取れなかった場合NO IMAGEを表示
          thumbnailView.setImageResource(R.drawable.lyric_main_no_image);
          thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
          thumbnailView.setBackgroundColor(placeholderColor);
        }
        if (progressView != null) {
          progressView.setVisibility(View.GONE);
        }
      }
    };
  }

  /** サムネイル読み込み管理（サムネイルビューごと） */
  private HashMap<View, ThumbnailHolder> thumbnailHolders = new HashMap<View, ThumbnailHolder>();

  /**
   * Base loader id per inflated thumbnail view, starting at 100 and rising by one for each new
   * row; entries are never removed.
   */
  private HashMap<View, Integer> loaderIds = new HashMap<View, Integer>();
  private int nextLoaderId = 100;

  /**
   * Background colour shown behind the placeholder image.
   */
  private final int placeholderColor = Color.rgb(208, 215, 224);

  private LayoutInflater inflater;

  /** 呼び出し側のフラグメント(LoaderCallbacksの登録用) */
  private Fragment fragment;

  /**
   * コンストラクタ
   * @param fragment 呼び出し側のフラグメント
   * @param textViewResourceId Viewリソースid
   * @param displayedItems リスト
   */
  RankingMusicAdapter(Fragment fragment, int textViewResourceId, List<RankedSong> displayedItems) {
    // The ArrayAdapter is backed by the displayedItems list itself, so add() in loadNextPage
    // appends to that list and getCount() follows it.
    super(fragment.getActivity(), textViewResourceId, displayedItems);

    this.fragment = fragment;
    Context context = fragment.getActivity();
    this.displayedItems = displayedItems;
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * アダプタ内部の要素置き換え
   *
   * @param items 置き換える内容
   */
  public void replaceItems(List<RankedSong> items) {
    // The full list is kept by reference, the displayed list is emptied, and the first page is
    // shown at once.
    this.items = items;
    displayedItems.clear();
    loadNextPage();
  }

  /**
   * アクティブアイテムの総数を取得する
   *
   * @return アクティブアイテム総数
   */
  public int getTotalCount() {
    // Counts the full list, not the rows displayed so far; 0 before replaceItems.
    return (items != null ? items.size() : 0);
  }


  private static final int PAGE_SIZE = 15;

  /**
   * 表示リストに要素を追加する
   *
   * @return 追加された件数
   */
  public int loadNextPage() {
    int count = 0;
    // Starting at the displayed count lets each call continue where the last one stopped: with 40
    // items the calls add 0–14, 15–29, then 30–39 (returning 10), and after that return 0.
    int begin = getCount();

    for(int index = begin; index < begin + PAGE_SIZE && index < items.size(); ++index) {
      RankedSong song = items.get(index);
      add(song);
      ++count;
    }

    return count;
  }

  /*
   * (非 Javadoc)
   * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = null;
    RowViewHolder holder = null;
    ThumbnailHolder thumbnailHolder = null;

    // A new row inflates the layout, caches its child views in a holder stored as the tag, and
    // registers the thumbnail view; a recycled row reuses that holder.
    if (convertView == null) {
      view = inflater.inflate(R.layout.ranking_music_raw, parent, false);
      holder = new RowViewHolder();
      holder.rankText = (TextView)view.findViewById(R.id.text_rank);
      holder.upDownIcon = (ImageView)view.findViewById(R.id.image_up_down);
      holder.titleText = (TextView)view.findViewById(R.id.text_title);
      holder.artistText = (TextView)view.findViewById(R.id.text_artist);
      holder.tieupText = (TextView)view.findViewById(R.id.text_tieup);
      holder.normalIcon = (ImageView)view.findViewById(R.id.image_nrml);
      holder.rubyIcon = (ImageView)view.findViewById(R.id.image_ruby);
      holder.sycIcon = (ImageView)view.findViewById(R.id.image_syc);
      holder.transIcon = (ImageView)view.findViewById(R.id.image_trns);
      holder.jacketView = (YouTubeThumbnailView)view.findViewById(R.id.image_jacket);
      if (holder.jacketView != null) {
        holder.jacketView.setBackgroundColor(placeholderColor);
        thumbnailHolder = new ThumbnailHolder(holder.jacketView, view.findViewById(R.id.youtube_progress));
        thumbnailHolders.put(holder.jacketView, thumbnailHolder);
        loaderIds.put(holder.jacketView, nextLoaderId++);
      }
      view.setTag(holder);
    } else {
      view = convertView;
      holder = (RowViewHolder)view.getTag();
      // Stays null when the layout had no thumbnail view, which skips the thumbnail step below.
      thumbnailHolder = thumbnailHolders.get(holder.jacketView);
    }

    view.setBackgroundResource(R.drawable.list_stateful);

    RankedSong item = displayedItems.get(position);

    DebugLog.logVerbose(getClass().getSimpleName(), "lyricId:" + item.getSongId());

    holder.rankText.setText(String.valueOf(item.getRank()));

    // 前回ランクなし
    if (item.getPreRank() == 0) {
      holder.upDownIcon.setImageResource(R.drawable.a_icon_rankarw01);
    } else if (item.getPreRank() - item.getRank() == 0) {
      holder.upDownIcon.setImageResource(R.drawable.a_icon_rankarw03);

    } else if (item.getPreRank() - item.getRank() > 0) {
      holder.upDownIcon.setImageResource(R.drawable.a_icon_rankarw01);
    } else {
      holder.upDownIcon.setImageResource(R.drawable.a_icon_rankarw02);
    }

    holder.normalIcon.setImageResource(R.drawable.a_icon_list_lyrics_nrml_02);

    if (item.getHasTranslation()) {
      holder.transIcon.setImageResource(R.drawable.a_icon_list_lyrics_trns_02);
    } else {
      holder.transIcon.setImageResource(R.drawable.a_icon_list_lyrics_trns_01);
    }
    if (item.getHasRuby()) {
      holder.rubyIcon.setImageResource(R.drawable.a_icon_list_lyrics_ruby_02);
    } else {
      holder.rubyIcon.setImageResource(R.drawable.a_icon_list_lyrics_ruby_01);
    }

    if (item.getHasLyricSync()) {
      holder.sycIcon.setImageResource(R.drawable.a_icon_list_lyrics_syc_02);
    } else {
      holder.sycIcon.setImageResource(R.drawable.a_icon_list_lyrics_syc_01);
    }

    final String title = item.getTitle();
    final String artist = item.getArtist();
    final String tieup = item.getTieup();

    // Empty title or artist shows the no-data string; the tie-up is set as it is, even when empty.
    if (title.length() == 0) {
      holder.titleText.setText(R.string.other_no_data);
    } else {
      holder.titleText.setText(title);
    }

    if (artist.length() == 0) {
      holder.artistText.setText(R.string.other_no_data);
    } else {
      holder.artistText.setText(artist);
    }

    holder.tieupText.setText(tieup);

    // The placeholder is set before requesting so a recycled row never keeps the previous song's
    // image while loading or when the URL is empty.
    if (thumbnailHolder != null) {
      if (holder.jacketView != null) {
        holder.jacketView.setImageResource(R.drawable.lyric_main_no_image);
        holder.jacketView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        holder.jacketView.setBackgroundColor(placeholderColor);
      }
      thumbnailHolder.requestThumbnail(item.getThumbnailUrl());
    }
    return view;
  }

  /**
   * Destroys both the base id and the base+1000 thumbnail id for every row ever inflated.
   */
  public void destroyLoaders() {
    for (Map.Entry<View, Integer> entry : loaderIds.entrySet()) {
      fragment.getLoaderManager().destroyLoader(entry.getValue());
      fragment.getLoaderManager().destroyLoader(entry.getValue() + 1000);
    }
  }
}
