/*
 * Shows the daily ranking for one of four genre ids (0, 10000002, 10000003, 10000017), each with
 * its own tab title, cached JSON copy and next-update time in AppPreferences. loadTab clears the
 * sections, then checks readiness, network and expiry. It sends a request and shows progress only
 * when the genre has expired; otherwise it shows the cache. Results arrive in onVisibilityEvent,
 * which caches them, schedules the next update for 08:00 the following day and displays them,
 * falling back to the cache when nothing usable came back. onCreate zeroes all four update times
 * once if the stored version marker is missing or older than "4.7.0".
 */
package jp.co.renbezo.jml.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.RankedSong;
import jp.co.renbezo.jml.data.RankingJson;
import jp.co.renbezo.jml.loader.RankingRequest;
import jp.co.renbezo.jml.util.ApiResult;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.JmlUtil;

import org.json.JSONException;

/**
 * ランキングTOP
 */
public class RankingTopFragment extends BaseScreenFragment {

  /**
   * Set in onCreate and cleared in onDestroy; the preference helpers below depend on it.
   */
  private Context context = null;

  /**
   * Genre id to title string resource; getString(tabTitleIds.get(genre)) needs the genre to be one
   * of these four keys.
   */
  private HashMap<Integer,Integer> tabTitleIds = null;

  /** 指定ビューのサブコントローラ */
  private List<ViewActions> sections = null;

  /** APIリクエスト発行コントローラ */
  private RankingRequest rankingApi = null;

  private RankingTabController listTab = null;

  /** 画面の「ランキング」表示部 */
  private RankingPresenter tabView2 = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    context = getActivity();

    setTitle(context.getString(R.string.title_ranking));

    tabTitleIds = new HashMap<Integer,Integer>();
    tabTitleIds.put(0, R.string.ranking_tab_all);
    tabTitleIds.put(10000002, R.string.ranking_tab_anime);
    tabTitleIds.put(10000003, R.string.ranking_tab_western_music);
    tabTitleIds.put(10000017, R.string.ranking_tab_vocaloid);

    // Sections are notified in insertion order, list tab first, then the ranking presenter.
    sections = new ArrayList<ViewActions>();

    rankingApi = new RankingRequest(this);

    listTab = new RankingTabController(this);
    sections.add(listTab);

    tabView2 = new RankingPresenter(this);
    sections.add(tabView2);

    // A zero update time is always in the past, so isExpired returns true and each genre is
    // fetched again; storing the version marker keeps this from running on later creations.
    if (needsMigration()) {
      AppPreferences.setRankingAllNextUpdateDate(context, 0L);
      AppPreferences.setRankingAnimeNextUpdateDate(context, 0L);
      AppPreferences.setRankingWesternMusicNextUpdateDate(context, 0L);
      AppPreferences.setRankingVocaloidNextUpdateDate(context, 0L);
      AppPreferences.setRankingDataForcingAppVer(context, "4.7.0");
    }
  }

  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.ranking_top, container, false);

    // 生成画面に紐づく子コントローラに状態を通知する
    if (sections != null) {
      for(ViewActions view : sections) {
        view.attachView(root);
      }
    }

    return root;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Every resume reloads the genre currently selected in the presenter.
    reloadTab();
  }

  @Override
  public void onPause() {
    super.onPause();
    if (rankingApi != null) {
      // Pending ranking requests are dropped when the screen pauses; onResume issues a new one
      // through reloadTab.
      rankingApi.destroyLoaders();
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // 生成画面に紐づく子コントローラに状態を通知する
    if (sections != null) {
      for(ViewActions view : sections) {
        view.detach();
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    context = null;

    if (sections != null) {
      for(ViewActions view : sections) {
        view.release();
      }
      sections = null;
    }
    rankingApi = null;

    listTab = null;
    tabView2 = null;
  }

  /*
   * (非 Javadoc)
   * @see jp.co.renbezo.jml.fragment.BaseScreenFragment#onVisibilityEvent(int, boolean)
   */
  @Override
  public void onVisibilityEvent(int loaderId, boolean isFinished) {
    super.onVisibilityEvent(loaderId, isFinished);

    // 非同期処理結果の取得
    List<RankedSong> result = null;

    // A finished flag skips reading the result, so the code falls through to the cached ranking.
    // Only status 200 counts as success; other statuses show the response message, if there is
    // one, as a toast.
    if (!isFinished && rankingApi != null) {
      ApiResult<List<RankedSong>> apiResp = rankingApi.getResult(loaderId);
      if (apiResp != null) {
        if (apiResp.getStatusCode() == 200) {
          result = apiResp.getBody();
        } else {
          // API実行結果がエラーの場合、表示する項目はない
          String message = apiResp.getMessage();
          if (message != null && !message.isEmpty()) {
            Toast.makeText(JmlApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
          }
        }
      }
    }

    if (tabView2 != null) {
      // The genre is read from the presenter when the result arrives, not taken from the request.
      int tabGenre = tabView2.getGenreId();
      if (result != null) {
        // The fresh list is stored before the expiry moves forward, so a later offline load shows
        // this data.
        cacheRanking(tabGenre, result);
        scheduleNextRefresh(tabGenre);

        // APIレスポンスで取得できたデータを画面に表示
        String title = getString(tabTitleIds.get(tabGenre));
        tabView2.applyRanking(tabGenre, title, result);
      } else {
        // 取得できなかった場合、キャッシュデータを表示
        List<RankedSong> songs = loadCachedRanking(tabGenre);
        if (songs != null) {
          String title = getString(tabTitleIds.get(tabGenre));
          tabView2.applyRanking(tabGenre, title, songs);
        }
      }
    }

    // The progress view is hidden on every path, success or fallback.
    View root = getView();
    if (root != null) {
      View progress = root.findViewById(R.id.layout_progress);
      if (progress != null) {
        progress.setVisibility(View.GONE);
      }
    }
  }

  public void reloadTab() {
    if (tabView2 != null) {
      loadTab(tabView2.getGenreId());
    }
  }

  public void loadTab(final int tabGenre) {

    // Sections are refreshed and the ranking area reset before the gates below, so the old list is
    // cleared even when nothing is loaded.
    if (sections != null) {
      for(ViewActions view : sections) {
        view.refresh();
      }
    }

    if (tabView2 != null) {
      // ランキング表示エリア
      tabView2.resetRanking(tabGenre);
    }

    if (!isReadyToLoad()) {
      return;
    }

    // Offline, the cache is shown without checking expiry; it may be null when nothing was stored
    // or parsing failed.
    if (!AndroidUtil.isNetworkConnected(context, AndroidUtil.NetworkType.NETWORK_ALL)) {
      // ネットワークに接続していない
      List<RankedSong> songs = loadCachedRanking(tabGenre);
      if (tabView2 != null) {
        String title = getString(tabTitleIds.get(tabGenre));
        tabView2.applyRanking(tabGenre, title, songs);
      }
      Toast.makeText(context, R.string.other_no_connect, Toast.LENGTH_LONG).show();
      return;
    }

    // A false result means the data has not expired or there is no request object, so the cached
    // copy is shown instead.
    if (requestRanking(tabGenre)) {
      View root = getView();
      if (root != null) {
        View progress = root.findViewById(R.id.layout_progress);
        if (progress != null) {
          progress.setVisibility(View.VISIBLE);
        }
      }
    } else {
      // キャッシュデータを表示
      List<RankedSong> songs = loadCachedRanking(tabGenre);
      if (tabView2 != null) {
        String title = getString(tabTitleIds.get(tabGenre));
        tabView2.applyRanking(tabGenre, title, songs);
      }
    }
  }

  private boolean requestRanking(int tabGenre) {
    boolean ret = false;

    // Only an expired genre sends a request for the daily ranking.
    if (isExpired(tabGenre) && rankingApi != null) {
      ret = rankingApi.request(0, tabGenre, "daily", 3, 3);
    }
    return ret;
  }

  /**
   * 次の更新日時＝次の日の08:00に設定する
   */
  private void scheduleNextRefresh(int genreId) {
    // Always targets the next calendar day at 08:00:00, even before 08:00 today; a save at 07:00
    // on day N expires at 08:00 on day N+1. Milliseconds keep their current value because set()
    // does not touch that field.
    Calendar nextDate = Calendar.getInstance();
    nextDate.setTimeInMillis(System.currentTimeMillis());
    nextDate.add(Calendar.DAY_OF_MONTH, 1);
    int year = nextDate.get(Calendar.YEAR);
    int month  = nextDate.get(Calendar.MONTH);
    int day = nextDate.get(Calendar.DAY_OF_MONTH);

    Calendar next8am = Calendar.getInstance();
    next8am.set(year, month, day, 8, 0, 0);

    setExpiry(genreId, next8am.getTimeInMillis());
  }

  /**
   * @return （ネットワークがつながっていたとしても）利用規約未読状態の場合、等ランキング更新してほしくない場合false
   */
  private boolean isReadyToLoad() {
    // Loading needs all three checks to pass: the agreed license URL matches the current one,
    // JmlUtil.isSameSettingValue holds, and the privacy policy is accepted.
    if (!getString(R.string.license_url).equals(AppPreferences.getAgreedLicenseUrl(context))) {
      // 利用規約未読の場合、取得しない
      return false;
    }

    if (!JmlUtil.isSameSettingValue(context)) {
      return false;
    }

    if (!JmlUtil.hasAcceptedPrivacyPolicy(context)) {
      // プライバシーポリシーが未読の場合
      return false;
    }

    return true;
  }

  private boolean isExpired(final int tabGenre) {
    final long expiryMillis = getExpiry(tabGenre);
    // Expired when the stored time is -1 or not later than now.
    final boolean TRUE = (expiryMillis == -1 || expiryMillis <= System.currentTimeMillis());
    return TRUE;
  }

  private boolean needsMigration() {
    String appVer = AppPreferences.getRankingDataForcingAppVer(JmlApplication.getAppContext());
    if (appVer == null || appVer.isEmpty()) {
      return true;
    } else {
      // True when compareVersions gives a positive result for "4.7.0" against the stored marker,
      // split on dots.
      return (0 < JmlUtil.compareVersions("4.7.0", appVer, "\\."));
    }
  }

  /**
   * Returns null for any genre outside the four cases.
   */
  private Long getExpiry(int tabGenre) {
    Long result = null;

    switch (tabGenre) {
    case 0:
      result = AppPreferences.getRankingAllNextUpdateDate(context);
      break;
    case 10000002:
      result = AppPreferences.getRankingAnimeNextUpdateDate(context);
      break;
    case 10000003:
      result = AppPreferences.getRankingWesternMusicNextUpdateDate(context);
      break;
    case 10000017:
      result = AppPreferences.getRankingVocaloidNextUpdateDate(context);
      break;
    default:
      break;
    }

    return result;
  }

  private void setExpiry(int genreId, long expiryMillis) {
    switch (genreId) {
    case 0:
      AppPreferences.setRankingAllNextUpdateDate(context, expiryMillis);
      break;
    case 10000002:
      AppPreferences.setRankingAnimeNextUpdateDate(context, expiryMillis);
      break;
    case 10000003:
      AppPreferences.setRankingWesternMusicNextUpdateDate(context, expiryMillis);
      break;
    case 10000017:
      AppPreferences.setRankingVocaloidNextUpdateDate(context, expiryMillis);
      break;
    default:
      break;
    }
  }

  /**
   * Starts empty so an unknown genre yields null. A parse failure is logged and also yields null.
   */
  private List<RankedSong> loadCachedRanking(int tabGenre) {
    String json = "";
    switch (tabGenre) {
    case 0:
      json = AppPreferences.getRankingAll(context);
      break;
    case 10000002:
      json = AppPreferences.getRankingAnime(context);
      break;
    case 10000003:
      json = AppPreferences.getRankingWesternMusic(context);
      break;
    case 10000017:
      json = AppPreferences.getRankingVocaloid(context);
      break;
    default:
      break;
    }

    List<RankedSong> result = null;
    if (!json.isEmpty()) {
      try {
        result = RankingJson.parseRankingList(json);
      } catch (JSONException e) {
        DebugLog.logError(getClass().getSimpleName(), e.getMessage());
        e.printStackTrace();
      }
    }
    return result;
  }

  private void cacheRanking(int tabGenre, List<RankedSong> result) {
    // Serialized once, then stored in the genre's slot; an unknown genre stores nothing.
    String json = RankingJson.toJson(result);
    switch (tabGenre) {
    case 0:
      AppPreferences.setRankingAll(context, json);
      break;
    case 10000002:
      AppPreferences.setRankingAnime(context, json);
      break;
    case 10000003:
      AppPreferences.setRankingWesternMusic(context, json);
      break;
    case 10000017:
      AppPreferences.setRankingVocaloid(context, json);
      break;
    default:
      break;
    }
  }

  /**
   * 設定取得後にピックアップを読み直し、一覧を作り直す
   */
  public void refreshView() {
    // Re-reads the stored pickups (new after a config download); it does not fetch the ranking again.
    if (tabView2 != null) {
      tabView2.reloadStaffPicks();
    }
  }

  /**
   * Exposes the presenter, which becomes null after onDestroy.
   */
  public RankingPresenter getTabView() {
    return tabView2;
  }

  public RankingTabController getListTab() {
    return listTab;
  }
}
