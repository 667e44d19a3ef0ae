/*
 * Adapts RankingListData for a ListView by placing a header row at position 0 and one row for each
 * entry after it. getCount therefore returns the entry count plus one, and content rows read entry
 * position - 1. The header shows the subtitle and memo; once the text is laid out, the header's
 * height is measured once, cached in headerHeight and applied to the background image. Content
 * rows keep a LyricViewHolder in the view tag, send every button tap to the RankingListFragment,
 * and tag each button with the entry index so the listener can find the entry.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.RankingListData;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.view.WrapTextView;

class RankingListAdapter extends ArrayAdapter<RankingListData.RankingEntry> {
    /**
     * The ordinals serve as the view type ids: 0 for the header and 1 for content.
     * getViewTypeCount returns 2, so both ids are valid for recycling.
     */
    enum ViewType {
        VIEW_TYPE_HEADER,    // タイトルキャプション
        VIEW_TYPE_CONTENTS,  // データ列
    }

    private RankingListData rankingData;
    private LayoutInflater inflater;
    // アイテムごとのOnClickListener処理を受け持つオブジェクト
    private RankingListFragment listener;
    // リスト用ヘッダービュー
    private View headerView;

    /**
     * Zero means the header has not been measured yet; the first measurement is kept for the
     * adapter's lifetime.
     */
    private int headerHeight = 0;

    // コンストラクタ
    RankingListAdapter(Context context, int itemId, RankingListData rankingData,
                       RankingListFragment listener) {
        // The base adapter holds the entry list, so getItem works with entry indices rather than
        // list positions.
        super(context, itemId, rankingData.getEntries());
        this.listener = listener;
        this.rankingData = rankingData;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // 表示するビューのタイプ
        int viewType = getItemViewType(position);

        if (viewType == ViewType.VIEW_TYPE_HEADER.ordinal()) {
            // The header is only built and filled when freshly inflated; a recycled header view is
            // returned unchanged.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.info_list_item_title, parent, false);
                // Once a height is cached, new headers take it right away, so they do not flash at
                // their default size.
                if (headerHeight > 0) {
                    ViewGroup.LayoutParams params = convertView.getLayoutParams();
                    params.height = headerHeight;
                    convertView.setLayoutParams(params);
                }
                headerView = convertView;
                // Posting waits until the header is attached, and the nested post on the text
                // block waits one more pass so its height reflects the newly set text.
                headerView.post(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout linearLayout = (LinearLayout) headerView.findViewById(R.id.text_layout);
                        ((WrapTextView) headerView.findViewById(R.id.title)).setText(rankingData.getSubtitle());
                        ((WrapTextView) headerView.findViewById(R.id.message)).setText(rankingData.getMemo());
                        linearLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                if (headerHeight == 0) {
                                    LinearLayout linearLayout = (LinearLayout) headerView.findViewById(R.id.text_layout);
                                    headerHeight = linearLayout.getHeight();
                                }
                                ImageView imageView = (ImageView) headerView.findViewById(R.id.back_image);
                                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                                params.height = headerHeight;
                                imageView.setLayoutParams(params);
                            }
                        });
                    }
                });
            }
        } else {
            // Viewのホルダーがまだない場合
            LyricViewHolder holder;
            // Standard holder reuse: views are looked up once per inflated row and then read back
            // from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.info_list_item, parent, false);
                holder = createViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (LyricViewHolder) convertView.getTag();
            }

            // インデックス0のヘッダービュー分を詰める
            bindViewHolder(holder, position - 1);
        }

        return convertView;
    }

    private LyricViewHolder createViewHolder(View v) {
        // 各ビューを取得する
        ImageView thumbImage = (ImageView) v.findViewById(R.id.badge_amazon);    // Amazonバナー
        ProgressBar spinner = (ProgressBar) v.findViewById(R.id.progress);
        ImageView coverImage = (ImageView) v.findViewById(R.id.thumbnail);       // ジャケット写真
        WrapTextView titleText = (WrapTextView) v.findViewById(R.id.title);
        WrapTextView artistText = (WrapTextView) v.findViewById(R.id.subtitle);
        WrapTextView updateText = (WrapTextView) v.findViewById(R.id.memo);
        ImageButton playButton = (ImageButton) v.findViewById(R.id.btn_list_kara);
        ImageButton prevButton = (ImageButton) v.findViewById(R.id.btn_list_kashi);
        ImageButton nextButton = (ImageButton) v.findViewById(R.id.btn_list_navi);

        // The progress spinner starts hidden.
        spinner.setVisibility(View.INVISIBLE);

        // 各ボタンにClickListenerを設定する
        coverImage.setOnClickListener(listener);
        thumbImage.setOnClickListener(listener);
        prevButton.setOnClickListener(listener);
        playButton.setOnClickListener(listener);
        nextButton.setOnClickListener(listener);

        LyricViewHolder holder = new LyricViewHolder();
        holder.thumbnailView = thumbImage;
        holder.coverView = coverImage;
        holder.progressBar = spinner;
        holder.titleView = titleText;
        holder.artistView = artistText;
        holder.albumView = updateText;
        holder.playButton = playButton;
        holder.prevButton = prevButton;
        holder.nextButton = nextButton;

        return holder;
    }

    private void bindViewHolder(LyricViewHolder holder, int position) {
        // リスト表示データの更新と設定
        final String LOG_TAG = this.getClass().getSimpleName();
        DebugLog.logVerbose(LOG_TAG, "updateListData(): " + position);
        try {
            RankingListData.RankingEntry entry = getItem(position);
            // The tags hold the entry index, not the list position, so the listener can pass them
            // straight to getItem.
            holder.coverView.setTag(position);
            holder.thumbnailView.setTag(position);
            holder.prevButton.setTag(position);
            holder.playButton.setTag(position);
            holder.nextButton.setTag(position);

            // タイトル文字列をセットする
            if (entry.getTitle() != null && !entry.getTitle().isEmpty())
                holder.titleView.setText(entry.getTitle());
            else
                holder.titleView.setText("");
            // アーティスト文字列をセットする
            if (entry.getSubTitle() != null && !entry.getSubTitle().isEmpty())
                holder.artistView.setText(entry.getSubTitle());
            else
                holder.artistView.setText("");
            // メモ文字列をセットする
            if (entry.getMemo() != null && !entry.getMemo().isEmpty())
                holder.albumView.setText(entry.getMemo());
            else
                holder.albumView.setText("");
            // 曲データの場合のみ
            if (entry.getSongNo() != null && !entry.getSongNo().isEmpty()) {
                // バナーは再生リンクURL設定の有無でON/OFFする。(先にバナーの表示/非表示を切り替え)
                if (entry.getItemLinkUrl() != null && !entry.getItemLinkUrl().isEmpty()) {
                    holder.thumbnailView.setVisibility(View.VISIBLE);
                    holder.coverView.setEnabled(true);
                } else {
                    holder.thumbnailView.setVisibility(View.INVISIBLE);
                    holder.coverView.setEnabled(false);
                }

                //  「歌詞」ボタンは常時表示とする
                holder.prevButton.setVisibility(View.VISIBLE);
                // 「カラオケ」ボタンはカラオケIDの設定があれば表示する。
                if (entry.getKaraokePlusId() != null && !entry.getKaraokePlusId().isEmpty()) {
                    holder.playButton.setVisibility(View.VISIBLE);
                } else {
                    holder.playButton.setVisibility(View.INVISIBLE);
                }
                // 「ナビ」ボタンは曲ナビIDの設定があれば表示する。
                if (entry.getKyokuNaviId() != null && !entry.getKyokuNaviId().isEmpty()) {
                    holder.nextButton.setVisibility(View.VISIBLE);
                } else {
                    holder.nextButton.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.coverView.setEnabled(false);
                // バナーは表示しない
                holder.thumbnailView.setVisibility(View.INVISIBLE);
                // 「歌詞」ボタンは非表示にする
                holder.prevButton.setVisibility(View.INVISIBLE);
                // 「カラオケ」ボタンは非表示にする
                holder.playButton.setVisibility(View.INVISIBLE);
                // 「ナビ」ボタンは非表示にする
                holder.nextButton.setVisibility(View.INVISIBLE);
            }


            // The entry index is passed along with the URL.
            holder.loadImage(entry.getImageUrl(), position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public int getCount() {
        // The extra count is the header row at position 0.
        return rankingData.getEntries().size() + 1;
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is a header; every other position is a content row.
        return position == 0 ? ViewType.VIEW_TYPE_HEADER.ordinal() : ViewType.VIEW_TYPE_CONTENTS.ordinal();
    }
}
