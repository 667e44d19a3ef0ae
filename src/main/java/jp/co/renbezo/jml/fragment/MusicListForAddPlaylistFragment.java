/*
 * Shows the existing music files as a multi-choice list so the user can pick tracks and append
 * their paths to the playlist whose ID arrives in the fragment arguments. onCreate reads the
 * browse mode and conditions and decides whether a section index is used. onResume then waits 500
 * ms and restarts either the index loader, whose completion restarts the song loader, or the song
 * loader directly. The song cursor is swapped into the inner CursorAdapter, which also serves
 * fast-scroll sections. The header row at list position 0 switches an invert mode held in
 * allSelected, in which checked rows mark tracks to leave out. The finish button collects paths on
 * the UI thread and inserts them on a worker thread behind a progress dialog, while music-service
 * callbacks set reloadPending so that the next onResume reloads.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.container.MusicSelectFragment;
import jp.co.renbezo.jml.container.TabFragment;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.MusicQueries;
import jp.co.renbezo.jml.data.PlaylistProvider;
import jp.co.renbezo.jml.data.SortKey;
import jp.co.renbezo.jml.db.LyricSegment;
import jp.co.renbezo.jml.dialog.MessageDialogFragment;
import jp.co.renbezo.jml.dialog.ProgressFragment;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.LyricUtil;
import jp.co.renbezo.jml.util.ResourceUtil;

/**
 * プレイリストに楽曲を追加する際の楽曲一覧ビューです。
 */
public class MusicListForAddPlaylistFragment extends BaseScreenFragment implements View.OnClickListener,
        MainTabActivity.MusicInfoListener, SearchListener {

    /** ボタンIDの配列 */
    private static final int[] BUTTON_IDS = {
            R.id.button_finish,
    };

    /** パス */
    private final String columnPath = "path";
    /** タイトル */
    private final String columnTitle = "title";
    /** タイトル（かな） */
    private final String columnTitleSort = "title_sort";
    /** アーティスト */
    private final String columnArtist = "artist";
    /** アルバム */
    private final String columnAlbum = "album";
    /** 歌詞ファイル数 */
    private final String columnLyricCount = "lyric_count";
    /** 歌詞ファイルID */
    private final String columnLyricId = "lyric_id";
    /** 歌詞ファイルタイプ */
    private final String columnLyricType = "lyric_type";
    /** DB情報（原文） */
    private final String[] projectionOrg = {
            "_id",
            "musicfile_path as " + columnPath,
            "musicfile_path as " + columnPath,
            "title_org as " + columnTitle,
            "title_org_sort as " + columnTitleSort,
            "artist_org as " + columnArtist,
            "album as " + columnAlbum, "count(lyric_id) as " + columnLyricCount, "lyric_id as " + columnLyricId,
            "lyric_type as " + columnLyricType};
    /** DB情報（読み） */
    private final String[] projection = {
            "_id",
            "musicfile_path as " + columnPath,
            "musicfile_path as " + columnPath,
            "title as " + columnTitle,
            "title_sort as " + columnTitleSort,
            "artist as " + columnArtist,
            "album as " + columnAlbum,
            "count(lyric_id) as " + columnLyricCount,
            "lyric_id as " + columnLyricId,
            "lyric_type as " + columnLyricType};

    /** 楽曲情報のローダーのID */
    private final int songLoaderId = 1;

    /** 見出しのローダーのID */
    private final int indexLoaderId = 2;

    // ===========================================================
    // Fields
    // ===========================================================

    /** 楽曲一覧のリストビュー */
    private ListView listView;

    /** プログレス */
    private View progressView;

    /** 楽曲一覧のアダプター */
    private MusicListAdapter adapter;

    /** アクセスモード */
    private SortKey searchMode;
    /** アクセス条件(階層の最上位) */
    private String searchCondition;
    /** アクセス条件(階層の中位) */
    private String searchSubCondition;
    /** アクセス階層値 */
    private int searchValue;

    /** 見出しを利用するかどうか */
    protected boolean showIndex = false;
    /** 並び順の種類 */
    private int sortMode = -1;
    /** 全選択フラグ */
    private boolean allSelected = false;
    /** プレイリストID */
    private int  playlistId;

    /** ローダーのコールバック */
    private final LoaderManager.LoaderCallbacks<Cursor> songLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        // Builds the song loader; only songLoaderId yields one. Every query filters on
        // musicfile_exist = 1. sortMode 1 picks projectionOrg, the original-text columns, and any
        // other value picks projection, the reading columns. Both arrays alias their columns to
        // the same names, so the adapter reads either cursor the same way.
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            switch (id) {
            case songLoaderId:
                // アクセスモード(階層の最上位)をもとに分岐
                // 並び順の種類が1の場合は原文の列で取得する
                switch (searchMode) {
                // Title mode lists every existing file, ordered by title_org_sort in mode 1 and by
                // title_kana_sort otherwise. The index loader uses the same sort column, so its
                // section counts line up with cursor positions.
                case Title:
                    return sortMode == 1 ? MusicQueries.musicCursorLoader(
                            JmlApplication.getAppContext(), projectionOrg,
                            "musicfile_exist = ?",
                            new String[] {String.valueOf(1)},
                            "title_org_sort")
                            : MusicQueries.musicCursorLoader(JmlApplication.getAppContext(), projection,
                                    "musicfile_exist = ?",
                                    new String[] {String.valueOf(1)},
                                    "title_kana_sort");
                // Artist mode matches searchCondition against artist_org and orders by track_no in
                // both projections; no index is built for this mode.
                case Artist:
                    return sortMode == 1 ? MusicQueries.musicCursorLoader(
                            JmlApplication.getAppContext(), projectionOrg,
                            "musicfile_exist = ? and artist_org = ?",
                            new String[] {String.valueOf(1), searchCondition},
                            "track_no") : MusicQueries.musicCursorLoader(
                            JmlApplication.getAppContext(), projection,
                            "musicfile_exist = ? and artist_org = ?",
                            new String[] {String.valueOf(1), searchCondition},
                            "track_no");
                // Album mode with a non-empty searchCondition filters on album_key, and also on
                // artist_org when searchSubCondition is non-empty. For example, condition "k1"
                // with sub-condition "" takes the two-argument query below.
                case Album:
                    if ((searchCondition != null) && (searchCondition.length() != 0)) {
                        // アクセス条件(階層の中位)がある場合
                        if ((searchSubCondition != null) && (searchSubCondition.length() > 0)) {
                            // アクセス条件(階層の下位)がある場合
                            return sortMode == 1 ? MusicQueries.musicCursorLoader(
                                    JmlApplication.getAppContext(), projectionOrg,
                                    "musicfile_exist = ? and album_key = ? and artist_org = ?",
                                    new String[] {String.valueOf(1),
                                            searchCondition, searchSubCondition}, "track_no")
                                    : MusicQueries.musicCursorLoader(JmlApplication.getAppContext(), projection,
                                            "musicfile_exist = ? and album_key = ? and artist_org = ?",
                                            new String[] {String.valueOf(1),
                                                    searchCondition, searchSubCondition},
                                            "track_no");
                        } else {
                            return sortMode == 1 ? MusicQueries.musicCursorLoader(
                                    JmlApplication.getAppContext(), projectionOrg,
                                    "musicfile_exist = ? and album_key = ?",
                                    new String[] {String.valueOf(1),
                                            searchCondition}, "track_no")
                                    : MusicQueries.musicCursorLoader(JmlApplication.getAppContext(), projection,
                                            "musicfile_exist = ? and album_key = ?",
                                            new String[] {String.valueOf(1),
                                                    searchCondition}, "track_no");
                        }
                    } else {
                        // Album mode without an album key lists every title of the artist in
                        // searchSubCondition, sorted like Title mode; this is the only Album case
                        // for which onCreate turns the index on.
                        return sortMode == 1 ? MusicQueries.musicCursorLoader(
                                JmlApplication.getAppContext(), projectionOrg,
                                "musicfile_exist = ? and artist_org = ?",
                                new String[] {String.valueOf(1),
                                        searchSubCondition}, "title_org_sort")
                                : MusicQueries.musicCursorLoader(JmlApplication.getAppContext(), projection,
                                        "musicfile_exist = ? and artist_org = ?",
                                        new String[] {String.valueOf(1),
                                                searchSubCondition}, "title_kana_sort");
                    }
                // Playlist mode passes searchValue to PlaylistProvider as the playlist id. The
                // projection holds only _id and the path alias, so getColumnIndex returns -1 for
                // the other columns and bindView looks each row up by its path.
                case Playlist:
                    return PlaylistProvider.createKindedPlaylistLoader(JmlApplication.getAppContext(),
                            searchValue, new String[] {"_id",
                                    "_data as " + columnPath,
                                    "_data as " + columnPath});
                default:
                    return null;
                }
            default:
                return null;
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // A null cursor is ignored, leaving the adapter and progress view as they were.
            if (data != null) {
                updateCursor(loader, data);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's cursor so the list stops reading a cursor the loader is about to
            // release.
            if (adapter != null) {
                adapter.swapCursor(null);
            }
        }

        /**
         * カーソルを更新します。
         * @param loader ローダー
         * @param data カーソル
         */
        public void updateCursor(Loader<Cursor> loader, Cursor data) {
            // Only song results are handled here. An empty result still shows the toast and is
            // swapped in, so the list turns empty instead of keeping stale rows. The progress view
            // is hidden whether or not the adapter exists, which ends the spinner shown by
            // onResume.
            switch (loader.getId()) {
            case songLoaderId:
                if (data.getCount() == 0) {
                    // データ件数がない場合
                    Toast.makeText(JmlApplication.getAppContext(), R.string.msg_no_music_file_for_display,
                            Toast.LENGTH_LONG).show();
                }
                if (adapter != null) {
                    // アダプターが生成済みの場合
                    // 楽曲情報をアダプターに適用
                    adapter.swapCursor(data);
                    if (progressView != null) {
                        // プログレスの表示を消す
                        progressView.setVisibility(View.GONE);
                    }
                } else {
                    // アダプターが生成済みになっていない場合
                    DebugLog.logWarning("MusicListFragment", "ListAdapter Not Created");
                    if (progressView != null) {
                        // プログレスの表示を消す
                        progressView.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    };

    /** 見出し用ローダーのコールバック */
    private final LoaderManager.LoaderCallbacks<Map<String, Integer>> indexLoaderCallbacks = new LoaderManager.LoaderCallbacks<Map<String, Integer>>() {

        @Override
        public Loader<Map<String, Integer>> onCreateLoader(int id, Bundle args) {
            // Builds the loader for a map from section label to row count. Each sort column and
            // filter mirrors the song query of the same mode, so the counts add up to the song
            // cursor's row order. Album with an album key and all other modes return null, which
            // matches the cases where onCreate leaves showIndex false.
            switch (id) {
            case indexLoaderId:
                // アクセス条件(階層の最上位)をもとに分岐
                switch (searchMode) {
                case Title:
                    return sortMode == 1 ? MusicQueries.musicIndexLoader(
                            JmlApplication.getAppContext(), "title_org_sort",
                            "musicfile_exist = 1") : MusicQueries
                            .musicIndexLoader(
                                    JmlApplication.getAppContext(),
                                    "title_kana_sort",
                                    "musicfile_exist = 1");
                case Album:
                    if ((searchCondition != null) && (searchCondition.length() != 0)) {
                        return null;
                    } else {
                        // The artist value is added to the selection through
                        // DatabaseUtils.sqlEscapeString, which wraps it in single quotes and
                        // doubles any quote inside it.
                        return sortMode == 1 ? MusicQueries.musicIndexLoader(
                                JmlApplication.getAppContext(), "title_org_sort",
                                "musicfile_exist = 1 and artist_org = "
                                        + DatabaseUtils.sqlEscapeString(searchSubCondition)) : MusicQueries
                                .musicIndexLoader(JmlApplication.getAppContext(),
                                        "title_kana_sort",
                                        "musicfile_exist = 1 and artist_org = "
                                                + DatabaseUtils.sqlEscapeString(searchSubCondition));
                    }
                default:
                    return null;
                }
            default:
                return null;
            }
        }

        @Override
        public void onLoadFinished(Loader<Map<String, Integer>> loader, Map<String, Integer> data) {
            updateIndex(loader, data);
        }

        // The index is stored before the song loader restarts, so rows bound from the new cursor
        // already see their section labels; when showIndex is true this is the only place the song
        // load starts.
        private void updateIndex(Loader<Map<String, Integer>> loader, Map<String, Integer> data) {
            switch (loader.getId()) {
            case indexLoaderId:
                adapter.setSectionIndex(data);
                getLoaderManager().restartLoader(songLoaderId, null, songLoaderCallbacks);
                break;
            }
        };

        @Override
        public void onLoaderReset(Loader<Map<String, Integer>> loader) {
            // Clears the section map so that bindView and the SectionIndexer methods fall back to
            // their no-index behaviour.
            if (adapter != null) {
                adapter.setSectionIndex(null);
            }
        }
    };

    /** 再読み込みが必要かどうか */
    private AtomicBoolean reloadPending = new AtomicBoolean(true);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAdVisible(false);

        // The fragment needs an arguments Bundle; a missing KeyPlaylistId reads as 0. playlistId
        // is set before buildTitle because the title is looked up from it.
        Bundle args = getArguments();
        playlistId = args.getInt("KeyPlaylistId");
        setTitle(buildTitle());

        {
            Fragment parent = getParentFragment();
            // The screen is registered only when its parent is a TabFragment.
            if (parent instanceof TabFragment) {
                TabFragment tab = (TabFragment)parent;
                tab.addController(this, getScreenTag());
            }
        }

        // アクセス条件(階層の最上位)
        this.searchMode = SortKey.fromValue(args.getInt("KeySearchMode", -1));
        // アクセス条件(階層の中位)
        this.searchCondition = args.getString("KeySearchCondition");
        // アクセス条件(階層の下位)
        this.searchSubCondition = args.getString("KeySearchSubCondition");
        // アクセス階層値
        this.searchValue = args.getInt("KeySearchValue", -1);
        // Absent conditions become "" so later length checks and query arguments always receive a
        // string.
        if (searchCondition == null) {
            searchCondition = "";
        }
        if (searchSubCondition == null) {
            searchSubCondition = "";
        }
        // The index is used only for Title, and for Album without an album key; these are exactly
        // the cases where the index loader builds a loader.
        switch (searchMode) {
        case Title:
            showIndex = true;
            break;
        case Artist:
            showIndex = false;
            break;
        case Album:
            if ((searchCondition != null) && (searchCondition.length() != 0)) {
                showIndex = false;
            } else {
                showIndex = true;
            }
            break;
        case Playlist:
            showIndex = false;
            break;
        default:
            showIndex = false;
            break;
        }
        // flags 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER. The adapter starts with no
        // cursor and is created here, before any view exists, so it lives across view re-creation
        // until onDestroy.
        adapter = new MusicListAdapter(JmlApplication.getAppContext(), null, 2);

        // ミュージックサービスへリスナーを登録
        FragmentActivity activity = getActivity();
        // Registered under getTag(); onDestroy removes it with the same tag.
        if (activity instanceof MainTabActivity) {
            ((MainTabActivity)activity).addMusicInfoListener(getTag(), this);
        }
    }

    /**
     * Looks up the playlist name and puts it in double quotes before the title_playlist_add text;
     * for example, name Drive gives "Drive" followed by that text, and a missing name gives two
     * empty quotes.
     */
    private String buildTitle() {
        String res = PlaylistProvider.getPlaylistName(JmlApplication.getAppContext(), playlistId);
        if (res == null) {
        	res = "";
        }
        return String.format("\"%s\"%s", res, JmlApplication.getAppContext().getString(R.string.title_playlist_add));
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.musiclist_for_add_playlist, container, false);

        // フッタ部ボタン
        for (int id : BUTTON_IDS) {
            view.findViewById(id).setOnClickListener(this);
        }

        listView = (ListView) view.findViewById(R.id.listview);
        // With the header added below, list position 0 is the header and cursor row i sits at list
        // position i+1; addSelected and hasSelectionChanged both rely on this offset.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // 全選択ボタン
        View header = inflater.inflate(R.layout.musiclist_header_for_add_playlist, listView, false);
        // The header must be added before setAdapter, because older Android versions reject
        // addHeaderView once an adapter is set.
        listView.addHeaderView(header);
        // リストアイテムクリック時
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the header reacts here. Its item is null because it was added without data,
                // and that is how it is told apart from track rows. Its new checked state becomes
                // allSelected, every other check is cleared and the header is re-checked.
                // notifyDataSetChanged then rebinds the rows so their toggles show the labels for
                // the new mode. Taps on track rows only flip their check through the choice mode.
                if (position == 0) {
                    Object obj = parent.getItemAtPosition(position);
                    if (parent instanceof ListView && obj == null) {
                        allSelected = listView.isItemChecked(0);
                        ((ListView)parent).clearChoices();
                        ((ListView)parent).setItemChecked(0, allSelected);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        // アダプターを適用
        listView.setAdapter(adapter);

        // スクロールバーの自動非表示設定
        if (19 <= Build.VERSION.SDK_INT) {
            // On API 19 and above one FastScrollHider object serves as both the scroll and the
            // touch listener.
            FastScrollHider scrollHider = new FastScrollHider();
            listView.setOnScrollListener(scrollHider);
            listView.setOnTouchListener(scrollHider);
        }

        // プログレスを取得
        progressView = view.findViewById(R.id.layout_progress);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the playlist no longer exists, selections are dropped, the screen returns to
        // MusicGroupFragment and a toast is shown; nothing is reloaded.
        if(!PlaylistProvider.hasPlaylistId(getActivity(), playlistId)){
            allSelected = false;
            if (listView != null) {
                listView.clearChoices();
            }
            notifyParentScreen(MusicGroupFragment.class.getSimpleName());
            Toast.makeText(JmlApplication.getAppContext(),
                    R.string.msg_playlist_access_error, Toast.LENGTH_LONG).show();
        }else{
            int sort = AppPreferences.getSortKind(JmlApplication.getAppContext());
            // A reload starts when a callback marked one as pending or when the stored sort kind
            // differs from sortMode. reloadPending starts true and sortMode starts at -1, so the
            // first resume always loads.
            if (reloadPending.get() || sort != sortMode) {
                progressView.setVisibility(View.VISIBLE);
                // 並び順の種類を取得
                sortMode = sort;
                if (adapter != null) {
                    // The old section map and cursor are dropped at once, so rows in the old sort
                    // order do not stay visible during the delay.
                    adapter.setSectionIndex(null);
                    adapter.swapCursor(null);
                }
                // 本処理開始
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter becomes null in onDestroy, and isAdded turns false after
                        // detach, so a run that fires late does nothing. reloadPending is cleared
                        // only when a load actually starts, which leaves it set for the next
                        // resume otherwise.
                        if (null != adapter && isAdded()) {
                            reloadPending.set(false);
                            // 見出しの利用
                            if (showIndex) {
                                // With the index, the song loader is started later from
                                // updateIndex rather than here.
                                getLoaderManager().restartLoader(indexLoaderId, null, indexLoaderCallbacks);
                            } else {
                                getLoaderManager().restartLoader(songLoaderId, null, songLoaderCallbacks);
                            }
                        }
                    }
                }, 500L);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The click and scroll listeners and the adapter are detached from the dying views; the
        // adapter itself stays in the field and is reattached by the next createContentView.
        for (int id : BUTTON_IDS) {
            getView().findViewById(id).setOnClickListener(null);
        }
        if (listView != null) {
            listView.setOnScrollListener(null);
            listView.setOnItemClickListener(null);
            // アダプターを解除
            listView.setAdapter(null);
            listView = null;
        }

        if (progressView != null) {
        	progressView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 楽曲一覧アダプター解放
        if (adapter != null) {
            // Nulling the adapter stops the delayed reload runnable and guarded callbacks from
            // touching it after destruction.
            adapter = null;
        }

        // ミュージックサービスへのリスナー解除
        FragmentActivity activity = getActivity();
        if (activity instanceof MainTabActivity) {
            ((MainTabActivity)activity).removeMusicInfoListener(getTag());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // ===========================================================
    // Methods
    // ===========================================================

    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.button_finish:
            // The current mode decides whether checked rows are added or left out.
            addSelected(allSelected);
            break;
        }
    }

    /**
     * 選択項目を追加する。
     */
    private void addSelected(boolean all) {
        FragmentManager fm = getChildFragmentManager();

        // A dialog already shown under this tag blocks a second run from a double tap, and no
        // cursor means nothing has loaded yet, so nothing is added.
        if (fm.findFragmentByTag("DIALOG_ADDING_PROGRESS") == null && adapter.getCursor() != null) {
            // プログレスを表示
            final ProgressFragment dialog = ProgressFragment.newInstance(null,
                    JmlApplication.getAppContext().getString(R.string.dialog_text_progress_add_playlist));
            dialog.show(fm, "DIALOG_ADDING_PROGRESS");

            // 選択項目を取得
            final long[] checked = listView.getCheckedItemIds();
            // In invert mode the header's own check is among the checked ids, so 1 is added back.
            // For example, 10 rows with the header and two rows checked give 10 - 3 + 1 = 8, which
            // equals the paths collected. Otherwise the maximum is the number of checked ids.
            if (all) {
                // max
                dialog.setMax(adapter.getCursor().getCount() - checked.length + 1);
            } else {
                // max
                dialog.setMax(checked.length);
            }

            // The paths are read from the cursor here, on the UI thread, so the worker thread
            // never touches a cursor the loader may replace.
            final Cursor musicListCursor = adapter.getCursor();
            final List<String> paths = new ArrayList<String>(musicListCursor.getCount());
            final SparseBooleanArray positions = listView.getCheckedItemPositions();
            final int pathColumn = musicListCursor.getColumnIndex(columnPath);
            if (all) {
                final int cnt = musicListCursor.getCount();
                for (int i = 0; i < cnt; i++) {
                    // Row i is taken unless list position i + 1 is checked. For example, with
                    // positions 3 and 5 checked, rows 2 and 4 are skipped.
                    if (!positions.get(i + 1) && musicListCursor.moveToPosition(i)) {
                        paths.add(musicListCursor.getString(pathColumn));
                    }
                }
            } else {
                final int cnt = positions.size();
                for (int i = 0; i < cnt; i++) {
                    // SparseBooleanArray can keep false entries for rows that were unchecked, so
                    // valueAt is tested. keyAt - 1 turns the list position into a cursor row; the
                    // header's key 0 becomes -1, where moveToPosition returns false, so it is
                    // skipped. Keys come out in ascending order, so paths keep list order.
                    if (positions.valueAt(i) && musicListCursor.moveToPosition(positions.keyAt(i) - 1)) {
                        paths.add(musicListCursor.getString(pathColumn));
                    }
                }
            }
            // Created on the UI thread, this Handler posts the finishing steps back to that thread
            // from the worker.
            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The playlist is checked again on the worker because it may have been deleted
                    // after the tap. Tracks are added one per call, and the progress advances
                    // after each one.
                    if (PlaylistProvider.hasPlaylistId(JmlApplication.getAppContext(), playlistId)) {
                    	int i = 0;
                        for (String path : paths) {
                            PlaylistProvider.addTrackToPlaylist(JmlApplication.getAppContext(), playlistId, path);
                            dialog.setProgress(++i);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // dismissAllowingStateLoss still closes the dialog if the fragment
                                // has saved its state in the meantime. Selections are then cleared
                                // and the screen moves on to PlaylistEditFragment.
                                dialog.dismissAllowingStateLoss();
                                // 全ての選択をクリア
                                allSelected = false;
                                if (listView != null) {
                                    listView.clearChoices();
                                }
                                notifyParentScreen(PlaylistEditFragment.class.getSimpleName());
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // When the playlist is gone, only the dialog is closed; the
                                // selections stay as they were.
                                dialog.dismissAllowingStateLoss();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Counts checked ids against adapter rows, where getCount excludes the header. In normal mode
     * any check counts as a pending change. In invert mode the header adds one id, so with 10
     * rows, the header plus all 10 rows checked gives 11 - 1 = 10, which means nothing would be
     * added and no change is reported.
     */
    private boolean hasSelectionChanged(){
        int src = listView == null ? 0 : listView.getCheckedItemIds().length;
        int dst = adapter == null ? 0 : adapter.getCount();
        // 全選択時は全選択ヘッダのチェック分を除いて比較する
        return allSelected ? (src - 1 != dst) : src != 0;
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

    /** 楽曲一覧アイテムのアダプター */
    private class MusicListAdapter extends CursorAdapter implements SectionIndexer {

        /** パス列インデックス */
        private int columnPathIndex = -1;
        /** タイトル列インデックス */
        private int columnTitleIndex = -1;
        /** アーティスト名列インデックス */
        private int columnArtistIndex = -1;
        /** アルバム名列インデックス */
        private int columnAlbumIndex = -1;
        /** 歌詞ファイル数列インデックス */
        private int columnLyricCountIndex = -1;
        /** 歌詞ファイルID列インデックス */
        private int columnLyricIdIndex = -1;
        /** 歌詞ファイルタイプ列インデックス */
        private int columnLyricTypeIndex = -1;

        /** 見出し情報 */
        private Map<String, Integer> sectionIndex;

        /** 画面関連のサービス */
        private final LayoutInflater inflater;

        /**
         * コンストラクタ
         * @param context コンテクスト
         * @param c カーソル
         * @param flags フラグ
         */
        public MusicListAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            inflater = LayoutInflater.from(context);
            // A null cursor leaves every column index at -1.
            updateColumnIndexes(c);
        }

        @Override
        public Cursor swapCursor(Cursor newCursor) {
            // The indexes are refreshed before the swap, because the swap can trigger bindView and
            // the Title and Playlist projections place columns differently; a null cursor keeps
            // the old indexes, and no rows bind in that case.
            updateColumnIndexes(newCursor);
            return super.swapCursor(newCursor);
        }

        @Override
        public void changeCursor(Cursor cursor) {
            updateColumnIndexes(cursor);
            super.changeCursor(cursor);
        }

        /**
         * DB情報のインデックスを更新します。
         * @param cursor カーソル
         */
        private void updateColumnIndexes(Cursor cursor) {
            if (cursor != null) {
                // getColumnIndex returns -1 for an alias the cursor lacks, and bindView uses that
                // value to choose its data source.
                columnPathIndex = cursor.getColumnIndex(columnPath);
                columnTitleIndex = cursor.getColumnIndex(columnTitle);
                columnArtistIndex = cursor.getColumnIndex(columnArtist);
                columnAlbumIndex = cursor.getColumnIndex(columnAlbum);
                columnLyricCountIndex = cursor.getColumnIndex(columnLyricCount);
                columnLyricIdIndex = cursor.getColumnIndex(columnLyricId);
                columnLyricTypeIndex = cursor.getColumnIndex(columnLyricType);
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // ミュージック情報を取得
            String path;
            String title;
            String artist;
            String album;
            int lyricCount;
            long lyricId;
            int lyricType;
            // Every value is read inside a block synchronized on the cursor before any view is
            // touched. If the path column is missing the path becomes "". If the path is present
            // but any other column is missing, as in Playlist mode, the whole item is fetched by
            // path. Otherwise each column is read directly.
            synchronized (cursor) {
                if (columnPathIndex < 0) {
                    path = "";
                } else {
                    path = cursor.getString(columnPathIndex);
                }
                if (path != null
                        && (columnTitleIndex == -1 || columnArtistIndex == -1 || columnAlbumIndex == -1
                                || columnLyricCountIndex == -1 || columnLyricIdIndex == -1 || columnLyricTypeIndex == -1)) {
                    // DB情報から一部の情報が欠如していた場合 全てのデータを取得
                    MusicQueries.MusicItem info = MusicQueries.findMusicItem(context, path);
                    // A path with no stored item shows empty texts and no lyrics.
                    if (info == null) {
                        title = "";
                        artist = "";
                        album = "";
                        lyricCount = 0;
                        lyricId = -1;
                        lyricType = 0;
                    } else {
                        // This follows the same sortMode rule as the loaders: 1 shows the original
                        // title and artist, anything else shows the readings.
                        if (sortMode == 1) {
                            title = info.getTitleOrg();
                            artist = info.getArtistOrg();
                        } else {
                            title = info.getTitle();
                            artist = info.getArtist();
                        }
                        album = info.getAlbum();
                        List<LyricSegment> items = info.getLyrics();
                        lyricCount = items == null ? 0 : items.size();
                        // The lyric id and type come from the first lyric segment, and a null list
                        // gives count 0 and id -1.
                        lyricId = items == null ? -1 : items.get(0).getCid();
                        lyricType = items == null ? 0 : items.get(0).getType();
                    }
                } else {
                    // インデックスが揃っていた場合
                    if (columnTitleIndex < 0) {
                        title = "";
                    } else {
                        title = cursor.getString(columnTitleIndex);
                    }
                    if (columnArtistIndex < 0) {
                        artist = "";
                    } else {
                        artist = cursor.getString(columnArtistIndex);
                    }
                    if (columnAlbumIndex < 0) {
                        album = "";
                    } else {
                        album = cursor.getString(columnAlbumIndex);
                    }
                    if (columnLyricCountIndex < 0) {
                        lyricCount = 0;
                    } else {
                        lyricCount = cursor.getInt(columnLyricCountIndex);
                    }
                    if (columnLyricIdIndex < 0) {
                        lyricId = -1;
                    } else {
                        lyricId = cursor.getLong(columnLyricIdIndex);
                    }
                    if (columnLyricTypeIndex < 0) {
                        lyricType = -1;
                    } else {
                        lyricType = cursor.getInt(columnLyricTypeIndex);
                    }
                }
            }

            // ViewHolder のキャッシュ
            ViewHolder holder = (ViewHolder) view.getTag();

            // ファイルが存在するかどうかでアイコンを切り替える
            File file = new File(path);
            // The icon depends on whether the path names an existing regular file on the device; a
            // path of "" is never a file.
            boolean isLocal = file.isFile();
            if (isLocal) {
                holder.iconView.setImageResource(R.drawable.a_icon_list_localdata_02);
            } else {
                holder.iconView.setImageResource(R.drawable.a_icon_list_localdata_01);
            }
            // メイン情報：曲名
            holder.mainInfoText.setText(title);
            // サブ情報(1段目)：アーティスト名
            holder.subInfo1Text.setText(artist);
            // サブ情報(2段目)：アルバム名
            holder.subInfo2Text.setText(album);

            // More than one lyric file gives the _03 icon set. A count of 0, or a single file with
            // a negative id, gives the _01 set. A single file with an id of 0 or more gives the
            // _02 normal icon, and the other three icons are chosen from the LyricUtil bit checks
            // on lyricType.
            if (lyricCount > 1) {
                // 歌詞ファイルが複数
                holder.lyricNormalIcon.setImageResource(R.drawable.a_icon_list_lyrics_nrml_03);
                holder.lyricRubyIcon.setImageResource(R.drawable.a_icon_list_lyrics_ruby_03);
                holder.lyricSycIcon.setImageResource(R.drawable.a_icon_list_lyrics_syc_03);
                holder.lyricTrnsIcon.setImageResource(R.drawable.a_icon_list_lyrics_trns_03);
            } else {
                if (lyricCount == 0) {
                    // 歌詞ファイル：なし
                    holder.lyricNormalIcon.setImageResource(R.drawable.a_icon_list_lyrics_nrml_01);
                    holder.lyricRubyIcon.setImageResource(R.drawable.a_icon_list_lyrics_ruby_01);
                    holder.lyricSycIcon.setImageResource(R.drawable.a_icon_list_lyrics_syc_01);
                    holder.lyricTrnsIcon.setImageResource(R.drawable.a_icon_list_lyrics_trns_01);
                } else {
                    if (lyricId < 0) {
                        // 歌詞ファイル：なし
                        holder.lyricNormalIcon.setImageResource(R.drawable.a_icon_list_lyrics_nrml_01);
                        holder.lyricRubyIcon.setImageResource(R.drawable.a_icon_list_lyrics_ruby_01);
                        holder.lyricSycIcon.setImageResource(R.drawable.a_icon_list_lyrics_syc_01);
                        holder.lyricTrnsIcon.setImageResource(R.drawable.a_icon_list_lyrics_trns_01);
                    } else {
                        // 歌詞ファイル：
                        // 普通版
                        holder.lyricNormalIcon.setImageResource(R.drawable.a_icon_list_lyrics_nrml_02);
                        if (LyricUtil.isBit8Set(lyricType)) {
                            holder.lyricRubyIcon.setImageResource(R.drawable.a_icon_list_lyrics_ruby_02);
                        } else {
                            holder.lyricRubyIcon.setImageResource(R.drawable.a_icon_list_lyrics_ruby_01);
                        }
                        if (LyricUtil.isBit16Set(lyricType)) {
                            holder.lyricSycIcon.setImageResource(R.drawable.a_icon_list_lyrics_syc_02);
                        } else {
                            holder.lyricSycIcon.setImageResource(R.drawable.a_icon_list_lyrics_syc_01);
                        }
                        if (LyricUtil.isBit4Set(lyricType)) {
                            holder.lyricTrnsIcon.setImageResource(R.drawable.a_icon_list_lyrics_trns_02);
                        } else {
                            holder.lyricTrnsIcon.setImageResource(R.drawable.a_icon_list_lyrics_trns_01);
                        }
                    }
                }
            }

            // 見出し
            holder.indexText.setVisibility(View.GONE);
            // Walks the sections in map order while adding up their counts, and shows a label on
            // the first row of each section. For example, {A:3, B:2} labels position 0 with A and
            // position 3 with B; position 4 stops at the end with no label. The map's iteration
            // order has to follow cursor order.
            if (sectionIndex != null) {
                int index = 0;
                for (Map.Entry<String, Integer> entry : sectionIndex.entrySet()) {
                    if (cursor.getPosition() == index) {
                        holder.indexText.setVisibility(View.VISIBLE);
                        holder.indexText.setText(entry.getKey());
                    } else if (cursor.getPosition() < index) {
                        break;
                    }
                    index += entry.getValue();
                }
            }
            // The on and off texts, background and text colours trade places between invert mode
            // and normal mode, and onItemClick rebinds the rows when the mode changes.
            if (allSelected) {
                holder.addRemoveToggle.setTextOn(context.getString(R.string.text_add));
                holder.addRemoveToggle.setTextOff(context.getString(R.string.text_del));

                // 追加削除トグルボタンの背景
                holder.addRemoveToggle.setBackgroundResource(R.drawable.btn_del_stateful);
                // 追加削除トグルボタンのテキストカラー
                holder.addRemoveToggle.setTextColor(ResourceUtil
                        .getColorStateList(R.drawable.btn_del_textcolor_stateful));

            } else {
                holder.addRemoveToggle.setTextOn(context.getString(R.string.text_del));
                holder.addRemoveToggle.setTextOff(context.getString(R.string.text_add));

                // 追加削除トグルボタンの背景
                holder.addRemoveToggle.setBackgroundResource(R.drawable.btn_add_stateful);
                // 追加削除トグルボタンのテキストカラー
                holder.addRemoveToggle.setTextColor(ResourceUtil
                        .getColorStateList(R.drawable.btn_add_textcolor_stateful));
            }
            // Setting the same checked state again makes ToggleButton redraw its text with the
            // labels just set.
            holder.addRemoveToggle.setChecked(holder.addRemoveToggle.isChecked());
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Each row's views are looked up once and kept in a ViewHolder tag, so bindView on a
            // recycled row does no findViewById calls.
            View rowView = inflater.inflate(R.layout.musiclist_item_for_add_playlist, parent, false);

            // Viewの参照を格納
            ViewHolder holder = new ViewHolder();
            holder.indexText = (TextView) rowView.findViewById(R.id.text_index);
            holder.iconView = (ImageView) rowView.findViewById(R.id.image_icon);
            holder.mainInfoText = (TextView) rowView.findViewById(R.id.text_main_info);
            holder.subInfo1Text = (TextView) rowView.findViewById(R.id.text_sub_info1);
            holder.subInfo2Text = (TextView) rowView.findViewById(R.id.text_sub_info2);
            holder.lyricNormalIcon = (ImageView) rowView.findViewById(R.id.image_nrml);
            holder.lyricRubyIcon = (ImageView) rowView.findViewById(R.id.image_ruby);
            holder.lyricSycIcon = (ImageView) rowView.findViewById(R.id.image_syc);
            holder.lyricTrnsIcon = (ImageView) rowView.findViewById(R.id.image_trns);
            holder.addRemoveToggle = (ToggleButton) rowView.findViewById(R.id.buttonOnOff);

            rowView.setTag(holder);
            return rowView;
        }

        /**
         * 見出しを設定します。
         * @param sectionIndex 見出し情報
         */
        private void setSectionIndex(Map<String, Integer> sectionIndex) {
            this.sectionIndex = sectionIndex;
        }

        @Override
        public int getPositionForSection(int section) {
            // Adds up the counts of the sections before section; with {A:3, B:2}, section 1 gives
            // 3 and section 5 stops at the end with 5. Without an index, section 0 maps to 0 and
            // any other section maps to getCount().
            int index = 0;
            if (sectionIndex != null) {
                int i = 0;
                for (int count : sectionIndex.values()) {
                    if (i >= section) {
                        break;
                    }
                    index += count;
                    i++;
                }
            } else {
                if (section != 0) {
                    index = getCount();
                }
            }
            return index;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Counts the sections passed until the running total reaches position; with {A:3,
            // B:2}, position 2 gives 0 and position 4 gives 1. Without an index every position is
            // section 0.
            int section = 0;
            if (sectionIndex != null) {
                int index = 0;
                for (int count : sectionIndex.values()) {
                    index += count;
                    if (index >= position) {
                        break;
                    }
                    section++;
                }
            }
            return section;
        }

        @Override
        public Object[] getSections() {
            // Returns the section labels in map order, the same order the other two methods walk;
            // the result is null when there is no index.
            String[] sections = null;
            if (sectionIndex != null) {
                sections = new String[sectionIndex.size()];
                int i = 0;
                for (String section : sectionIndex.keySet()) {
                    sections[i++] = section;
                }
            }
            return sections;
        }

        /** リスト構造体 */
        private class ViewHolder {
            /** 見出し */
            TextView indexText;
            /** アイコン */
            ImageView iconView;
            /** メイン情報（曲名） */
            TextView mainInfoText;
            /** サブ情報（アーティスト名） */
            TextView subInfo1Text;
            /** サブ情報（アルバム名） */
            TextView subInfo2Text;
            /** 歌詞A */
            ImageView lyricNormalIcon;
            /** 歌詞B(ルビ) */
            ImageView lyricRubyIcon;
            /** 歌詞C(同期) */
            ImageView lyricSycIcon;
            /** 歌詞D(翻訳) */
            ImageView lyricTrnsIcon;
            /** 追加削除トグルボタン */
            ToggleButton addRemoveToggle;
        }
    }

    @Override
    public void onMediaRefresh(boolean insert) {
        // 未使用
    }

    @Override
    public void onScanFinished() {
        // 再取得を行う
        reloadPending.set(true);
    }

    @Override
    public void onUpdateStarted() {
        // 未使用
    }

    @Override
    public void onUpdateFinished() {
    	reloadPending.set(true);
    }

    @Override
    public void onLyricsLinkModeChanged(boolean mode) {
        // 未使用
    }

    @Override
    public void onUpdateProgress(int progress, int max, boolean byUser, int roopTime) {
    	// Every progress tick sets the flag again, so an update seen while away forces a reload on
    	// return.
    	reloadPending.set(true);
    }

    @Override
    public void onLyricsLinkFinished() {
    	reloadPending.set(true);
    }

    // implement SearchListener

    @Override
    public boolean isSearchActive() {
        // When there are pending selections, a confirm dialog is shown and true is returned. On a
        // positive answer the selections are cleared and the screen closes through popOrFinish. A
        // negative answer keeps everything, and false means no selections were pending.
        if(hasSelectionChanged()){
            Context appCtx = JmlApplication.getAppContext();
            DebugLog.logDebug(getClass().getSimpleName(), "Exist Add File.");
            MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                    appCtx.getString(R.string.msg_cancel_edit_playlist),
                    appCtx.getString(R.string.dialog_text_cancel_edit_playlist));
            dialog.setListener(new MessageDialogFragment.MessageDialogListener() {
                @Override
                public void onPositive(MessageDialogFragment dialog, String tag) {
                    allSelected = false;
                    if (listView != null) {
                        listView.clearChoices();
                    }
                    popOrFinish();
                }
                @Override
                public void onNegative(MessageDialogFragment dialog, String tag) {
                    // 特になにもしない
                }
            });
            dialog.show(getFragmentManager(), "DIALOG_EDIT_CANCEL");
            return true;
        }
        return false;
    }

    @Override
    public boolean onQueryChanged(final String target) {
        if(hasSelectionChanged()){
            Context appCtx = JmlApplication.getAppContext();
            DebugLog.logDebug(getClass().getSimpleName(), "Exist Add File.");
            MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                    appCtx.getString(R.string.msg_cancel_edit_playlist),
                    appCtx.getString(R.string.dialog_text_cancel_edit_playlist));
            // The requested target is stored in the dialog's arguments and read back in the
            // listener from the dialog it is handed.
            dialog.getArguments().putString("BACK_TO_TARGET", target);
            dialog.setListener(new MessageDialogFragment.MessageDialogListener() {
                @Override
                public void onPositive(MessageDialogFragment dialog, String tag) {
                    allSelected = false;
                    if (listView != null) {
                        listView.clearChoices();
                    }
                    Context appCtx = JmlApplication.getAppContext();
                    String backToTarget = dialog.getArguments().getString("BACK_TO_TARGET");
                    // Going back to MusicGroupFragment reopens the music browser with the browse
                    // state saved in AppPreferences, but only when the parent is a
                    // MusicSelectFragment. Any other target is passed to notifyParentScreen.
                    if (backToTarget.equals(MusicGroupFragment.class.getSimpleName())) {
                        // アクセスモード(階層の最上位)
                        SortKey sortKey = SortKey.fromValue(AppPreferences.getMusicSearchMode(appCtx));
                        // アクセス条件(階層の中位)
                        String searchCondition = AppPreferences.getMusicSearchCondition(appCtx);
                        // アクセス条件(階層の下位から)
                        String searchSubCondition = AppPreferences.getMusicSearchSubCondition(appCtx);
                        // アクセス階層値
                        int searchValue = AppPreferences.getMusicSearchPlaylistId(appCtx);
                        // フォルダ一覧で階層を戻るための条件
                        String searchFolder = AppPreferences.getMusicSearchFolder(appCtx);
                        Fragment parent = getParentFragment();
                        if (parent instanceof MusicSelectFragment) {
                        	((MusicSelectFragment)parent).openMusicBrowser(sortKey, searchCondition,
                            		searchSubCondition, searchValue, searchFolder);
                        }
                    } else {
                        notifyParentScreen(backToTarget);
                    }
                }
                @Override
                public void onNegative(MessageDialogFragment dialog, String tag) {
                }
            });
            dialog.show(getFragmentManager(), "DIALOG_EDIT_CANCEL");
            return true;
        }
        // With no pending selections, false is returned and no dialog is shown.
        return false;
    }

    @Override
    public void closeSearch() {
        // Nothing.
    }

}
