/*
 * Shows the info tab's top list: a banner header row followed by staff-pickup items, all read from
 * AppPreferences rather than fetched here. loadItems runs on every onResume and on refresh. It
 * clears the adapter, gives the stored banners to the header's BannerManager, parses the stored
 * pickups, drops those outside their start/end window and refills the list. An empty banner or
 * pickup set resets the config date in AppPreferences. Row taps open a ranking list, a lyrics
 * player or a URL, and onClick sends fixed buttons and banner views to openUrl. The scroll
 * position is saved in onDestroyView and applied when the view is recreated, while the header's
 * banners are stopped, cleared and hidden across onPause, onDestroyView and onDestroy.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.adapter.StaffPickupAdapter;
import jp.co.renbezo.jml.loader.BannerManager;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.Banner;
import jp.co.renbezo.jml.data.RankingListData;
import jp.co.renbezo.jml.data.StaffPickup;
import jp.co.renbezo.jml.data.StaffPickUpJson2;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.ResourceUtil;
import jp.co.renbezo.jml.util.FlurryUtil.InfoTracker;
import jp.co.renbezo.jml.util.BannerUtil.BannerParser;

import org.json.JSONException;

/**
 * 「インフォ」タブトップ画面Fragment
 */
public class TopInfoFragment extends BaseScreenFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /** 一覧のスクロール位置 */
    private final ScrollPosition scrollPosition = new ScrollPosition();

    /**
     * Held by the fragment, not the view, so the position outlives onDestroyView and is applied in
     * createContentView; both values start at 0, the top of the list.
     */
    private class ScrollPosition {
        public int firstVisiblePosition = 0;
        public int topOffset = 0;
    }

    /** 一覧ヘッダ用のアイテム */
    private StaffPickup headerItem = null;

    /**
     * The pickups from the last loadItems after expired ones are removed; null when the stored
     * JSON failed to parse.
     */
    private List<StaffPickup> staffPicks = null;

    /** 一覧のAdapter */
    private StaffPickupAdapter adapter = null;

    /** 一覧 */
    private ListView listView = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setAdVisible(false);
        setTitle(ResourceUtil.getString(R.string.title_main));

        // Created once per fragment instance, before any view exists, so every recreated view
        // reuses the same header item and adapter.
        headerItem = new StaffPickup(this);
        adapter = new StaffPickupAdapter(this, new ArrayList<StaffPickup>());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.info_top, container, false);
        if (view != null) {
            listView = (ListView)view.findViewById(R.id.listview);
            if (listView != null) {
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(this);
                // On first creation this scrolls to position 0 with offset 0; later it restores
                // what onDestroyView saved.
                listView.setSelectionFromTop(scrollPosition.firstVisiblePosition, scrollPosition.topOffset);
            }
        }
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so banner and pickup data stored in AppPreferences while paused
        // shows up without an explicit refresh.
        loadItems();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
        if (headerItem != null) {
            BannerManager bm = headerItem.getDetail();
            if (bm != null)
                bm.stopAutoScroll();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (headerItem != null) {
            BannerManager bBanner = headerItem.getDetail();
            if(bBanner != null)
                bBanner.clearBanners();
        }

        if (listView != null) {
            // The offset is the first visible child's top; when there is no child, the earlier
            // offset is kept.
            scrollPosition.firstVisiblePosition = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            if (v != null) {
                scrollPosition.topOffset = v.getTop();
            }
            // Only the view reference is dropped; the adapter and header item are kept for the
            // next view.
            listView = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (headerItem != null) {
            BannerManager b = headerItem.getDetail();
            if (b != null)
                b.hide();
            // After this, loadItems adds no header row.
            headerItem = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_info_top_campaign:
                openUrl(ResourceUtil.getString(R.string.url_info_top_campaign), "");
                break;
            case R.id.btn_info_top_feature:
                openUrl(ResourceUtil.getString(R.string.url_info_top_feature), "");
                break;
            case R.id.btn_info_top_interview:
                openUrl(ResourceUtil.getString(R.string.url_info_top_interview), "");
                break;
            default:
                Object o = v.getTag();
                // A view reaches this branch only if its tag holds a Banner, and any other view is
                // ignored; the banner's web URL is opened with its label as title, while its link
                // URL is the one tracked.
                if (o != null && o instanceof Banner) {
                    Banner banner = (Banner)o;
                    openUrl(banner.getWebUrl(), banner.getLabel());

                    // タップイベント送信
                    InfoTracker.logBannerTap(banner.getLinkUrl());
                }
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        StaffPickup staffPickup = (StaffPickup)parent.getItemAtPosition(position);

        // Position 0 is the banner header that loadItems adds first, so taps on it do nothing; the
        // cast above runs first, which works because the header is itself a StaffPickup.
        if (position == 0) {
            return;
        }

        // タイプごとに画面遷移
        if (staffPickup.getType() != null) {
            switch (staffPickup.getType()) {
                case RANKING_TOP:
                    // ランキングトップの場合
                    // ランキング一覧画面へ
                    RankingListData extras = new RankingListData(
                            staffPickup.getTitle(),
                            staffPickup.getListTitle(),
                            staffPickup.getListMessage(),
                            staffPickup.getImageUrl(),
                            staffPickup.getList());
                    Bundle args2 = new Bundle();
                    args2.putSerializable("KEY_RANKING_DATA", extras);
                    args2.putString("KEY_PREV_VIEW_TYPE", "PREV_VIEW_TYPE_INFO");
                    Fragment fragment2 = Fragment.instantiate(JmlApplication.getAppContext(), RankingListFragment.class.getName());
                    fragment2.setArguments(args2);
                    this.addChildFragment(RankingListFragment.class.getSimpleName(), fragment2);
                    break;
                case LYRIC:
                    // 歌詞の場合
                    // 歌詞画面へ
                    Bundle args = new Bundle();
                    args.putInt("KEY_DISPLAY_MODE", 0);
                    args.putLong("KEY_LYRIC_ID", Long.valueOf(staffPickup.getSongNo()));
                    args.putString("KEY_FROM", "Info");
                    Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), LyricsPlayerFragment.class.getName());
                    fragment.setArguments(args);
                    this.addChildFragment(LyricsPlayerFragment.class.getSimpleName(), fragment);
                    break;
                case BROWSER:
                    // Web画面
                    openUrl(staffPickup.getUrl(), staffPickup.getTitle());
                    break;
                default:
                    break;
            }

            // タップイベントを送信
            if (staffPickup.getImageUrl() != null && staffPickup.getImageUrl().length() > 0) {
                InfoTracker.logInfoTopItem(staffPickup.getImageUrl());
            }
        }
    }

    /**
     * リフレッシュ処理を行う
     */
    public void refresh() {
        loadItems();
    }

    /**
     * ListViewに表示アイテムを読み込む。
     */
    private void loadItems() {
        // adapter is null only before onCreate; each call then rebuilds the list from scratch by
        // clearing it first.
        if(adapter == null)
            return;

        adapter.clear();

        String bannerJson = AppPreferences.getInfoTopBanner(JmlApplication.getAppContext());
        List<Banner> banners = BannerParser.parseBannerList(bannerJson);
        // banners must be non-null here, since size() is called without a check.
        if (banners.size() == 0) {
            // バナー情報が空の場合はリセットする
            AppPreferences.resetConfigDate(JmlApplication.getAppContext());
        }

        if(headerItem != null) {
            BannerManager manager = headerItem.getDetail();
            // manager is used without a null check, so getDetail must return a BannerManager here,
            // unlike in the lifecycle methods, which do check it.
            manager.setBanners(banners);
            adapter.add(headerItem);
        }

        // loadStaffPicks returns null on a parse error; removeExpired and the size check below
        // both allow for that.
        staffPicks = loadStaffPicks(getContext());
        removeExpired();
        if (staffPicks != null && staffPicks.size() > 0) {
            adapter.addAll(staffPicks);
        }

        // アダプタ変更通知
        adapter.notifyDataSetChanged();
    }

    /**
     * 指定したURLを開く
     *
     * @param url 開くURL
     * @param android_title Android用アプリ内ブラウザのタイトル。 
     */
    private void openUrl(final String url, final String android_title) {

        if(url == null || url.isEmpty()) {
            DebugLog.logWarning(this.getClass().getSimpleName(), "URLが不正");
            return;
        }

        try {
            if(url.startsWith("http://") || url.startsWith("https://")) {
                // アプリ内ブラウザで表示

                // Androidのアプリ内ブラウザ表示タイトルがなければエラー
                if(android_title == null) {
                    DebugLog.logWarning(this.getClass().getSimpleName(), "アプリ内ブラウザ表示タイトルが不正");
                    return;
                }

                Bundle args = new Bundle();
                args.putString("KEY_SCREEN_TITLE", android_title);
                args.putString("KEY_URL", url);
                Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), WebViewFragment.class.getName());
                fragment.setArguments(args);
                this.addChildFragment(WebViewFragment.class.getSimpleName(), fragment);
            } else {
                // デフォルトブラウザで表示

                if(url.startsWith("browser://") || url.startsWith("browser-ssl://")) {
                    String changeUrl = url;
                    if(url.startsWith("browser-ssl://")) {
                        changeUrl = changeUrl.replace("browser-ssl://", "https://");
                    } else {
                        changeUrl = changeUrl.replace("browser://", "http://");
                    }

                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);;
                    intent.setData(Uri.parse(changeUrl));
                    startActivity(intent); // デフォルトブラウザを起動する。
                } else {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);;
                    intent.setData(Uri.parse(url));
                    startActivity(intent); // デフォルトブラウザを起動する。
                }
            }
        } catch (Exception e) {
            // If no activity handles the intent, startActivity throws and the error is only
            // logged.
            DebugLog.logError(this.getClass().getSimpleName(), e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * インフォトップの特集情報を取得する。 
     */
    private List<StaffPickup> loadStaffPicks(Context context) {
        // Returns an empty list when nothing is stored, null when parsing throws, and the parsed
        // list otherwise; an empty or null result also resets the config date.
        List<StaffPickup> staffs = new ArrayList<>();

        // 特集情報を取得してParseする
        String staffPickUpStr = AppPreferences.getInfoTopStaffPickup(context);
        if (staffPickUpStr != null && staffPickUpStr.length() > 0) {
            DebugLog.logDebug(this.getClass().getSimpleName(), "StaffPickUpData: " + staffPickUpStr);

            // Set to null before parsing so that a JSONException yields null rather than the empty
            // list.
            staffs = null;
            try {
                staffs = StaffPickUpJson2.parseStaffPickUpList(staffPickUpStr);
            } catch (JSONException e) {
                DebugLog.logError(this.getClass().getSimpleName(), e.getMessage());
                e.printStackTrace();
            }
        }

        if(staffs == null || staffs.size() == 0) {
            // 特集情報が空の場合はリセットする
            AppPreferences.resetConfigDate(context);
        }

        return staffs;
    }

    /**
     * 期限切れ特集情報を削除する
     */
    private void removeExpired() {

        try {

            if (staffPicks != null) {
                Iterator<StaffPickup> itr = staffPicks.iterator();
                while (itr.hasNext()) {
                    StaffPickup staffPick = itr.next();

                    // Dates must be in yyyy-MM-dd HH:mm:ss form and are read in the device's
                    // default time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
                    Date now = new Date();
                    Date startDate = null;
                    Date endDate = null;

                    String strStartDate = staffPick.getStartDate();
                    if (strStartDate != null && !strStartDate.isEmpty()) {
                        startDate = sdf.parse(strStartDate);
                    }
                    String strEndDate = staffPick.getEndDate();
                    if (strEndDate != null && !strEndDate.isEmpty()) {
                        endDate = sdf.parse(strEndDate);
                    }

                    // An item is removed only when now is strictly before a non-empty start or
                    // strictly after a non-empty end; a blank date leaves that side open, and a
                    // start or end equal to now keeps the item.
                    if (startDate != null && now.compareTo(startDate) < 0) {
                        // 開始日前なら対象から外す
                        itr.remove();
                    }
                    else if (endDate != null && now.compareTo(endDate) > 0) {
                        // 終了日後なら対象から外す
                        itr.remove();
                    }
                }
            }
        } catch (ParseException e) {
            // A single unparsable date stops the loop; items already removed stay removed, and the
            // rest are kept without being checked.
            DebugLog.logError(this.getClass().getSimpleName(), e.getMessage());
            e.printStackTrace();
        }
    }
}
