/*
 * Builds and drives the ranking top list, where row 0 is a header holding up to three ranked songs
 * for the current genre and the remaining rows are staff-pick sections read from stored
 * preferences and filtered by their date window. The host fragment calls attachView once its view
 * exists, then applyRanking, refresh or reloadStaffPicks as data changes; each of these rebuilds
 * displayItems as header plus picks and pushes it into one shared adapter. Taps on the "more"
 * button, on the three header slots or on list rows open child fragments through the host, or hand
 * a URL to an external viewer. Scroll position is stored in the host's tab controller on detach
 * and reapplied through attachAdapterAt, which holds it as pending until both list and adapter
 * exist.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.adapter.RankingAdapter;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.RankedSong;
import jp.co.renbezo.jml.data.RankingListData;
import jp.co.renbezo.jml.data.SongInfo2;
import jp.co.renbezo.jml.data.StaffPickUpJson;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.FlurryUtil;
import jp.co.renbezo.jml.util.JmlApplication;

import org.json.JSONException;

public class RankingPresenter implements View.OnClickListener, AdapterView.OnItemClickListener, ViewActions {

    private RankingTopFragment host = null;
    private Context context = null;
    /**
     * Current genre id, name and ranked songs as last passed to applyRanking; getGenreId and the
     * three header-slot taps read from it.
     */
    private PlaylistSnapshot state = null;
    private List<SongInfo2> displayItems = null;
    private List<SongInfo2> staffPicks = null;
    private RankingAdapter adapter = null;
    /**
     * One instance reused as row 0 in every rebuilt list; its primary, second and third flags
     * record which header slots applyRanking has already filled.
     */
    private SongInfo2 headerItem = new SongInfo2();
    /**
     * Scroll position held until attachAdapterAt can apply it; attachView applies it and then
     * clears it.
     */
    private ScrollPosition pendingScroll = null;
    /**
     * Set by openLyric so repeated header taps open the player only once; cleared when the open
     * fails and again in detach.
     */
    private boolean navigating = false;
    private ListView listView = null;

    public RankingPresenter(RankingTopFragment host) {
        this.host = host;
        this.context = host.getActivity();
        this.state = new PlaylistSnapshot();
    }

    @Override
    public void attachView(View root) {
        final String methodName = "onCreateView";
        final String screen = this.getClass().getSimpleName();
        DebugLog.logDebug(screen, methodName);

        if (null == root) {
            return;
        }
        listView = (ListView) root.findViewById(R.id.ranking_top_listview);

        // A null result becomes an empty list so addAll below cannot fail; a non-null result means
        // preferences are read and parsed a second time.
        staffPicks = (loadStaffPicks(context) == null) ? new ArrayList<SongInfo2>() : loadStaffPicks(context);
        // Runs before the list is built so sections outside their date window never reach the
        // adapter.
        removeExpired();
        displayItems = null;
        displayItems = new ArrayList<SongInfo2>();
        // The header always sits at index 0, which is why onItemClick ignores position 0.
        displayItems.add(headerItem);
        displayItems.addAll(staffPicks);

        adapter = new RankingAdapter(context, displayItems, host);
        if (listView != null) {
            listView.setOnItemClickListener(this);
            // Both list and adapter exist at this point, so any position left pending by an
            // earlier restoreScrollPosition call is applied now.
            attachAdapterAt(pendingScroll);
            pendingScroll = null;
        }
    }

    @Override
    public void refresh() {
        final String methodName = "onUpdateView";
        final String screen = this.getClass().getSimpleName();
        DebugLog.logDebug(screen, methodName);

        displayItems = null;
        displayItems = new ArrayList<SongInfo2>();
        displayItems.add(headerItem);
        displayItems.addAll(staffPicks);
        // Dereferences adapter directly, so refresh must not be called before attachView or after
        // release.
        adapter.clear();
        adapter.addAll(displayItems);
        adapter.notifyDataSetChanged();
        // Rebuilds again with freshly loaded and filtered picks, so the list ends up showing the
        // stored data rather than the old picks.
        reloadStaffPicks();
    }

    @Override
    public void detach() {
        final String methodName = "onDestroyView";
        final String screen = this.getClass().getSimpleName();
        DebugLog.logDebug(screen, methodName);

        navigating = false;
        if (listView != null) {
            RankingTabController scrollStore = getScrollStore();
            if (scrollStore != null) {
                // Saves the first visible row index and its pixel top so a recreated view can
                // return to the same spot; nothing is saved when no row is laid out.
                int idx = listView.getFirstVisiblePosition();
                View firstRow = listView.getChildAt(0);
                if (firstRow != null) {
                    int top = firstRow.getTop();
                    scrollStore.setPosition(new ScrollPosition(idx, top));
                }
            }
            // Unhooking the listener and dropping the ListView lets a later attachAdapterAt call
            // store the position as pending instead of touching a dead view.
            listView.setOnItemClickListener(null);
            listView = null;
        }
    }

    @Override
    public void release() {
        final String methodName = "onDestroy";
        final String screen = this.getClass().getSimpleName();
        DebugLog.logDebug(screen, methodName);
        host = null;
        context = null;
        adapter = null;

        // After this, applyRanking and getGenreId dereference null fields, so release must be the
        // last call on this presenter.
        state.clear();
        state = null;
        headerItem.reset();
        headerItem = null;
        displayItems = null;
        staffPicks = null;
        pendingScroll = null;
    }

    @Override
    public void onClick(View view) {
        final String methodName = "onClick";
        final String screen = this.getClass().getSimpleName();
        DebugLog.logDebug(screen, methodName);

        switch (view.getId()) {
        case R.id.button_more:
            // The detail screen is only opened with a connection; otherwise a toast is shown and
            // nothing else happens.
            if (!AndroidUtil.isNetworkConnected(context, AndroidUtil.NetworkType.NETWORK_ALL)) {
                Toast.makeText(context, R.string.other_no_connect, Toast.LENGTH_LONG).show();
            } else if (state != null) {
                String genreTitle = null;
                int genreId = getGenreId();
                // Only these four genre ids map to an analytics title, for example 0 logs 総合; any
                // other id skips logging but still opens the detail screen.
                switch(genreId) {
                case 0:
                    genreTitle = "総合";
                    break;
                case 10000003:
                    genreTitle = "洋楽";
                    break;
                case 10000002:
                    genreTitle = "アニメ";
                    break;
                case 10000017:
                    genreTitle = "VOCALOID";
                    break;
                }
                if (genreTitle != null) {
                    DebugLog.logDebug(screen, "FlurryUtil.Ranking.genreItem(もっと見る, "+genreTitle+")");
                    FlurryUtil.RankingTracker.logRankingItem("もっと見る", genreTitle);
                }

                Bundle args = new Bundle();
                args.putInt("KEY_GENRE_ID", genreId);
                args.putString("KEY_GENRE_TITLE", state.getName());
                // The detail screen always starts on the daily period.
                args.putInt("KEY_PERIOD", R.id.radio_daily);
                Fragment fragment = Fragment.instantiate(context, RankingFragment.class.getName());
                fragment.setArguments(args);
                host.addChildFragment(RankingFragment.class.getSimpleName(), fragment);
            }
            break;

        default:
            // Header slots carry their slot id as a tag string, which is parsed as an integer to
            // choose the ranked song at index 0, 1 or 2.
            Object tag = view.getTag();
            if (tag != null) {
                switch (Integer.parseInt(tag.toString())) {
                case R.id.ranking_first_place: {
                    // getSong may yield null for an unfilled slot; openLyric then clears its guard
                    // and does nothing.
                    openLyric(state.getSong(0));
                    break;
                }
                case R.id.ranking_second_place: {
                    openLyric(state.getSong(1));
                    break;
                }
                case R.id.ranking_third_place: {
                    openLyric(state.getSong(2));
                    break;
                }}
            }
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final String methodName = "onItemClick";
        final String screen = this.getClass().getSimpleName();
        DebugLog.logDebug(screen, methodName);

        SongInfo2 selectedItem = (SongInfo2) parent.getItemAtPosition(position);
        // Rows without a type are ignored. A RANKING_TOP row packs its list data into a
        // serializable RankingListData for the list screen, a LYRIC row passes its song number
        // parsed as a long, and a BROWSER row goes through openUrl.
        if (position != 0 && selectedItem.getType() != null) {
            switch (selectedItem.getType()) {
            case RANKING_TOP: {
                RankingListData rankingData = new RankingListData(selectedItem.getTitle(),
                        selectedItem.getListTitle(),
                        selectedItem.getListMessage(),
                        selectedItem.getImageUrl(),
                        selectedItem.getList());
                Bundle args = new Bundle();
                args.putSerializable("KEY_RANKING_DATA", rankingData);
                args.putString("KEY_PREV_VIEW_TYPE", "PREV_VIEW_TYPE_RANKING");
                Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), RankingListFragment.class.getName());
                fragment.setArguments(args);
                host.addChildFragment(RankingListFragment.class.getSimpleName(), fragment);
                break;
            }
            case LYRIC: {
                Bundle args = new Bundle();
                args.putInt("KEY_DISPLAY_MODE", 0);
                args.putLong("KEY_LYRIC_ID", Long.valueOf(selectedItem.getSongNo()));
                args.putString("KEY_FROM", "Ranking");
                Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), LyricsPlayerFragment.class.getName());
                fragment.setArguments(args);
                host.addChildFragment(LyricsPlayerFragment.class.getSimpleName(), fragment);
                break;
            }
            case BROWSER: {
                String url = selectedItem.getUrl();
                String screenTitle = selectedItem.getTitle();
                openUrl(url, screenTitle);
                break;
            }
            default:
                break;
            }
            // Analytics logging runs for any typed non-header row with a non-empty image URL,
            // including types handled by the default branch.
            if (selectedItem.getImageUrl() != null && selectedItem.getImageUrl().length() > 0) {
                FlurryUtil.RankingTracker.logRankingTopItem(selectedItem.getImageUrl());
            }
        }
    }

    public void resetRanking(int id) {
        // Stores an empty name and no songs; with a null list applyRanking leaves the header and
        // adapter untouched, and headerItem.reset is then called.
        applyRanking(id, "", null);
        headerItem.reset();
    }

    public void applyRanking(int id, String name, List<RankedSong> rankingSongList) {
        state.update(id, name, rankingSongList);
        headerItem.setPrimaryIndex(id);
        if (rankingSongList != null) {
            // Slots fill in list order, not by rank value, and only while a slot's flag is still
            // clear. Example: songs ranked 1, 2, 3, 4 go to primary, second and third, and rank 4
            // is dropped. If the flags are still set from an earlier call, new songs do not
            // overwrite those slots.
            for (RankedSong rankedSong : rankingSongList) {
                int rank = rankedSong.getRank();
                if (!headerItem.getPrimaryFlag()) {
                    headerItem.setPrimaryRank(rank);
                    headerItem.setPrimaryTitle(rankedSong.getTitle());
                    headerItem.setPrimaryArtist(rankedSong.getArtist());
                    // The song's thumbnail URL is what fills the header's tie-up field.
                    headerItem.setPrimaryTieup(rankedSong.getThumbnailUrl());
                    headerItem.setPrimaryFlag(true);
                } else if (!headerItem.getSecondFlag()) {
                    headerItem.setSecondRank(rank);
                    headerItem.setSecondTitle(rankedSong.getTitle());
                    headerItem.setSecondArtist(rankedSong.getArtist());
                    headerItem.setSecondTieup(rankedSong.getThumbnailUrl());
                    headerItem.setSecondFlag(true);
                } else if (!headerItem.getThirdFlag()) {
                    headerItem.setThirdRank(rank);
                    headerItem.setThirdTitle(rankedSong.getTitle());
                    headerItem.setThirdArtist(rankedSong.getArtist());
                    headerItem.setThirdTieup(rankedSong.getThumbnailUrl());
                    headerItem.setThirdFlag(true);
                }
            }
            // The list is rebuilt only when a song list was given, and this needs a non-null
            // adapter.
            displayItems = null;
            displayItems = new ArrayList<SongInfo2>();
            displayItems.add(headerItem);
            displayItems.addAll(staffPicks);
            adapter.clear();
            adapter.addAll(displayItems);
            adapter.notifyDataSetChanged();
        }
    }

    public int getGenreId() {
        return state.getId();
    }

    public ScrollPosition saveScrollPosition() {
        // Returns null when there is no view or no row is laid out; otherwise the row index plus
        // its top offset, which is negative when that row is partly scrolled off.
        ScrollPosition position = null;
        if (listView != null) {
            int firstPosition = listView.getFirstVisiblePosition();
            View firstRow = listView.getChildAt(0);
            if (firstRow != null) {
                int offset = firstRow.getTop();
                position = new ScrollPosition(firstPosition, offset);
            }
        }
        return position;
    }

    public void restoreScrollPosition(ScrollPosition position) {
        attachAdapterAt(position);
    }

    /**
     * ListViewにアダプタを設定し、スクロール位置を復元する。
     * ListViewまたはアダプタが未準備の場合は位置を保留する。
     */
    private void attachAdapterAt(ScrollPosition position) {
        if (listView == null || adapter == null) {
            // Replaces any earlier pending position, so only the latest request survives.
            pendingScroll = position;
            return;
        }
        listView.setAdapter(adapter);
        if (position != null) {
            // Puts the row at the given pixel offset from the list top; for example (5, -40) shows
            // row 5 with 40 pixels hidden above.
            listView.setSelectionFromTop(position.position, position.offset);
        }
    }

    private void openLyric(RankedSong rankedSong) {
        if (!navigating) {
            // Set before the network check; it is reset only on the failure paths, so after a
            // successful open further header taps are ignored until detach.
            navigating = true;
            if (!AndroidUtil.isNetworkConnected(context, AndroidUtil.NetworkType.NETWORK_ALL)) {
                navigating = false;
                Toast.makeText(context, R.string.other_no_connect, Toast.LENGTH_LONG).show();
            } else if (rankedSong != null) {
                Bundle args = new Bundle();
                args.putInt("KEY_DISPLAY_MODE", 0);
                args.putLong("KEY_LYRIC_ID", rankedSong.getSongId());
                args.putString("KEY_TITLE", rankedSong.getTitle());
                args.putString("KEY_ARTIST", rankedSong.getArtist());
                args.putString("KEY_ALBUM", rankedSong.getAlbum());
                args.putString("KEY_FROM", "Ranking");
                Fragment fragment = Fragment.instantiate(context, LyricsPlayerFragment.class.getName());
                fragment.setArguments(args);
                host.addChildFragment(LyricsPlayerFragment.class.getSimpleName(), fragment);
            } else {
                navigating = false;
            }
        }
    }

    private void openUrl(String url, String screenTitle) {
        if (url == null || url.isEmpty()) {
            DebugLog.logWarning(this.getClass().getSimpleName(), "URLが不正");
            return;
        }
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                if (null == screenTitle) {
                    DebugLog.logWarning(this.getClass().getSimpleName(), "アプリ内ブラウザ表示タイトルが不正");
                    return;
                }
                Bundle args = new Bundle();
                args.putString("KEY_SCREEN_TITLE", screenTitle);
                args.putString("KEY_URL", url);
                Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), WebViewFragment.class.getName());
                fragment.setArguments(args);
                host.addChildFragment(WebViewFragment.class.getSimpleName(), fragment);
            } else if (url.startsWith("browser://") || url.startsWith("browser-ssl://")) {
                if (url.startsWith("browser-ssl://")) {
                    url = url.replace("browser-ssl://", "https://");
                } else {
                    url = url.replace("browser://", "http://");
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                host.startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                host.startActivity(intent);
            }
        } catch (Exception e) {
            DebugLog.logError(this.getClass().getSimpleName(), e.getMessage());
            e.printStackTrace();
        }
    }

    private List<SongInfo2> loadStaffPicks(Context context) {
        // With no stored JSON the result is an empty list; a parse failure leaves it null because
        // it is set to null before parsing.
        List<SongInfo2> sections = new ArrayList<SongInfo2>();
        String json = AppPreferences.getStaffPickup(context);
        if (json != null && json.length() > 0) {
            DebugLog.logDebug("", "StaffPickUpData: " + json);
            sections = null;
            try {
                sections = StaffPickUpJson.parseStaffPickUpList(json);
            } catch (JSONException e) {
                DebugLog.logError(this.getClass().getSimpleName(), e.getMessage());
                e.printStackTrace();
            }
        }
        if (sections == null || sections.size() == 0) {
            // Both a null and an empty result reset the stored config date, using the context
            // field rather than the parameter.
            AppPreferences.resetConfigDate(this.context);
        }
        return sections;
    }

    private void removeExpired() {
        try {
            if (staffPicks == null) {
                return;
            }
            // Removes each section whose start is still in the future or whose end has passed.
            // Dates use the pattern yyyy-MM-dd HH:mm:ss in the device's default time zone. A
            // missing or empty date leaves that bound open.
            Iterator<SongInfo2> iterator = staffPicks.iterator();
            while (iterator.hasNext()) {
                SongInfo2 section = iterator.next();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
                Date now = new Date();
                Date fromDate = null;
                Date toDate = null;
                if (section.getStartDate() != null && section.getStartDate().isEmpty() == false) {
                    fromDate = format.parse(section.getStartDate());
                }
                if (section.getEndDate() != null && section.getEndDate().isEmpty() == false) {
                    toDate = format.parse(section.getEndDate());
                }
                if (fromDate != null && now.compareTo(fromDate) < 0) {
                    iterator.remove();
                } else if (toDate != null && now.compareTo(toDate) > 0) {
                    iterator.remove();
                }
            }
        } catch (ParseException e) {
            DebugLog.logError(this.getClass().getSimpleName(), e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Same rebuild as attachView, but it tolerates a missing adapter by only updating the backing
     * lists.
     */
    public void reloadStaffPicks() {
        staffPicks = (loadStaffPicks(context) == null) ? new ArrayList<SongInfo2>() : loadStaffPicks(context);
        removeExpired();
        displayItems = null;
        displayItems = new ArrayList<SongInfo2>();
        displayItems.add(headerItem);
        displayItems.addAll(staffPicks);

        if (adapter != null) {
            adapter.clear();
            adapter.addAll(displayItems);
            adapter.notifyDataSetChanged();
        }
    }

    private RankingTabController getScrollStore() {
        // The host's tab controller keeps the saved position across view recreation; it is null
        // once release has dropped the host.
        return (host == null) ? null : host.getListTab();
    }
}
