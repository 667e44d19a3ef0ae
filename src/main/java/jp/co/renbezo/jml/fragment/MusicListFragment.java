/*
 * Lets the user browse folders under the music root set in preferences and pick tracks to add to
 * the playlist given by the "KeyPlaylistId" argument. Each folder change runs refreshList, which
 * lists non-hidden subfolders as leading rows. When the folder holds any regular file, it also
 * restarts a loader whose cursor of direct-child tracks fills the rows after the folders. The
 * list's own header row works as a select-all switch; while it is on, checked tracks are the ones
 * left out. The finish button calls addSelected, which takes checked positions and paths on the
 * main thread, writes them on a worker thread and posts completion back through a Handler.
 * Changing folder, going back or switching screen with pending checks first asks for confirmation.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.container.MusicSelectFragment;
import jp.co.renbezo.jml.container.TabFragment;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.MusicQueries;
import jp.co.renbezo.jml.data.PlaylistProvider;
import jp.co.renbezo.jml.data.SortKey;
import jp.co.renbezo.jml.dialog.MessageDialogFragment;
import jp.co.renbezo.jml.dialog.ProgressFragment;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.LyricUtil;

/**
 * プレイリスト追加画面のクラス
 */
public class MusicListFragment extends BaseScreenFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, MainTabActivity.MusicInfoListener,
        SearchListener {

    /**
     * Views whose clicks go to onClick; listeners are set in createContentView and removed again
     * in onDestroyView.
     */
    private static final int[] buttonIds = new int[] {
            R.id.button_finish
    };

    /**
     * Shows the absolute path of the current folder; refreshList updates it on each folder change.
     */
    private TextView infoText;
    private ListView listView;
    private MusicListAdapter adapter;
    /**
     * Loading indicator, shown when refreshList restarts the track loader and hidden in
     * swapAdapterCursor when a cursor arrives.
     */
    private View progressView;

    private int playlistId;
    /**
     * True while the list header row is checked. The selection is then inverted: addSelected adds
     * every track except the checked ones, and bindView swaps the toggle labels and backgrounds.
     */
    private boolean selectAll = false;
    /**
     * Lower bound for navigation: goToParentDirectory stops here, and onCreate accepts a start
     * path only if it begins with this folder's path.
     */
    private File rootDir;
    private File currentDir;
    /**
     * Starts true, so the first onResume loads the list. The scan, update, progress and
     * lyrics-link callbacks set it again, and the reload happens on the next onResume.
     */
    private AtomicBoolean reloadPending = new AtomicBoolean(true);

    /**
     * Alias names given in projection. The adapter and addSelected look columns up by these names,
     * so projection and these constants must change together.
     */
    private final String pathColumn = "path";
    private final String titleColumn = "title";
    private final String titleSortColumn = "title_sort";
    private final String artistColumn = "artist";
    private final String lyricCountColumn = "lyric_count";
    private final String lyricIdColumn = "lyric_id";
    private final String lyricTypeColumn = "lyric_type";

    /**
     * Columns for the track loader. count(lyric_id) gives the per-row lyric total that bindView
     * uses to choose the lyric icons, and lyric_id with lyric_type choose the single-lyric icons.
     */
    private final String[] projection = {
            "_id",
            "musicfile_path as " + pathColumn,
            "musicfile_path as " + pathColumn,
            "title_org as " + titleColumn,
            "title_org_sort as " + titleSortColumn,
            "artist_org as " + artistColumn,
            "count(lyric_id) as " + lyricCountColumn,
            "lyric_id as " + lyricIdColumn,
            "lyric_type as " + lyricTypeColumn
    };

    /**
     * Only loader id used here; onCreateLoader and swapAdapterCursor check it and ignore any other
     * id.
     */
    private final int loaderId = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setAdVisible(false);

        // The fragment must be created with arguments, because a null bundle would fail on the
        // next line.
        Bundle args = getArguments();
        playlistId = args.getInt("KeyPlaylistId");
        setTitle(JmlApplication.getAppContext().getString(R.string.title_folder_sel));
        Fragment parentFrg = getParentFragment();
        if (parentFrg instanceof TabFragment) {
            ((TabFragment) parentFrg).addController(this, getScreenTag());
        }

        // onResume compares the root setting against this value again, so changing the root
        // setting later resets navigation.
        rootDir
                = new File(AppPreferences.getMusicRootFolder(JmlApplication.getAppContext()));

        String path = args.getString("KeyCurrnetPath");

        // The start path is kept only when it is non-empty and starts with the root's absolute
        // path, e.g. root /sdcard/Music keeps /sdcard/Music/Pop; any other value falls back to the
        // root itself.
        if ((path != null)
                && !path.equals("") && path.startsWith(rootDir.getAbsolutePath())) {
            currentDir = new File(path);
        } else {
            currentDir = new File(rootDir.getAbsolutePath());
        }
        // Created in onCreate rather than with the view, so it outlives view recreation. It starts
        // without a cursor; rows come from refreshList and the loader.
        adapter = new MusicListAdapter(JmlApplication.getAppContext(), null,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        FragmentActivity activity = getActivity();
        if (activity instanceof MainTabActivity) {
            MainTabActivity mtActivity = (MainTabActivity) activity;
            // Registered under getTag() so that onDestroy can remove the same entry; scan and
            // update events then reach the MusicInfoListener methods below.
            mtActivity.addMusicInfoListener(getTag(), this);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.musiclist_for_add_playlist,
                container, false);

        for (int id : buttonIds) {
            view.findViewById(id).setOnClickListener(this);
        }

        infoText = (TextView) view.findViewById(R.id.text_info);
        // The text is set by refreshList; it is made visible here because this layout shows the
        // current folder path.
        infoText.setVisibility(View.VISIBLE);

        listView = (ListView) view.findViewById(R.id.listview);
        // Multiple choice mode makes the ListView keep checked positions and ids, which
        // hasUnsavedChanges and addSelected read.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The header becomes list position 0, so folder rows start at 1 and track rows at 1 plus
        // the folder count. addSelected relies on this offset.
        View header = inflater.inflate(R.layout.musiclist_header_for_add_playlist,
                listView, false);
        listView.addHeaderView(header);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // getItemAtPosition goes through the adapter that wraps the header. The header row
                // yields null, folder rows a String and track rows the positioned Cursor, and
                // these types choose the branch below. For null, the header's check state becomes
                // selectAll and all other checks are cleared.
                Object item = parent.getItemAtPosition(position);

                if (item instanceof String) {
                    // フォルダ名
                    listView.setItemChecked(position, false);
                    // Captured for the dialog callback, which runs after this method has returned.
                    final Object finalItem = item;
                    // Opening a folder drops the current checks, so the user must confirm when any
                    // would be lost.
                    if (hasUnsavedChanges()) {
                        DebugLog.logDebug(getClass().getSimpleName(),
                                "Exist Add File.");
                        MessageDialogFragment newFragment = MessageDialogFragment
                                .newInstance(
                                        JmlApplication
                                        .getAppContext()
                                        .getString(
                                                R.string.msg_cancel_edit_playlist),
                                        JmlApplication
                                                .getAppContext()
                                                .getString(
                                                        R.string.dialog_text_cancel_edit_playlist));
                        newFragment
                                .setListener(new MessageDialogFragment.MessageDialogListener() {

                                    public void onPositive(
                                            MessageDialogFragment dialog, String tag) {
                                        // Confirmed: the checks are cleared before descending,
                                        // because list positions in the new folder point to
                                        // different tracks.
                                        if (listView != null) {
                                            selectAll = false;
                                            listView.clearChoices();
                                        }

                                        // The child folder path is built by appending the tapped
                                        // name to the current path.
                                        currentDir = new File(currentDir
                                                .getAbsolutePath()
                                                + "/" + finalItem);
                                        refreshList();
                                    }

                                    public void onNegative(
                                            MessageDialogFragment dialog, String tag) {
                                    }
                                });
                        // The dialog's negative button leaves the folder and the checks unchanged.
                        newFragment.show(getFragmentManager(),
                                "DIALOG_EDIT_CANCEL");
                    } else {
                        // Nothing to lose, so the code descends at once with the same reset as the
                        // confirmed path.
                        if (listView != null) {
                            selectAll = false;
                            listView.clearChoices();
                        }
                        currentDir
                                = new File(currentDir.getAbsolutePath() + "/" + item);
                        refreshList();
                    }
                    return;
                } else if (item instanceof Cursor) {
                    // 選択アイテム
                    return;
                }

                // ヘッダーのチェックボックス
                selectAll = listView.isItemChecked(0);
                ((ListView) parent).clearChoices();
                ((ListView) parent).setItemChecked(0, selectAll);
                // 全選択状態に合わせてトグル表示を更新する
                adapter.notifyDataSetChanged();
            }
        });
        // Installed only on KitKat and later; the same object serves as both scroll and touch
        // listener.
        if (Build.VERSION_CODES.KITKAT <= android.os.Build.VERSION.SDK_INT) {
            FastScrollHider fsh = new FastScrollHider();
            listView.setOnScrollListener(fsh);
            listView.setOnTouchListener(fsh);
        }
        // Set after addHeaderView, so the header is part of the list from the start.
        listView.setAdapter(adapter);

        progressView = view.findViewById(R.id.layout_progress);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The playlist is checked on every resume. If it was deleted in the meantime, the checks
        // are dropped and the screen returns to MusicGroupFragment with an error toast.
        if (!PlaylistProvider.hasPlaylistId(getActivity(), playlistId)) {
            selectAll = false;
            if (listView != null) {
                listView.clearChoices();
            }
            notifyParentScreen(MusicGroupFragment.class.getSimpleName());
            Toast.makeText(JmlApplication.getAppContext(),
                    R.string.msg_playlist_access_error, Toast.LENGTH_LONG).show();
        } else {
            String dir = AppPreferences.getMusicRootFolder(JmlApplication.getAppContext());
            // File.getPath drops a trailing separator, so a slash is appended before comparing:
            // rootDir /sdcard/Music matches the setting "/sdcard/Music/". Any other value resets
            // both root and current folder to the new setting.
            if (!(rootDir.getPath() + "/").equals(dir)) {
                rootDir = new File(dir);
                currentDir = new File(dir);
            }
            // The list is reloaded only when the flag is set, so a plain return to this screen
            // keeps the current checks and scroll position.
            if (reloadPending.get()) {
                refreshList();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        for (int id : buttonIds) {
            View view = getView();
            // getView() can be null here, in which case the listeners are left as they are.
            if (view != null) {
                view.findViewById(id).setOnClickListener(null);
            }
        }
        // listView is set to null so that dialog callbacks and the worker's completion, which may
        // run after the view is gone, skip list work.
        if (listView != null) {
            listView.setOnScrollListener(null);
            listView.setOnItemClickListener(null);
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
        // With the adapter gone, swapAdapterCursor and onLoaderReset see null and only hide the
        // progress view.
        if (adapter != null) {
            adapter = null;
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof MainTabActivity) {
            MainTabActivity mtActivity = (MainTabActivity) activity;
            // The listener is removed by the same tag it was added with in onCreate.
            mtActivity.removeMusicInfoListener(getTag());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_finish:

            // selectAll is passed by value, so the worker uses the mode in effect when the button
            // was pressed.
            addSelected(selectAll);
            break;
        default:
            break;
        }
    }

    private void addSelected(final boolean sa) {
        // 追加したファイルを追加
        FragmentManager fm = getChildFragmentManager();
        // While the progress dialog exists, a second press does nothing, so only one add runs at a
        // time.
        if (fm.findFragmentByTag("DIALOG_ADDING_PROGRESS") == null) {
            Cursor cursor = adapter.getCursor();

            // No cursor means the current folder has no loaded tracks; nothing is written and the
            // screen returns to PlaylistEditFragment.
            if (cursor == null) {
                selectAll = false;
                if (listView != null) {
                    listView.clearChoices();
                }
                notifyParentScreen(PlaylistEditFragment.class.getSimpleName());
            } else {
                final ProgressFragment ld
                        = ProgressFragment.newInstance(null,
                                JmlApplication.getAppContext().getString(
                                        R.string.dialog_text_progress_add_playlist));
                ld.show(fm, "DIALOG_ADDING_PROGRESS");
                // CursorAdapter reports stable ids, so the checked header row's id is also among
                // these.
                long[] checkedIds = listView.getCheckedItemIds();
                // In select-all mode the step count is rows minus checked ids plus one for the
                // header. Example: 10 tracks with the header and 2 tracks checked gives 3 ids, so
                // 10 - 3 + 1 = 8, which equals the 8 unchecked tracks the loop adds.
                if (sa) {
                    ld.setMax(adapter.getCursor().getCount()
                            - checkedIds.length + 1);
                } else {
                    // In normal mode there is one step per checked id.
                    ld.setMax(checkedIds.length);
                }
                // The checked positions and the track paths are read here on the main thread, so
                // the worker does not touch the list view or the shared cursor.
                final SparseBooleanArray checkedMusic
                        = listView.getCheckedItemPositions().clone();
                // The folder count is the offset between list positions and cursor rows.
                String[] headers = adapter.getHeaderItems();
                final int headerLength = headers == null ? 0 : headers.length;
                int pathIndex = cursor.getColumnIndex(pathColumn);
                // Indexed by cursor row. A row the cursor cannot move to stays null.
                final String[] rowPaths = new String[cursor.getCount()];
                for (int r = 0; r < rowPaths.length; r++) {
                    if (cursor.moveToPosition(r)) {
                        rowPaths[r] = cursor.getString(pathIndex);
                    }
                }
                // Created on the main thread, so posted runnables run there, where the dialog may
                // be dismissed and the list changed.
                final Handler handler = new Handler();
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // The playlist is checked again on the worker. If it is gone, only the
                        // dialog closes; nothing is written and the checks stay.
                        if (!PlaylistProvider.hasPlaylistId(JmlApplication.getAppContext(), playlistId)) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    ld.dismissAllowingStateLoss();
                                }
                            });
                            return;
                        }
                        int progress = 0;

                        // Select-all mode: cursor row i sits at list position i + 1 +
                        // headerLength, and checked rows are skipped. Example: with 2 folders, row
                        // 0 is position 3.
                        if (sa) {
                            int count = rowPaths.length;

                            for (int i = 0; i < count; i++) {
                                if (checkedMusic.get(i + 1 + headerLength)) {
                                    continue;
                                }
                                PlaylistProvider.addTrackToPlaylist(JmlApplication.getAppContext(), playlistId, rowPaths[i]);
                                ld.setProgress(++progress);
                            }
                        } else {
                            // getCheckedItemPositions can keep entries whose value is false after
                            // a row is unchecked, so only true values add a track.
                            int count = checkedMusic.size();

                            for (int i = 0; i < count; i++) {
                                if (checkedMusic.valueAt(i)) {
                                    // Inverse mapping: with 2 folders, position 5 is row 2. The
                                    // header and folder positions give negative rows, which the
                                    // bounds check drops.
                                    int row = checkedMusic.keyAt(i) - 1 - headerLength;
                                    if (row >= 0 && row < rowPaths.length) {
                                        String path
                                                = rowPaths[row];
                                        PlaylistProvider.addTrackToPlaylist(JmlApplication.getAppContext(), playlistId,
                                                path);
                                        ld.setProgress(i);
                                        ld.setProgress(++progress);
                                    }
                                }
                            }
                        }
                        // Completion runs on the main thread: the dialog closes, the selection is
                        // reset and the screen returns to PlaylistEditFragment.
                        // dismissAllowingStateLoss also works after the state has been saved.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                ld.dismissAllowingStateLoss();
                                selectAll = false;
                                if (listView != null) {
                                    listView.clearChoices();
                                }
                                notifyParentScreen(PlaylistEditFragment.class.
                                        getSimpleName());
                            }
                        });

                    }
                });
                thread.start();
            }
        }
    }

    /**
     * Does nothing unless currentDir exists and is a directory.
     */
    private void refreshList() {
        if ((currentDir != null) && currentDir.isDirectory()) {
            boolean audioFileExist = false;

            if (infoText != null) {
                infoText.setText(currentDir.getAbsolutePath());
            }
            // Folders and cursor are cleared first so the previous folder's rows disappear while
            // the new query runs. swapCursor leaves closing the old cursor to the loader that owns
            // it.
            adapter.setHeaderItems((String[]) null);
            adapter.swapCursor(null);
            adapter.notifyDataSetChanged();
            // listFiles returns null on an I/O error; the list then stays empty and no query runs.
            File children[] = currentDir.listFiles();
            if (children != null) {
                List<String> dirs
                        = new ArrayList<String>(children.length);
                for (File child : children) {
                    // Non-hidden subfolders become rows in listFiles order, unsorted. Any regular
                    // file, audio or not, is enough to start the track query.
                    if (child.isDirectory() && !child.isHidden()) {
                        dirs.add(child.getName());
                    } else if (child.isFile()) {
                        audioFileExist = true;
                    }
                }
                adapter.setHeaderItems(dirs.toArray(new String[0]));
                // Without files the loader is not restarted, so only folder rows appear and the
                // progress view stays hidden.
                if (audioFileExist) {
                    if (progressView != null) {
                        progressView.setVisibility(View.VISIBLE);
                    }
                    // restartLoader drops the previous query, so onCreateLoader builds the
                    // selection from the new currentDir.
                    getLoaderManager().restartLoader(loaderId, null, this);
                }
            }
        }
    }

    /**
     * In normal mode, any checked id counts as a pending change. In select-all mode the header's
     * id is subtracted first and the rest is compared with the adapter count, which includes
     * folder rows. Example: 2 folders, 5 tracks and only the header checked gives 0 against 7, so
     * the result is true.
     */
    private boolean hasUnsavedChanges() {
        // A missing list view counts as no checks.
        int checkedSize = listView == null
                ? 0 : listView.getCheckedItemIds().length;

        boolean result;
        if (selectAll) {
            int totalCount = adapter == null
                    ? 0 : adapter.getCount();

            result = --checkedSize != totalCount;
        } else {
            result = checkedSize != 0;
        }
        return result;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
        case loaderId:
            // Selects existing files whose path lies directly in the current folder. For /m/a,
            // /m/a/x.mp3 matches "/m/a/%" and not "/m/a/%/%", while /m/a/b/y.mp3 matches both and
            // is excluded. Rows are sorted by path.
            loader = MusicQueries.musicCursorLoader(JmlApplication.getAppContext(),
                    projection,
                    "musicfile_exist = ?"
                            + " and musicfile_path like ?"
                            + " and musicfile_path not like ?",
                    new String[] {
                            String.valueOf(1),
                            currentDir.getAbsolutePath()
                                    + "/%",
                            currentDir.getAbsolutePath()
                                    + "/%/%"
                    },
                    pathColumn);
            break;
        default:
            break;
        }
        // Any other id returns null.
        return loader;
    }

    /* (非 Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        swapAdapterCursor(loader, data);
    }

    /**
     * The progress view is hidden even when the adapter is gone, so the indicator does not stay on
     * screen.
     */
    public void swapAdapterCursor(Loader<Cursor> loader,
            Cursor data) {
        switch (loader.getId()) {
        case loaderId:
            if (adapter == null) {
                DebugLog.logWarning("MusicListFragment",
                        "ListAdapter Not Created");
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
            } else {
                adapter.swapCursor(data);
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
            }
            break;
        default:
            break;
        }
    }

    /* (非 Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // The cursor is dropped before the loader closes it, so the adapter never reads a closed
        // cursor.
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onMediaRefresh(boolean mountedOrUnmounted) {
        // NOP
    }

    @Override
    public void onScanFinished() {
        // A finished scan only marks the list; the reload waits for the next onResume.
        reloadPending.set(true);
    }

    @Override
    public void onUpdateStarted() {
        // NOP
    }

    @Override
    public void onUpdateFinished() {
        // Same as after a scan: the next onResume reloads.
        reloadPending.set(true);
    }

    @Override
    public void onLyricsLinkModeChanged(boolean started) {
        // NOP
    }

    @Override
    public void onUpdateProgress(int sumCount, int counter,
            boolean searching, int percent) {
        // Every progress report marks the list for reload.
        reloadPending.set(true);
    }

    @Override
    public void onLyricsLinkFinished() {
        // A finished lyrics link can change lyric counts and types, so the list is marked for
        // reload.
        reloadPending.set(true);
    }

    /**
     * Puts the folder names in front of the cursor rows. Positions below the folder count map to
     * headerItems; the rest map to cursor row position minus the folder count. Both kinds share
     * one row layout and ViewHolder.
     */
    private class MusicListAdapter extends CursorAdapter {
        private String[] headerItems;
        private final LayoutInflater inflater;
        /**
         * Column indexes cached per cursor; -1 marks a missing column.
         */
        private int pathIndex = -1;
        private int titleIndex = -1;
        private int artistIndex = -1;
        private int lyricCountIndex = -1;
        private int lyricIdIndex = -1;
        private int lyricTypeIndex = -1;

        public MusicListAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            this.inflater = LayoutInflater.from(context);
            // At construction the cursor is null, so all indexes start at -1.
            updateColumnIndices(c);
        }

        @Override
        public Cursor swapCursor(Cursor newCursor) {
            // Indexes are updated before the swap because the swap notifies observers, and rows
            // may be rebound against the new cursor right away.
            updateColumnIndices(newCursor);
            return super.swapCursor(newCursor);
        }

        @Override
        public void changeCursor(Cursor cursor) {
            updateColumnIndices(cursor);
            super.changeCursor(cursor);
        }

        private void updateColumnIndices(Cursor c) {
            if (c == null) {
                pathIndex = -1;
                titleIndex = -1;
                artistIndex = -1;
                lyricCountIndex = -1;
                lyricIdIndex = -1;
                lyricTypeIndex = -1;
            } else {
                // getColumnIndex returns -1 for an absent column, which bindView turns into a
                // default value.
                pathIndex = c.getColumnIndex(pathColumn);
                titleIndex = c.getColumnIndex(titleColumn);
                artistIndex = c.getColumnIndex(artistColumn);
                lyricCountIndex = c.getColumnIndex(lyricCountColumn);
                lyricIdIndex = c.getColumnIndex(lyricIdColumn);
                lyricTypeIndex = c.getColumnIndex(lyricTypeColumn);
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String path;
            String title;
            String artist;
            int lyricsCount;
            long lyricId;
            int lyricType;

            // Reads are grouped under the cursor's monitor. Missing columns fall back to "", 0 or
            // -1.
            synchronized (cursor) {
                path = pathIndex < 0
                        ? "" : cursor.getString(pathIndex);
                title = titleIndex < 0
                        ? "" : cursor.getString(titleIndex);
                artist = artistIndex < 0
                        ? "" : cursor.getString(artistIndex);
                lyricsCount = lyricCountIndex < 0
                        ? 0 : cursor.getInt(lyricCountIndex);
                lyricId = lyricIdIndex < 0
                        ? -1 : cursor.getLong(lyricIdIndex);
                lyricType = lyricTypeIndex < 0
                        ? -1 : cursor.getInt(lyricTypeIndex);
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            // A recycled view may come from a folder row, where bindHeaderView hid these parts, so
            // they are shown again here.
            holder.subInfoLayout.setVisibility(View.VISIBLE);
            holder.toggle.setVisibility(View.VISIBLE);

            // An empty or vanished path is not a file and gets the _01 icon; an existing file gets
            // _02.
            File file = new File(path);
            if (file.isFile()) {
                holder.icon.setImageResource(R.drawable.a_icon_list_localdata_02);
            } else {
                holder.icon.setImageResource(R.drawable.a_icon_list_localdata_01);
            }
            holder.mainInfo.setText(file.getName());
            holder.subInfo1.setText(title);
            holder.subInfo2.setText(artist);
            // More than one lyric gives all four _03 icons and none gives all _01. With exactly
            // one lyric, a negative id gives all _01. Otherwise the normal icon is _02 and the
            // other three follow LyricUtil's bit tests on lyricType.
            if (1 < lyricsCount) {
                holder.nrmlIcon
                        .setImageResource(R.drawable.a_icon_list_lyrics_nrml_03);
                holder.rubyIcon
                        .setImageResource(R.drawable.a_icon_list_lyrics_ruby_03);
                holder.sycIcon
                        .setImageResource(R.drawable.a_icon_list_lyrics_syc_03);
                holder.trnsIcon
                        .setImageResource(R.drawable.a_icon_list_lyrics_trns_03);
            } else if (lyricsCount == 0) {
                holder.nrmlIcon
                        .setImageResource(R.drawable.a_icon_list_lyrics_nrml_01);
                holder.rubyIcon
                        .setImageResource(R.drawable.a_icon_list_lyrics_ruby_01);
                holder.sycIcon
                        .setImageResource(R.drawable.a_icon_list_lyrics_syc_01);
                holder.trnsIcon
                        .setImageResource(R.drawable.a_icon_list_lyrics_trns_01);
            } else {
                if (lyricId < 0) {
                    holder.nrmlIcon
                            .setImageResource(R.drawable.a_icon_list_lyrics_nrml_01);
                    holder.rubyIcon
                            .setImageResource(R.drawable.a_icon_list_lyrics_ruby_01);
                    holder.sycIcon
                            .setImageResource(R.drawable.a_icon_list_lyrics_syc_01);
                    holder.trnsIcon
                            .setImageResource(R.drawable.a_icon_list_lyrics_trns_01);

                } else {
                    holder.nrmlIcon
                            .setImageResource(R.drawable.a_icon_list_lyrics_nrml_02);
                    if (LyricUtil.isBit8Set(lyricType)) {
                        holder.rubyIcon
                                .setImageResource(R.drawable.a_icon_list_lyrics_ruby_02);
                    } else {
                        holder.rubyIcon
                                .setImageResource(R.drawable.a_icon_list_lyrics_ruby_01);
                    }
                    if (LyricUtil.isBit16Set(lyricType)) {
                        holder.sycIcon
                                .setImageResource(R.drawable.a_icon_list_lyrics_syc_02);
                    } else {
                        holder.sycIcon
                                .setImageResource(R.drawable.a_icon_list_lyrics_syc_01);
                    }
                    if (LyricUtil.isBit4Set(lyricType)) {
                        holder.trnsIcon
                                .setImageResource(R.drawable.a_icon_list_lyrics_trns_02);
                    } else {
                        holder.trnsIcon
                                .setImageResource(R.drawable.a_icon_list_lyrics_trns_01);
                    }
                }
            }
            // In select-all mode the on and off labels and both stateful drawables are swapped.
            if (selectAll) {
                holder.toggle.setTextOn(context
                        .getString(R.string.text_add));
                holder.toggle
                        .setTextOff(context.getString(R.string.text_del));
                holder.toggle.setBackgroundResource(R.drawable.btn_del_stateful);
                holder.toggle.setTextColor(ContextCompat.getColorStateList(
                        context, R.drawable.btn_del_textcolor_stateful));
            } else {
                holder.toggle
                        .setTextOn(context.getString(R.string.text_del));
                holder.toggle.setTextOff(context
                        .getString(R.string.text_add));
                holder.toggle
                        .setBackgroundResource(R.drawable.btn_add_stateful);
                holder.toggle
                        .setTextColor(ContextCompat.getColorStateList(context,
                                R.drawable.btn_add_textcolor_stateful));
            }
            // ToggleButton.setChecked refreshes the shown label, so setting the same state again
            // applies the new on and off texts, which setTextOn and setTextOff alone do not
            // display.
            holder.toggle.setChecked(holder.toggle.isChecked());
        }

        /**
         * Each row is inflated once; its child views are kept in a ViewHolder set as the tag,
         * which bindView and bindHeaderView read.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = inflater.inflate(
                    R.layout.musiclist_item_for_add_playlist, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.image_icon);
            holder.mainInfo = (TextView) view
                    .findViewById(R.id.text_main_info);
            holder.subInfoLayout = view
                    .findViewById(R.id.layout_sub_info);
            holder.subInfo1 = (TextView) view
                    .findViewById(R.id.text_sub_info1);
            holder.subInfo2 = (TextView) view
                    .findViewById(R.id.text_sub_info2);
            holder.nrmlIcon = (ImageView) view
                    .findViewById(R.id.image_nrml);
            holder.rubyIcon = (ImageView) view
                    .findViewById(R.id.image_ruby);
            holder.sycIcon = (ImageView) view
                    .findViewById(R.id.image_syc);
            holder.trnsIcon = (ImageView) view
                    .findViewById(R.id.image_trns);
            holder.toggle = (ToggleButton) view
                    .findViewById(R.id.buttonOnOff);

            view.setTag(holder);
            return view;
        }

        /**
         * Replaces CursorAdapter's version, which would index the cursor by the raw position.
         * While headerItems is null, the view is returned without being bound.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            if (convertView == null) {
                v = newView(mContext, mCursor, parent);
            } else {
                v = convertView;
            }
            if (headerItems != null) {
                int headerLength = headerItems.length;
                if (position < headerLength) {
                    String title = headerItems[position];
                    bindHeaderView(v, title);
                } else {
                    // A track position the cursor cannot reach throws IllegalStateException.
                    if (!mCursor.moveToPosition(position - headerLength)) {
                        throw new IllegalStateException("couldn't move cursor to position " + position);
                    }
                    bindView(v, mContext, mCursor);
                }
            }
            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows use the same mapping and layout.
            return getView(position, convertView, parent);
        }

        /**
         * Folder rows show only the name with the folder icon; the track details and the toggle
         * are hidden.
         */
        private void bindHeaderView(View v, String title)
        {
            ViewHolder holder = (ViewHolder) v.getTag();

            holder.subInfoLayout.setVisibility(View.GONE);
            holder.toggle.setVisibility(View.GONE);
            holder.mainInfo.setText(title);
            holder.icon.setImageResource(R.drawable.btn_mymusic_icon_playlist);
        }

        /* (非 Javadoc)
         * @see android.widget.CursorAdapter#getCount()
         */
        @Override
        public int getCount() {
            // The folder count is added to the cursor count, which CursorAdapter gives as 0 while
            // there is no cursor.
            return (headerItems == null ? 0 : headerItems.length) + super.getCount();
        }

        /* (非 Javadoc)
         * @see android.widget.CursorAdapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            long id;
            // Folder rows get negative ids: with 3 folders, positions 0 to 2 get -3 to -1. Track
            // rows use the cursor's _id.
            int headerLength = headerItems == null ? 0 : headerItems.length;
            if (position < headerLength) {
                // 項目なし
                id = position - headerLength;
            } else {
                id = super.getItemId(position - headerLength);
            }
            return id;
        }

        @Override
        public Object getItem(int position) {
            // Returns a String for a folder, the cursor moved to the row for a track, and null
            // while headerItems is null or the move fails. The click listener branches on these
            // types.
            Object item = null;
            if (headerItems != null) {
                int headerLength = headerItems.length;
                if (position < headerLength) {
                    // フォルダ名
                    item = headerItems[position];
                } else {
                    Cursor cursor = getCursor();
                    if (cursor != null && cursor.moveToPosition(position - headerLength)) {
                        item = cursor;
                    }
                }
            }
            return item;
        }

        private void setHeaderItems(String[] headerItems) {
            this.headerItems = headerItems;
            // Every header change notifies the list at once, so it redraws even before a new
            // cursor arrives.
            notifyDataSetChanged();
        }

        private String[] getHeaderItems() {
            // addSelected uses this to compute the position offset.
            return headerItems;
        }

        /**
         * Child views of one row, cached so they are looked up only once per inflated view.
         */
        private class ViewHolder {
            ImageView icon;
            TextView mainInfo;
            View subInfoLayout;
            TextView subInfo1;
            TextView subInfo2;
            ImageView nrmlIcon;
            ImageView rubyIcon;
            ImageView sycIcon;
            ImageView trnsIcon;
            ToggleButton toggle;
        }
    }

    /**
     * Handles a back request. With pending checks it shows a confirmation and returns true at
     * once; on confirm it clears the checks and goes up a folder, or calls popOrFinish at the
     * root. Without pending checks it goes up when possible and returns false at the root, leaving
     * the request to the caller.
     */
    @Override
    public boolean isSearchActive() {
        boolean result;

        if (this.hasUnsavedChanges()) {
            DebugLog.logDebug(getClass().getSimpleName(),
                    "Exist Add File.");
            MessageDialogFragment newFragment = MessageDialogFragment
                    .newInstance(
                            JmlApplication
                            .getAppContext()
                            .getString(
                                    R.string.msg_cancel_edit_playlist),
                            JmlApplication
                                    .getAppContext()
                                    .getString(
                                            R.string.dialog_text_cancel_edit_playlist));
            newFragment
            .setListener(new MessageDialogFragment.MessageDialogListener() {

                @Override
                public void onPositive(MessageDialogFragment dialog, String tag) {
                    if (listView != null) {
                        selectAll = false;
                        listView.clearChoices();
                    }
                    if (!goToParentDirectory()) {
                        popOrFinish();
                    }
                }

                @Override
                public void onNegative(MessageDialogFragment dialog, String tag) {
                    // NOP
                }
            });
            newFragment.show(getFragmentManager(),
                    "DIALOG_EDIT_CANCEL");
            result = true;
        } else {
            result = goToParentDirectory();
        }

        return result;
    }

    /**
     * Moves up only when the current path starts with the root path and differs from it; at the
     * root it returns false without refreshing.
     */
    private boolean goToParentDirectory() {
        boolean result = false;
        String path = currentDir.getAbsolutePath();
        String rootPath = rootDir.getAbsolutePath();
        if (path.startsWith(rootPath) && !path.equals(rootPath)) {
            currentDir = currentDir.getParentFile();
            refreshList();
            result = true;
        }
        return result;
    }

    @Override
    public void closeSearch() {
        // NOP
    }

    /**
     * Runs before another screen opens. With pending checks it shows a confirmation and returns
     * true, so the caller does not switch yet. Otherwise it returns false and the caller proceeds.
     */
    @Override
    public boolean onQueryChanged(String newQuery) {
        boolean result;
        if (this.hasUnsavedChanges()) {
            DebugLog.logDebug(getClass().getSimpleName(),
                    "Exist Add File.");
            MessageDialogFragment newFragment = MessageDialogFragment
                    .newInstance(
                            JmlApplication
                            .getAppContext()
                            .getString(
                                    R.string.msg_cancel_edit_playlist),
                            JmlApplication
                                    .getAppContext()
                                    .getString(
                                            R.string.dialog_text_cancel_edit_playlist));

            // The target is stored in the dialog's arguments so that onPositive reads it from the
            // dialog.
            newFragment.getArguments().putString("BACK_TO_TARGET", newQuery);
            newFragment
            .setListener(new MessageDialogFragment.MessageDialogListener() {

                @Override
                public void onPositive(MessageDialogFragment dialog, String tag) {
                    if (listView != null) {
                        selectAll = false;
                        listView.clearChoices();
                    }
                    Bundle args = dialog.getArguments();
                    String target = args.getString("BACK_TO_TARGET");

                    // For MusicGroupFragment, the music browser reopens through the parent
                    // MusicSelectFragment with the search mode and conditions stored in
                    // AppPreferences. If the parent is of another type, nothing happens. Any other
                    // target goes to notifyParentScreen.
                    if ((target != null)
                            && target.equals(MusicGroupFragment.class.getSimpleName())) {
                        SortKey searchMode = SortKey.fromValue(AppPreferences.getMusicSearchMode(JmlApplication.getAppContext()));
                        String playlistId2 = AppPreferences.getMusicSearchCondition(JmlApplication.getAppContext());
                        String plibraName = AppPreferences.getMusicSearchSubCondition(JmlApplication.getAppContext());
                        int plibraryId = AppPreferences.getMusicSearchPlaylistId(JmlApplication.getAppContext());
                        String albumName = AppPreferences.getMusicSearchFolder(JmlApplication.getAppContext());
                        Fragment parentFrg = getParentFragment();
                        if (parentFrg instanceof MusicSelectFragment) {
                            MusicSelectFragment msFrg = (MusicSelectFragment) parentFrg;
                            msFrg.openMusicBrowser(searchMode, playlistId2, plibraName, plibraryId, albumName);
                        }
                    } else {
                        notifyParentScreen(target);
                    }
                }

                @Override
                public void onNegative(MessageDialogFragment dialog, String tag) {
                }
            });
            newFragment.show(getFragmentManager(),
                    "DIALOG_EDIT_CANCEL");
            result = true;
        } else {
            result = false;
        }
        return result;
    }
}
