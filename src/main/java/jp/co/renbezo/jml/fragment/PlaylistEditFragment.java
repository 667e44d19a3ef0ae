/*
 * Shows the tracks of one playlist for editing, identified by the id passed in the fragment
 * arguments. onCreate resolves the id and name and creates an empty adapter. createContentView
 * wires the two buttons and the drag-enabled multi-choice list to that adapter. onResume either
 * restarts the cursor loader after a delay or, when the playlist no longer exists, shows a dialog
 * that leaves the screen. The loader callbacks turn each cursor row into a NamedRef and replace
 * the adapter contents, toggling a progress view around the load, while the add button goes to a
 * track picker (asking for confirmation first when rows are checked) and dragging disables both
 * buttons until it ends.
 */
package jp.co.renbezo.jml.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.NamedRef;
import jp.co.renbezo.jml.data.PlaylistProvider;
import jp.co.renbezo.jml.dialog.MessageDialogFragment;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.view.DragListView;
import jp.co.renbezo.jml.view.PlayListEditAdapter;

/**
 * プレイリスト編集画面
 */
public class PlaylistEditFragment extends PlaylistBaseFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, DragListView.OnDragListener {

    /**
     * Both the click wiring and the drag enable/disable loops walk this array, so every id here
     * must exist in the content layout.
     */
    private static final int[] buttonIds = { R.id.btn_addMusic, R.id.btn_prop };

    private PlayListEditAdapter adapter;
    private int playlistId = -1;
    private String playlistName = "";
    private DragListView listView;
    private View progressView;

    /**
     * These must match the aliases in projection. populateItems looks columns up by these names,
     * and an unmatched name gives index -1.
     */
    private final String pathColumn = "path";
    private final String playOrderColumn = "playorder";
    /**
     * Aliases the raw _data and play_order columns to path and playorder, so the cursor exposes
     * the names above.
     */
    private final String[] projection = new String[] {
            "_id",
            "_data as path",
            "play_order as playorder",
    };

    /**
     * Initialized with a constant, so it is a constant variable and can label the switch cases in
     * onCreateLoader and populateItems.
     */
    private final int loaderId = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 広告を非表示
        setAdVisible(false);

        // プレイリストIDとタイトルを取得
        playlistId = (int) getArguments().getInt("PlaylistIdKey");
        playlistName = PlaylistProvider.getPlaylistName(JmlApplication.getAppContext(), playlistId);
        // The title is the playlist name followed by the edit suffix string; openPlaylistByName
        // rebuilds it the same way after a rename.
        super.setTitle(playlistName + JmlApplication.getAppContext().getString(R.string.title_playlist_edit));

        // Starts empty; rows arrive only through populateItems once the loader finishes.
        this.adapter = new PlayListEditAdapter(JmlApplication.getAppContext(), R.layout.playlist_edit_item, new ArrayList<NamedRef>(), playlistId);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = (View) inflater.inflate(R.layout.playlist_edit, container, false);

        for (int id : buttonIds) {
            Button btn = (Button) view.findViewById(id);
            btn.setOnClickListener(this);
        }

        listView = (DragListView) view.findViewById(R.id.listView_main);
        listView.setOnDragListListener(this);
        listView.setAdapter(adapter);
        // Multiple choice mode lets hasCheckedItems see checked rows when the add button is
        // pressed.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        this.progressView = view.findViewById(R.id.layout_progress);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // プレイリストが存在すれば再読み込み、削除されていればダイアログを表示
        if (PlaylistProvider.hasPlaylistId(JmlApplication.getAppContext(), playlistId)) {
            // The reload runs 500 ms later, and only if the adapter exists and the fragment is
            // still added, so a fragment removed in the meantime does not start a loader.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Adapterが無ければまだonCreate処理中か、画面破棄中と判断できるので何もしない
                    if (adapter != null && PlaylistEditFragment.this.isAdded()) {
                        getLoaderManager().restartLoader(loaderId, null, PlaylistEditFragment.this);
                    }
                }
            }, 500);
        }
        else {
            // ダイアログを生成
            MessageDialogFragment fragment = MessageDialogFragment.newInstance(null, JmlApplication.getAppContext().getString(R.string.dialog_text_playlist_deleted_by_another), "OK", null);
            // ダイアログの制御を行うクラスをセット
            fragment.setListener(new MessageDialogFragment.MessageDialogListener() {
                /**
                 * positive ボタン押下時のコールバック
                 */
                @Override
                public void onPositive(MessageDialogFragment dialog, String alertId) {

                    // 一つ前に戻る
                    PlaylistEditFragment.this.popOrFinish();
                }

                /**
                 * negative ボタン押下時のコールバック
                 */
                @Override
                public void onNegative(MessageDialogFragment dialog, String alertId) {
                    // 処理なし
                }
            });
            // ダイアログを表示
            fragment.show(getFragmentManager(), "PLAYLIST_DELETED_DIALOG");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_addMusic:
            // With rows checked, a confirmation dialog is shown first; the tag lookup keeps
            // repeated taps from stacking a second copy.
            if (hasCheckedItems()) {
                // 選択中
                final FragmentManager fm = getChildFragmentManager();
                if (fm.findFragmentByTag("PLAYLIST_DELETE_RESERVED_DIALOG") == null) {
                    // ダイアログを生成
                    MessageDialogFragment dialog = MessageDialogFragment.newInstance(null, JmlApplication.getAppContext().getString(R.string.dialog_text_item_delete_reserved));
                    // ダイアログの制御を行うクラスをセット
                    dialog.setListener(new MessageDialogFragment.MessageDialogListener() {
                        /**
                         * positive ボタン押下時のコールバック
                         */
                        @Override
                        public void onPositive(MessageDialogFragment dialog, String alertId) {
                            // Same navigation as the unchecked branch, followed by clearing the
                            // checked rows and dismissing the dialog.
                            final Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), MusicGroupFragment.class.getName());
                            Bundle args = new Bundle();
                            // 遷移先のFragmentに引数を持たせる
                            args.putString("ActionModeKey", MusicGroupFragment.ActionMode.SELECT_FOR_PLAYLIST.toString());
                            args.putInt("PlaylistIdKey", playlistId);
                            fragment.setArguments(args);
                            // ツリー構造を保ったままFragmentを切り替えていく
                            addChildFragment(MusicGroupFragment.class.getSimpleName() + "_sel", fragment);
                            // 選択状態解除
                            if (listView != null) {
                                listView.clearChoices();
                            }
                            dialog.dismiss();
                        }

                        /**
                         * negative ボタン押下時のコールバック
                         */
                        @Override
                        public void onNegative(MessageDialogFragment dialog, String alertId) {
                            // 処理なし
                        }
                    });
                    // ダイアログを表示
                    dialog.show(fm, "PLAYLIST_DELETE_RESERVED_DIALOG");
                }
            }
            else {
                // 未選択
                final Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), MusicGroupFragment.class.getName());
                Bundle args = new Bundle();
                // 遷移先のFragmentに引数を持たせる
                args.putString("ActionModeKey", MusicGroupFragment.ActionMode.SELECT_FOR_PLAYLIST.toString());
                args.putInt("PlaylistIdKey", playlistId);
                fragment.setArguments(args);
                // ツリー構造を保ったままFragmentを切り替えていく
                addChildFragment(MusicGroupFragment.class.getSimpleName() + "_sel", fragment);
            }
            break;
        case R.id.btn_prop:
            // Shows the name dialog with the current name; the entered name comes back through
            // openPlaylistByName.
            showNameDialog(playlistName);
            break;
        default:
            break;
        }
    }

    @Override
    protected void openPlaylistByName(String input) {
        // On a successful rename, the stored name and title update. On failure both stay as they
        // were and an error is shown.
        if (PlaylistProvider.renamePlaylist(JmlApplication.getAppContext(), input, playlistId)) {
            playlistName = input;
            super.setTitle(playlistName + JmlApplication.getAppContext().getString(R.string.title_playlist_edit));
        }
        else {
            showCreationError();
        }
    }

    /**
     * A null list, as before the view exists, counts as nothing checked, and so does an empty id
     * array.
     */
    private boolean hasCheckedItems() {
        long[] selected = listView == null ? null : listView.getCheckedItemIds();
        return selected != null && selected.length != 0;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> retLoader = null;

        // Only loaderId shows the progress view and builds the playlist loader with the aliased
        // projection; any other id returns null.
        switch (id) {
        case loaderId:
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
            retLoader = PlaylistProvider.createKindedPlaylistLoader(JmlApplication.getAppContext(), playlistId, projection);
            break;
        default:
            break;
        }
        return retLoader;
    }

    /* (非 Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        populateItems(loader, (Cursor) cursor);
    }

    public void populateItems(Loader<Cursor> loader, Cursor cursor) {
        // A null cursor leaves the current rows and the progress view untouched.
        if (cursor == null) return;

        switch (loader.getId()) {
        case loaderId:
            // A missing adapter still hides the progress view, so it does not stay visible.
            if (adapter == null) {
                // ここへ来るのは画面破棄中とき
                DebugLog.logWarning("PlaylistEditFragment", "ListAdapter Not Created");
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
                break;
            }
            // 一覧をクリア
            adapter.clear();
            // Rows are collected into a list sized to the cursor count and added in one call after
            // the clear. An empty cursor fails moveToFirst and leaves the adapter empty.
            List<NamedRef> listItems = new ArrayList<NamedRef>(cursor.getCount());
            if (cursor.moveToFirst()) {
                // Column indexes are resolved once before the loop rather than for each row.
                int colIndexId = cursor.getColumnIndex("_id");
                int colIndexName = cursor.getColumnIndex(pathColumn);
                int colIndexPlayOrder = cursor.getColumnIndex(playOrderColumn);
                do {
                    long id = cursor.getLong(colIndexId);
                    String name = cursor.getString(colIndexName);
                    long playOrder = cursor.getLong(colIndexPlayOrder);
                    listItems.add(new NamedRef(id, name, playOrder));

                } while (cursor.moveToNext());
            }
            adapter.addAll(listItems);

            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            break;

        default:
            break;
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader loader) {
        // Drops rows that came from the old cursor when the loader is reset.
        if (this.adapter != null) {
            this.adapter.clear();
        }
    }

    @Override
    public void onStartDrag() {
        // Disables both buttons while a drag is in progress; getView must be non-null here, and
        // ids not found are skipped.
        for (int id : buttonIds) {
            View view = getView().findViewById(id);
            if (view != null) view.setEnabled(false);
        }
    }

    @Override
    public void onStopDrag() {
        // Re-enables the same buttons that onStartDrag disabled, skipping any id not found.
        for (int id : buttonIds) {
            View view = getView().findViewById(id);
            if (view != null) view.setEnabled(true);
        }
    }
}
