/*
 * Shows a ranked song list for one genre and lets the user switch between hour, daily, weekly and
 * monthly rankings with radio buttons. onCreate builds the request object and the adapter and asks
 * for the first period; onVisibilityEvent receives each result, caches it per period name in
 * periodStates, and shows it only if that period is still selected. Switching periods saves the
 * old period's scroll state and either shows the cached list or requests a new one. Scrolling to
 * the bottom starts an AsyncTask that waits a moment and then has the adapter page in more rows,
 * while a footer spinner marks that more remain. Tapping a row opens LyricsPlayerFragment as a
 * child screen, but only when a network is connected.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.RankedSong;
import jp.co.renbezo.jml.loader.RankingRequest;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.ApiResult;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.FlurryUtil;
import jp.co.renbezo.jml.util.JmlApplication;

/**
 * ランキングの画面です。
 */
public class RankingFragment extends BaseScreenFragment implements View.OnClickListener, View.OnTouchListener, AbsListView.OnScrollListener {

    /**
     * Created empty in onCreate and kept across view recreation, so cached rows survive; it holds
     * the shown period's songs and pages them in through loadNextPage.
     */
    private RankingMusicAdapter adapter = null;

    private ListView listView;

    /**
     * Holds the selected radio button's view id, not a name; periodName turns it into the
     * "hour"/"daily"/"weekly"/"monthly" key used by periodStates.
     */
    private int period;

    /**
     * Set in onCreate and cleared in onDestroy; checkRequest and onVisibilityEvent do nothing with
     * it once it is null.
     */
    private RankingRequest loader = null;

    /**
     * Keyed by period name; an entry appears only after a 200 result for that period, and keeps
     * the items plus the last scroll position.
     */
    private HashMap<String, PeriodState> periodStates = new HashMap<String, RankingFragment.PeriodState>();

    /**
     * Only the most recent page-load task; onScroll starts another only when this one is not
     * running.
     */
    private AsyncTask<Object, Integer, Long> loadTask = null;

    /**
     * Tracks whether footerView is attached, so onScroll can leave the footer row out of
     * totalItemCount.
     */
    private boolean hasFooter = false;

    /**
     * Volatile because onTouch writes it on the UI thread while the page-load task polls it on a
     * background thread.
     */
    private volatile boolean touching = false;

    /**
     * True from an accepted request in loadPeriod until onVisibilityEvent; it blocks paging in
     * onScroll and decides the spinner state when the view is rebuilt.
     */
    private boolean loading = false;

    private View footerView = null;

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.ranking_list, container, false);

        ListView listView_main = (ListView) contentView.findViewById(R.id.listView_main);
        // The network check comes first, so offline taps only show a toast and never navigate.
        listView_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                Context context = JmlApplication.getAppContext();

                boolean connected = AndroidUtil.isNetworkConnected(context, AndroidUtil.NetworkType.NETWORK_ALL);
                if (!connected) {
                    Toast.makeText(context, R.string.other_no_connect, Toast.LENGTH_LONG).show();
                    return;
                }

                RankedSong item = (RankedSong) (RankingFragment.this.adapter.getItem(position));

                Bundle bundle = new Bundle();
                // The song's id, title, artist and album travel to the player through these
                // argument keys, with "Ranking" as the source.
                bundle.putInt("KEY_DISPLAY_MODE", 0);
                bundle.putLong("KEY_LYRIC_ID", item.getSongId());
                bundle.putString("KEY_TITLE", item.getTitle());
                bundle.putString("KEY_ARTIST", item.getArtist());
                bundle.putString("KEY_ALBUM", item.getAlbum());
                bundle.putString("KEY_FROM", "Ranking");

                Fragment fragment = Fragment.instantiate(context, LyricsPlayerFragment.class.getName());
                fragment.setArguments(bundle);

                addChildFragment(LyricsPlayerFragment.class.getSimpleName(), fragment);

            }
        });

        // The footer is added before setAdapter, which older platform versions require, and stays
        // hidden until a result arrives.
        footerView = inflater.inflate(R.layout.progress_layout_no_text, null);
        if (footerView != null) {
            listView_main.addFooterView(footerView);
            footerView.setVisibility(View.GONE);
            hasFooter = true;
        }

        // Reusing the same adapter means a rebuilt view shows rows already loaded before it was
        // torn down.
        listView_main.setAdapter(this.adapter);

        this.listView = listView_main;

        listView_main.setOnScrollListener(this);
        listView_main.setOnTouchListener(this);

        // If the view is recreated while a request is still pending, the spinner is shown again.
        if (loading) {
            contentView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        } else {
            contentView.findViewById(R.id.progress).setVisibility(View.GONE);
        }

        RadioGroup radioGroup_date = (RadioGroup) contentView.findViewById(R.id.radioGroup_date);
        // Since period is a radio id, it can be checked directly to match the restored selection.
        radioGroup_date.check(period);

        View radio_hour = contentView.findViewById(R.id.radio_hour);
        // All four buttons route to onClick, which ignores a click on the period already selected.
        radio_hour.setOnClickListener(this);

        View radio_daily = contentView.findViewById(R.id.radio_daily);
        radio_daily.setOnClickListener(this);

        View radio_weekly = contentView.findViewById(R.id.radio_weekly);
        radio_weekly.setOnClickListener(this);

        View radio_monthly = contentView.findViewById(R.id.radio_monthly);
        radio_monthly.setOnClickListener(this);

        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ジャンルによってヘッダーのタイトルを変更する
        Bundle arg = getArguments();
        // The header title comes from the genre title passed in the arguments.
        String genreTitle = arg.getString("KEY_GENRE_TITLE");
        setTitle(genreTitle);

        loader = new RankingRequest(this);

        ArrayList<RankedSong> items = new ArrayList<RankedSong>();
        adapter = new RankingMusicAdapter(this, R.layout.simpletic_raw, items);

        // Fresh start: the period comes from KEY_PERIOD in the arguments, else hour; restored
        // start: the period saved by onSaveInstanceState.
        if (savedInstanceState == null) {
            arg = getArguments();
            if (arg == null) {
                period = R.id.radio_hour;
                loadPeriod("hour");
            } else {
                if (arg.containsKey("KEY_PERIOD")) {
                    period = arg.getInt("KEY_PERIOD");
                    switch (period) {
                    case R.id.radio_hour:
                        loadPeriod("hour");
                        break;
                    case R.id.radio_daily:
                        loadPeriod("daily");
                        break;
                    case R.id.radio_weekly:
                        loadPeriod("weekly");
                        break;
                    case R.id.radio_monthly:
                        loadPeriod("monthly");
                        break;
                    // An unknown KEY_PERIOD value is kept as the period, but no load is requested.
                    default:
                        break;
                    }
                } else {
                    period = R.id.radio_hour;
                    loadPeriod("hour");
                }
            }
        } else {
            period = savedInstanceState.getInt("KEY_PERIOD", R.id.radio_hour);
            switch (period) {
            case R.id.radio_hour:
                loadPeriod("hour");
                break;
            case R.id.radio_daily:
                loadPeriod("daily");
                break;
            case R.id.radio_weekly:
                loadPeriod("weekly");
                break;
            case R.id.radio_monthly:
                loadPeriod("monthly");
                break;
            // On restore, an unknown saved id falls back to hour and loads it.
            default:
                period = R.id.radio_hour;
                loadPeriod("hour");
                break;
            }
        }

        setAdVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the current period has cached items, the scroll position saved in onPause is restored
        // and the footer is shown.
        String name = periodName(period);
        if (name != null) {
            PeriodState state = null;
            if (periodStates.containsKey(name)) {
                state = periodStates.get(name);
            }

            if (state != null) {
                if (state.items != null) {
                    listView.setSelectionFromTop(state.firstVisible, state.offset);
                    footerView.setVisibility(View.VISIBLE);
                }
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pending requests and the adapter's own loaders are stopped before the scroll state is
        // saved.
        if (loader != null) {
            loader.destroyLoaders();
        }
        adapter.destroyLoaders();

        String name = periodName(period);
        if (name != null) {
            PeriodState state = null;
            if (periodStates.containsKey(name)) {
                state = periodStates.get(name);
            }

            if (state != null) {
                if (state.items != null) {
                    state.firstVisible = listView.getFirstVisiblePosition();
                    // The pixel top of the first child is kept, e.g. -40 when a row is partly
                    // scrolled off, so the exact position comes back; count records how many rows
                    // were paged in.
                    state.offset = (listView.getChildAt(0) == null) ? 0 : listView.getChildAt(0).getTop();
                    state.count = adapter.getCount();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        loader = null;
    }

    /**
     * Called when a request of the given type finishes. A 200 result is stored under the period
     * name the loader reports, and shown when that period is selected. Any other status shows the
     * server message. The spinner is hidden and loading is cleared in every case, even with no
     * result or when aboutToBeDestroy is set.
     */
    @Override
    public void onVisibilityEvent(int type, boolean aboutToBeDestroy) {
        super.onVisibilityEvent(type, aboutToBeDestroy);
        // Results are read only while the fragment is not being torn down and still has its
        // loader.
        if ((!aboutToBeDestroy) && (loader != null)) {
            ApiResult<List<RankedSong>> result = loader.getResult(type);
            if (result == null) {
                ; // ignore.
            } else if (result.getStatusCode() == 200) {
                boolean ready = false;
                // The period comes from the loader, not from this.period, so a late result for a
                // period the user has left is cached but not displayed.
                String name = loader.getSearchPeriod();
                if ((name != null) && !name.isEmpty()) {
                    switch (name) {
                    case "hour":
                    case "daily":
                    case "weekly":
                    case "monthly":
                        ready = true;
                        break;
                    default:
                        break;
                    }
                    if (ready) {
                        PeriodState state;

                        if (periodStates.containsKey(name)) {
                            state = periodStates.get(name);
                        } else {
                            state = new PeriodState();
                            periodStates.put(name, state);
                        }
                        state.items = result.getBody();
                        state.period = name;
                        // A fresh result resets the scroll state; applyPeriodState then sets count
                        // to at most 15.
                        state.count = 0;
                        state.firstVisible = 0;
                        state.offset = 0;

                        if (name.equals(periodName(period))) {
                            applyPeriodState(state);
                        }
                    }
                }
            } else {
                String message = result.getMessage();
                if ((message != null) && !message.isEmpty()) {
                    Toast.makeText(JmlApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        }

        // The spinner is hidden and the footer shown whether the request worked, failed or
        // returned nothing.
        final View root = this.getView();
        if (root != null) {
            View progressBar = root.findViewById(R.id.progress);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        if (footerView != null) {
            footerView.setVisibility(View.VISIBLE);
        }

        loading = false;
    }

    @Override
    public void onClick(View v) {

        // Only clicks from views inside radioGroup_date switch the period.
        final ViewParent parent = v.getParent();
        if (parent instanceof RadioGroup) {
            RadioGroup group = (RadioGroup) parent;
            if (group.getId() != R.id.radioGroup_date) {
                return;
            }
        } else {
            return;
        }

        final int newPeriod = v.getId();
        if (newPeriod == this.period) {
            return;
        }

        int oldPeriod = this.period;
        this.period = newPeriod;

        // The old period's scroll state is saved before switching, the same way onPause does.
        String name = periodName(oldPeriod);
        if (name != null) {
            PeriodState state = null;
            if (periodStates.containsKey(name)) {
                state = periodStates.get(name);
            }

            if (state != null) {
                if (state.items != null) {
                    state.firstVisible = listView.getFirstVisiblePosition();
                    state.offset = (listView.getChildAt(0) == null) ? 0 : listView.getChildAt(0).getTop();
                    state.count = adapter.getCount();
                }
            }
        }

        name = null;
        // Each known period is logged to analytics and mapped to its cache key; an unknown id
        // leaves name null and changes nothing.
        switch (newPeriod) {
        case R.id.radio_hour:
            DebugLog.logDebug(getClass().getSimpleName(),
                    "FlurryUtil.Ranking.period(時別)");
            FlurryUtil.RankingTracker.logRankingPeriod("時別");
            name = "hour";
            break;
        case R.id.radio_daily:
            DebugLog.logDebug(getClass().getSimpleName(),
                    "FlurryUtil.Ranking.period(日別)");
            FlurryUtil.RankingTracker.logRankingPeriod("日別");
            name = "daily";
            break;
        case R.id.radio_weekly:
            DebugLog.logDebug(getClass().getSimpleName(),
                    "FlurryUtil.Ranking.period(週間)");
            FlurryUtil.RankingTracker.logRankingPeriod("週間");
            name = "weekly";
            break;
        case R.id.radio_monthly:
            DebugLog.logDebug(getClass().getSimpleName(),
                    "FlurryUtil.Ranking.period(月間)");
            FlurryUtil.RankingTracker.logRankingPeriod("月間");
            name = "monthly";
            break;
        default:
            break;
        }

        // Cached items are shown at once; a missing entry or an entry without items starts a new
        // request.
        if (name != null) {
            PeriodState state = null;
            if (periodStates.containsKey(name)) {
                state = periodStates.get(name);
            }

            if (state != null) {
                if (state.items != null) {
                    applyPeriodState(state);
                } else {
                    // ここに来たら要検討
                    loadPeriod(name);
                }
            } else {
                loadPeriod(name);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate reads this key back to pick and reload the same period.
        outState.putInt("KEY_PERIOD", period);

    }

    /**
     * 期間に対応したデータロードを要求し、表示をクリアします。
     *
     * @param period 期間名
     */
    private void loadPeriod(String period) {
        Bundle arg = getArguments();
        if (arg == null) {
            return;
        }

        // The genre id comes from the arguments, with -1 when it is absent.
        final int genreType = arg.getInt("KEY_GENRE_ID", -1);
        // The list is cleared and the spinner shown only when the loader accepts the request; the
        // footer is hidden so paging does not show during the load.
        if (checkRequest(genreType, period)) {
            applyPeriodState(null);

            loading = true;

            final View root = this.getView();
            if (root != null) {
                View progressBar = root.findViewById(R.id.progress);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            if (footerView != null) {
                footerView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Cached result of one period plus its scroll snapshot; count is how many rows the adapter had
     * paged in, with 0 meaning not yet set.
     */
    class PeriodState {

        public List<RankedSong> items = null;
        public int count = 0;
        public int firstVisible = 0;
        public int offset = 0;
        public String period;

    }

    /**
     * Replaces the adapter contents with a cached period, or only clears them when state is null
     * or has no items; afterwards it re-pages to the saved row count and restores the scroll
     * position.
     */
    private void applyPeriodState(PeriodState state) {

        if (adapter != null) {
            // Per-change notifications are turned off for the clear and replace, and the single
            // notifyDataSetChanged at the end refreshes the list once.
            adapter.setNotifyOnChange(false);
            adapter.clear();

            if (state != null) {
                if (state.items != null) {
                    List<RankedSong> items = state.items;

                    // The footer is removed and then re-added only when there are more than 15
                    // items, so a short list shows no spinner row.
                    listView.removeFooterView(footerView);
                    hasFooter = false;
                    if (items.size() > 15) {
                        listView.addFooterView(footerView);
                        footerView.setVisibility(View.VISIBLE);
                        hasFooter = true;
                    }

                    // The adapter is set again so the list picks up the footer change.
                    listView.setAdapter(adapter);
                    adapter.replaceItems(items);

                    if (state.count == 0) {
                        // A count of 0 becomes the smaller of size and 15: 40 items give 15, 8
                        // items give 8.
                        state.count = (items.size() <= 15 ? items.size() : 15);
                    }
                    // Pages are loaded until the adapter holds at least the saved count, e.g. 30
                    // rows come back after returning to a period scrolled that far.
                    while (state.count > adapter.getCount()) {
                        adapter.loadNextPage();
                    }

                    // A zero-distance smooth scroll stops any running fling, so the
                    // setSelectionFromTop call that follows is not overridden.
                    listView.smoothScrollBy(0, 0);
                    listView.setSelectionFromTop(state.firstVisible, state.offset);
                }

            }
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        // Scroll state changes are only logged.
        switch (state) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            DebugLog.logVerbose(getClass().getSimpleName(), "onScrollStateChanged SCROLL_STATE_IDLE");
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            DebugLog.logVerbose(getClass().getSimpleName(), "onScrollStateChanged SCROLL_STATE_TOUCH_SCROLL");
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            DebugLog.logVerbose(getClass().getSimpleName(), "onScrollStateChanged SCROLL_STATE_FLING");
            break;
        default:
            break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // No paging while a period load is pending.
        if (loading) {
            return;
        }

        // The number of items the adapter can page in, compared with rows actually in the list.
        int ItemSouceCount = adapter.getTotalCount();

        DebugLog.logVerbose(getClass().getSimpleName(), "onScroll firstVisibleItem:"
                + firstVisibleItem
                + " visibleItemCount:"
                + visibleItemCount
                + " totalItemCount:"
                + totalItemCount
                + " ItemSouceCount:"
                + ItemSouceCount);

        // With the footer attached, 16 list rows mean 15 data rows; if 15 items are available, the
        // footer is removed because nothing is left.
        int dataItemCount = totalItemCount;
        if (hasFooter) {
            dataItemCount -= 1;
        }

        if (dataItemCount >= ItemSouceCount) {
            DebugLog.logVerbose(getClass().getSimpleName(), "onScroll no item for add");
            listView.removeFooterView(footerView);
            hasFooter = false;
        } else if (totalItemCount - visibleItemCount == firstVisibleItem && dataItemCount < ItemSouceCount) {
            DebugLog.logVerbose(getClass().getSimpleName(), "onScroll require addItem");
            if ((loadTask == null) || (loadTask.getStatus() != AsyncTask.Status.RUNNING)) {
                loadTask = new AsyncTask<Object, Integer, Long>() {

                    @Override
                    protected Long doInBackground(Object... params) {
                        Long count = loadInBackground(params);
                        return count;
                    }

                    @Override
                    protected void onPostExecute(Long result) {
                        onTaskFinished(result);
                    }

                    protected synchronized Long loadInBackground(Object... params) {

                        DebugLog.logVerbose(getClass().getSimpleName(), "task.doInBackground() begin");

                        try {
                            // Polls every 100 ms while a finger is down, otherwise waits 500 ms;
                            // the paging itself happens afterwards on the UI thread.
                            if (touching) {
                                while (touching) {
                                    Thread.sleep(100);
                                }
                            } else {
                                Thread.sleep(500);
                            }
                        } catch (InterruptedException e) {
                            Log.e(getClass().getSimpleName(), e.getMessage());
                            e.printStackTrace();
                        }

                        DebugLog.logVerbose(getClass().getSimpleName(), "task.doInBackground() end");

                        return 0L;
                    }

                    // Runs from onPostExecute on the UI thread; a count of 0 or less means nothing
                    // is left, so the footer is dropped.
                    protected void onTaskFinished(Long result) {
                        DebugLog.logVerbose(getClass().getSimpleName(), "task.onPostExecute()");
                        int count = adapter.loadNextPage();

                        if (count <= 0) {
                            listView.removeFooterView(footerView);
                            hasFooter = false;
                        }

                        DebugLog.logVerbose(getClass().getSimpleName(), "task.doInBackground() count:" + count);
                        adapter.notifyDataSetChanged();
                    }

                };
                loadTask.execute();
            }
        } else {
            // When the list moves away from the bottom, a running task is cancelled; AsyncTask
            // then skips onPostExecute, so no page is added.
            if ((loadTask != null) && (loadTask.getStatus() == AsyncTask.Status.RUNNING)) {
                loadTask.cancel(true);
                loadTask = null;
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only touch state is recorded; returning false lets the list still handle the event.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touching = true;
            break;
        case MotionEvent.ACTION_CANCEL:
            touching = false;
            break;
        case MotionEvent.ACTION_UP:
            touching = false;
            break;
        default:
            break;
        }
        return false;
    }

    private boolean checkRequest(int genreType, String period) {
        if (loader != null) {
            // The result is whether the loader accepted the request; it is false once the loader
            // has been cleared.
            return loader.request(0, genreType, period, 300, 99);
        } else {
            return false;
        }
    }

    /**
     * Maps a radio id to its cache key and returns null for any other id, which every caller
     * checks.
     */
    private String periodName(int periodEnum) {
        String name = null;
        switch (periodEnum) {
        case R.id.radio_hour:
            name = "hour";
            break;
        case R.id.radio_daily:
            name = "daily";
            break;
        case R.id.radio_weekly:
            name = "weekly";
            break;
        case R.id.radio_monthly:
            name = "monthly";
            break;
        }
        return name;
    }

}
