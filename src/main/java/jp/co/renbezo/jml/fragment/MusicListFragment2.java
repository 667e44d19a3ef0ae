/*
 * Shows a folder browser over the music root folder, listing the subfolders of the current folder
 * first and then the tracks stored directly in it. Alternatively, it can show every track below
 * that folder. Subfolder names come from the file system, while track rows come from a cursor
 * loader that queries the music database. Tapping a folder descends into it, and tapping the
 * header row switches to the recursive view. Tapping a track, or the shuffle button, hands the
 * loaded cursor to the player service as a playlist, opens the player screen and saves the
 * browsing state to preferences. currentDir, rootDir and allFiles are shared by the list building,
 * the loader query, the playlist key and the back navigation in isSearchActive.
 */
package jp.co.renbezo.jml.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.activity.MusicServiceConnection;
import jp.co.renbezo.jml.container.TabFragment;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.MusicQueries;
import jp.co.renbezo.jml.data.SortKey;
import jp.co.renbezo.jml.service.MusicPlayerService;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.LyricUtil;

/**
 * Screen fragment that also receives loader callbacks, the shuffle button click, media-update
 * notices from the tab activity, player service binding events and search/back requests.
 */
public class MusicListFragment2 extends BaseScreenFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener,
        MainTabActivity.MusicInfoListener, MusicServiceConnection.MusicServiceListener, SearchListener {

    /**
     * Used twice: to attach this fragment as click listener when the view is created and to detach
     * it again in onDestroyView.
     */
    private static final int[] shuffleButtonIds = new int[] { R.id.button_shuffle };

    private ListView listView;
    /**
     * Single adapter for the list. Folder-name rows come first, then the track rows of the loader
     * cursor.
     */
    private FolderCursorAdapter folderAdapter;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives as long as the fragment
     * and not just its view.
     */
    private PlayerServiceReceiver receiver;

    /**
     * Shown while a folder listing waits for its track cursor and hidden in handleLoadResult.
     */
    private View progressLayout;

    /* 表示中ディレクトリ */
    private File currentDir;
    /* 音楽コンテンツのルートディレクトリ */
    private File rootDir;
    /**
     * Text of the list header row. Hidden in the recursive view and when the current folder has no
     * visible subfolders.
     */
    private TextView allMusicHeader;
    private TextView infoText;
    /**
     * When true, the loader returns every track under currentDir at any depth. When false, it
     * returns only tracks directly inside it.
     */
    private boolean allFiles = false;

    /**
     * Set by onServiceReady and cleared by onServiceLost. Playback and the playing-row mark need
     * it, and do nothing while it is null.
     */
    private MusicPlayerService playerService;

    /**
     * Starts true and is set true by the media update callbacks. onResume rebuilds the list only
     * while it holds true, and otherwise just scrolls to the playing row.
     */
    private AtomicBoolean ready = new AtomicBoolean(true);

    /**
     * These names match the aliases in projection, so the adapter and click handler can look
     * columns up by short name.
     */
    private final String pathColumn = "path";
    private final String titleColumn = "title";
    private final String titleSortColumn = "title_sort";
    private final String artistColumn = "artist";
    private final String lyricCountColumn = "lyric_count";
    private final String lyricIdColumn = "lyric_id";
    private final String lyricTypeColumn = "lyric_type";
    /**
     * Aliases rename database columns to the short names above. count(lyric_id) gives the number
     * of lyrics per track, which bindView uses to pick the lyric icons.
     */
    private final String[] projection = new String[] {
            "_id",
            "musicfile_path as path",
            "musicfile_path as path",
            "title_org as title",
            "title_org_sort as title_sort",
            "artist_org as artist",
            "count(lyric_id) as lyric_count",
            "lyric_id as lyric_id",
            "lyric_type as lyric_type",
    };

    /**
     * Both onCreateLoader and handleLoadResult act only on this id.
     */
    private final int loaderId = 1;
    public MusicListFragment2() {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Delegates so the result handling can also be called directly.
        handleLoadResult(loader, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ads are hidden on this screen.
        setAdVisible(false);
        // タイトルの設定
        setTitle(JmlApplication.getAppContext().getString(R.string.title_folder_sel));

        // Registers with an enclosing tab container so it can route control to this screen under
        // its tag.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof TabFragment) {
            ((TabFragment) parentFragment).addController(this, getScreenTag());
        }

        // Arguments must be set, since getArguments() is used without a null check. A start path
        // is accepted only when it lies under the root. For example, with root /m, "/m/a" is used,
        // while "/x" or an empty value falls back to the root itself.
        rootDir = new File(AppPreferences.getMusicRootFolder(JmlApplication.getAppContext()));
        Bundle bundle = getArguments();
        String path = bundle.getString("KeyCurrnetPath");
        if(path != null && !path.equals("") && path.startsWith(rootDir.getAbsolutePath()))
        {
            currentDir = new File(path);
        }
        else
        {
            currentDir = new File(rootDir.getAbsolutePath());
        }
        // Lets a caller open the screen directly in the recursive view.
        allFiles = bundle.getBoolean("KeyAllFile", false);

        // Starts without a cursor; refreshList supplies folder names and the loader supplies the
        // cursor later.
        folderAdapter = new FolderCursorAdapter(JmlApplication.getAppContext(), null,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        // 再生アイテム変更通知用のBroadcast Receiverを設定
        receiver = new PlayerServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_PLAYITEM");
        // Receives play-item change broadcasts from the player service, so the playing mark
        // follows the service while this fragment exists.
        getActivity().registerReceiver(receiver, filter);

        // リスナーの登録
        Activity activity = getActivity();
        // Only a MainTabActivity host delivers service and media-update callbacks; other hosts
        // leave playerService null.
        if (activity instanceof MainTabActivity) {
            ((MainTabActivity) activity).addListener(this);
            ((MainTabActivity) activity).addMusicInfoListener(getTag(), this);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        // レイアウト設定
        View fragmentView = inflater.inflate(R.layout.music_list, parent, false);

        // 再生ボタンの設定
        for (int id : shuffleButtonIds) {
            // Every listed id must exist in music_list, otherwise findViewById returns null and
            // this line throws.
            fragmentView.findViewById(id).setOnClickListener(this);
        }

        infoText = (TextView) fragmentView.findViewById(R.id.text_info);
        infoText.setVisibility(View.VISIBLE);
        // リスト設定
        listView = (ListView) fragmentView.findViewById(R.id.listview);
        // getItemAtPosition counts the header frame. Folder rows yield a String and track rows
        // yield the adapter's Cursor moved to that row. The header row added with
        // addHeaderView(View) yields null and so falls to the last branch.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Object o = adapterView.getItemAtPosition(position);
                if(o instanceof String)
                {
                    // Descends one level by appending the tapped folder name. For example, /m plus
                    // "rock" gives /m/rock.
                    currentDir = new File(currentDir.getAbsolutePath() + "/" + o);
                    refreshList();
                }
                else if (o instanceof Cursor) {
                    // 曲コンテンツの再生
                    String trackPath = ((Cursor) o).getString(((Cursor) o).getColumnIndex(pathColumn));
                    // Starts the tapped track without shuffle, using the whole loaded cursor as
                    // the playlist.
                    playTrack(trackPath, false);
                }
                else
                {
                    // Header row: switch to the recursive view of the current folder.
                    allFiles = true;
                    refreshList();
                }
            }
        });

        // The fast-scroll hider is only attached from KitKat on.
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
            FastScrollHider fastScrollHider = new FastScrollHider();
            listView.setOnScrollListener(fastScrollHider);
            listView.setOnTouchListener(fastScrollHider);
        }

        // Builds the "all music" header row in code. Sizes are scaled from sp-like units, so with
        // scaledDensity 2 the minimum height is 90 px and the left padding 20 px.
        allMusicHeader = new TextView(getActivity());
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        allMusicHeader.setText(R.string.folders_all_music_recursively);
        allMusicHeader.setMinimumHeight((int) (45 * outMetrics.scaledDensity));
        allMusicHeader.setTextColor(Color.BLACK);
        allMusicHeader.setPadding((int) (10 * outMetrics.scaledDensity), 0, 0, 0);
        allMusicHeader.setGravity(Gravity.CENTER_VERTICAL);

        FrameLayout frame = new FrameLayout(getActivity());
        // リストの1行目を選ぶとディレクトリ以下の音楽コンテンツ全てを表示する。
        frame.setTag("header_all");
        frame.setBackgroundResource(R.drawable.list_stateful);
        frame.addView(allMusicHeader);
        // The header must be added before setAdapter below so the ListView accepts it on older
        // platform versions, and it shifts list positions by one relative to adapter positions.
        listView.addHeaderView(frame);

        listView.setAdapter(folderAdapter);

        progressLayout = fragmentView.findViewById(R.id.layout_progress);

        // Centres the icon and text of the shuffle button by hand. Text width is estimated as text
        // size times character count. For example, with a 1080 px short screen edge, a 40 px size,
        // 7 characters and a 60 px icon: textSize 280, offsetX (1080-280-60)/2 = 370, drawable
        // padding -(370-120) = -250 and left padding 370-40 = 330.
        Button shuffleButton = (Button)fragmentView.findViewById(R.id.button_shuffle);
        float screenSize = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        float textSize = shuffleButton.getTextSize() * shuffleButton.getText().length();
        Bitmap iconBmp = BitmapFactory.decodeResource(getResources(), R.drawable.a_btnicon_shuffle);
        float iconSize = iconBmp.getWidth();
        float offsetX = (screenSize - textSize - iconSize) / 2;

        shuffleButton.setCompoundDrawablePadding((int)(-(offsetX - iconSize * 2)));
        shuffleButton.setPadding((int)(offsetX - (iconSize / 1.5)),0,0,0);

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // java.io.File drops a trailing slash, so appending "/" lets a stored root such as "/m/"
        // compare equal to rootDir "/m". When the stored root differs, browsing restarts at the
        // new root.
        String root = AppPreferences.getMusicRootFolder(JmlApplication.getAppContext());
        if(!(rootDir.getPath()+"/").equals(root))
        {
            rootDir= new File(root);
            currentDir = new File(root);
        }
        // Resyncs the playing mark, which may have changed while the fragment was paused.
        updatePlayingItem();

        boolean r = ready.get();
        if(r)
        {
            refreshList();
        }
        else
        {
            scrollToPlaying();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // ボタンリスナーの割り当て解除
        for (int id : shuffleButtonIds) {
            // Clears the click listeners set in createContentView.
            View fragmentByView = getView();
            if (fragmentByView != null) {
                fragmentByView.findViewById(id).setOnClickListener(null);
            }
        }

        // Drops the list's listeners and adapter so the destroyed view holds no reference back to
        // this fragment. The adapter object itself survives until onDestroy.
        if (listView != null) {
            listView.setOnScrollListener(null);
            listView.setOnItemClickListener(null);
            listView.setAdapter(null);
            listView = null;
        }

        if (progressLayout != null) {
            progressLayout = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 再生アイテム変更通知用の Broadcast Receiverを解除する
        Activity activity = getActivity();
        // Pairs with the registration in onCreate. receiver is nulled so a second call does not
        // unregister twice.
        if (activity != null && receiver != null) {
            activity.unregisterReceiver(receiver);
            receiver = null;
        }

        if (folderAdapter != null) {
            folderAdapter = null;
        }

        // Removes the listeners added in onCreate.
        if (activity instanceof MainTabActivity) {
            ((MainTabActivity) activity).removeListener(this);
            ((MainTabActivity) activity).removeMusicInfoListener(getTag());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Shuffle plays a random track from the loaded cursor. A null path selects the random
            // branch of playTrack.
            case R.id.button_shuffle:
                // シャッフル再生を行う
                playTrack(null, true);
                break;
            default:
                break;
        }
    }

    /**
     * A null path picks a random track and a non-null path plays that track. Either way, the whole
     * current cursor becomes the service playlist under buildListKey(), the track is selected and
     * played, and the player screen opens.
     */
    private void playTrack(String path, boolean useShuffle) {
        if (path == null) {
            // ランダムシャッフル再生
            // NOTE カーソルからランダムに選んだ曲の再生を、件数分まで試みる。
            boolean trackSet = false;
            // getCount includes folder rows, so it can be positive while the cursor is still
            // loading. The cursor null check below covers that case.
            if (folderAdapter != null && folderAdapter.getCount() > 0) {
                Cursor cursor = folderAdapter.getCursor();
                // 読み込み中はカーソルが無い
                int cnt = cursor == null ? 0 : cursor.getCount();
                Random rnd = new Random();
                // Makes cnt random picks, with repeats possible, so a folder of 4 tracks gets 4
                // tries. The first track the service accepts is played and the loop stops.
                for (int i = 0; i < cnt; i++) {
                    int idx = rnd.nextInt(cnt);
                    if (cursor.moveToPosition(idx)) {
                        String trackPath = cursor.getString(cursor.getColumnIndex(pathColumn));
                        // サービスを使用してコマンドを発行
                        if (playerService != null) {
                            // The playlist is set before changePlayItem, since the item is chosen
                            // within that list.
                            playerService.setPlaylist(cursor, buildListKey());
                            if (playerService.changePlayItem(trackPath)) {
                                if (useShuffle) {
                                    playerService.setShuffleMode(true, true);
                                }
                                playerService.play();
                                trackSet = true;
                                break;
                            }
                        }
                    }
                }
            }

            // Opens the player only if some pick was accepted; otherwise a toast says no playable
            // music exists.
            if (trackSet) {
                openPlayer();
            } else {
                Toast.makeText(JmlApplication.getAppContext(), R.string.music_list_msg_not_exist_playable_music,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (playerService != null && folderAdapter != null && folderAdapter.getCount() > 0) {
            // 通常再生（パス指定）
            Cursor cursor = folderAdapter.getCursor();
            // サービスを使用してコマンドを発行
            playerService.setPlaylist(cursor, buildListKey());
            // If the service rejects the path a toast is shown. When the service or the cursor is
            // missing, nothing happens and no toast appears.
            if (playerService.changePlayItem(path)) {
                if (useShuffle) {
                    playerService.setShuffleMode(true, true);
                }
                playerService.play();
                openPlayer();
            } else {
                Toast.makeText(JmlApplication.getAppContext(), R.string.music_list_msg_cannot_play_selected_music,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * プレイヤーを開く
     */
    private void openPlayer() {
        // プレイヤー画面の起動
        Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(),
                LyricsPlayerFragment.class.getName());
        // The display mode and origin values are read by the player fragment.
        Bundle args = new Bundle();
        args.putInt("KEY_DISPLAY_MODE", 1);
        args.putString("KEY_FROM", "MyMusic");
        fragment.setArguments(args);
        // The player screen is stacked as a child of this screen under a fixed tag.
        addChildFragment(LyricsPlayerFragment.class.getSimpleName() + "_player", fragment);

        // Saves the browsing state after the player is opened.
        saveState();
    }

    /**
     * 表示状態の保存
     */
    private void saveState() {

        // Records the current view mode, clears the other search fields and stores the folder, so
        // the listing that fed the playlist is stored in preferences.
        if(allFiles)
        {
            AppPreferences.setMusicSearchMode(JmlApplication.getAppContext(), SortKey.UnderFolder.getValue());
        }
        else
        {
            AppPreferences.setMusicSearchMode(JmlApplication.getAppContext(), SortKey.Folder.getValue());
        }
        AppPreferences.setMusicSearchCondition(JmlApplication.getAppContext(), "");
        AppPreferences.setMusicSearchSubCondition(JmlApplication.getAppContext(), "");
        AppPreferences.setMusicSearchPlaylistId(JmlApplication.getAppContext(), -1);
        AppPreferences.setMusicSearchFolder(JmlApplication.getAppContext(), currentDir.getAbsolutePath());
    }

    private void refreshList(){
        // A folder removed or turned into a file stops the refresh and leaves the old rows in
        // place.
        if(currentDir == null || !currentDir.isDirectory())
        {
            return;
        }

        if(infoText != null)
        {
            infoText.setText(currentDir.getAbsolutePath());
        }

        // Empties both row sources first, so rows of the previous folder are not shown while the
        // new cursor loads.
        folderAdapter.setFolderItems(null);
        folderAdapter.swapCursor(null);
        // The adapter compares playSite plus each row path with the service's playing key. It
        // therefore needs the same list key that playTrack passes to setPlaylist.
        folderAdapter.setPlaySite(buildListKey());
        folderAdapter.notifyDataSetChanged();

        if(allFiles)
        {
            allMusicHeader.setVisibility(View.GONE);
            // The recursive view shows tracks only, with no folder rows and no header.
            getLoaderManager().restartLoader(loaderId, null, this);
        }
        else
        {
            // listFiles returns null on an I/O error or when the path is not a readable folder;
            // that case shows no folder rows. Its order is not guaranteed by java.io.File.
            File[] list = currentDir.listFiles();
            if(list == null){
                allMusicHeader.setVisibility(View.GONE);
                folderAdapter.setFolderItems(new String[0]);
            }
            else{
                List<String> folderList = new ArrayList<String>(list.length);
                for(File f : list)
                {
                    // Only visible subfolders become rows; files come from the database query
                    // instead.
                    if(f.isDirectory() && !f.isHidden())
                    {
                        folderList.add(f.getName());
                    }
                }

                // The "all music" header is offered only when there are subfolders to include.
                if(folderList.size() == 0)
                {
                    allMusicHeader.setVisibility(View.GONE);
                }
                else
                {
                    allMusicHeader.setVisibility(View.VISIBLE);
                }
                folderAdapter.setFolderItems(folderList.toArray(new String[folderList.size()]));
            }

            if(progressLayout != null)
            {
                progressLayout.setVisibility(View.VISIBLE);
            }
            // Tracks of this folder are loaded after the folder rows are set, so folder rows
            // appear first and tracks follow when the cursor arrives.
            getLoaderManager().restartLoader(loaderId, null, this);
        }

    }

    /**
     * 再生リストのキー
     *
     * @return 再生リストのキー
     */
    private String buildListKey() {
        // Identifies the listing used as playlist. For /m/rock the key is
        // "MusicListFragment2_/m/rock", and in the recursive view it is
        // "MusicListFragment2-ALL_/m/rock", so the two views of one folder get different keys.
        return allFiles ? MusicListFragment2.class.getSimpleName() + "-ALL_" + currentDir.getAbsolutePath() : MusicListFragment2.class.getSimpleName() + "_" + currentDir.getAbsolutePath();
    }

    @Override
    public void onServiceReady(MusicPlayerService service) {
        // A service that becomes ready after the list is built still marks the playing row.
        this.playerService = service;
        updatePlayingItem();
    }

    @Override
    public void onServiceLost() {
        // Later taps will not start playback until a new service is ready.
        this.playerService = null;
    }

    /**
     * プレイヤーの再生状況を鑑みて、再生中の曲に現在再生中のマークをつける
     */
    private void updatePlayingItem() {
        // Builds the same playSite-plus-path key that bindView and findPlayingPosition build. When
        // the service reports no site, only the item path is used.
        if (playerService != null) {
            String playItem = playerService.getCurrentPlayItem();
            String playSite = playerService.getPlaySite();
            if (folderAdapter != null) {
                folderAdapter.setPlayingPath(playSite != null ? playSite + playItem : playItem);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Any other id returns null.
                Loader<Cursor> loader = null;
        switch (id) {
            case loaderId:
                // Recursive view: tracks whose file still exists and whose path starts with the
                // folder, at any depth. For /m, both /m/a.mp3 and /m/x/b.mp3 match.
                if(allFiles){
                loader = MusicQueries.musicCursorLoader(JmlApplication.getAppContext(),
                        projection,
                        "musicfile_exist = ? and musicfile_path like ?",
                        new String[]{String.valueOf(1), currentDir.getAbsolutePath()+"/%"},
                        pathColumn);
                }
                else{
                    // Folder view: the extra "not like dir/%/%" pattern drops paths that contain
                    // another slash after the folder. For /m, /m/a.mp3 is kept and /m/x/b.mp3 is
                    // dropped.
                    loader = MusicQueries.musicCursorLoader(JmlApplication.getAppContext(),
                            projection,
                            "musicfile_exist = ? and musicfile_path like ? and musicfile_path not like ?",
                            new String[]{String.valueOf(1), currentDir.getAbsolutePath()+"/%", currentDir.getAbsolutePath()+"/%/%"},
                            pathColumn);
                }
                break;
        }
        return loader;
    }

    /**
     * Installs the new cursor, so the adapter's column indices are refreshed by swapCursor, then
     * hides the progress view and scrolls to the playing track.
     */
    public void handleLoadResult(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case loaderId:
                if (folderAdapter != null) {
                    folderAdapter.swapCursor(cursor);
                    if (progressLayout != null) {
                        progressLayout.setVisibility(View.GONE);
                    }

                    // 再生位置がわかるようにスクロールする
                    scrollToPlaying();
                } else {
                    // Reached when a load ends after onDestroy nulled the adapter; only the
                    // progress view is reset.
                    DebugLog.logWarning("MusicListFragment", "ListAdapter Not Created");
                    if (progressLayout != null) {
                        progressLayout.setVisibility(View.GONE);
                    }
                }

                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the old cursor before the loader closes it, so the list never reads a closed
        // cursor.
        if (folderAdapter != null) {
            folderAdapter.swapCursor(null);
        }
    }

    /**
     * 再生中の曲が見えるようにスクロールする
     */
    private void scrollToPlaying() {
        if (listView != null && folderAdapter != null) {
            // With one header, a track at adapter position 5 is scrolled to list position 5+1-2 =
            // 4.
            int pos = folderAdapter.findPlayingPosition();
            // Places the playing track two rows below the top of the list. The header frame comes
            // before the adapter rows; with no playing track the position stays negative.
            listView.setSelectionFromTop(pos + listView.getHeaderViewsCount() - 2, 0);
        }
    }

    @Override
    public void onMediaRefresh(boolean needReconnect) {
    }

    /**
     * The media update callbacks only set ready; onResume checks it to decide whether to rebuild
     * the list.
     */
    @Override
    public void onScanFinished() {
        ready.set(true);
    }

    @Override
    public void onUpdateStarted() {
    }

    @Override
    public void onUpdateFinished() {
        ready.set(true);
    }

    @Override
    public void onLyricsLinkModeChanged(boolean enabled) {
    }

    @Override
    public void onUpdateProgress(int type, int status, boolean success, int max) {
        ready.set(true);
    }

    @Override
    public void onLyricsLinkFinished() {
        ready.set(true);
    }

    /**
     * Works as back navigation. It returns true when it moved within the folders and false when
     * the caller should handle back. The recursive view first returns to the plain view of the
     * same folder. Otherwise it climbs one level: root /m with current /m/a/b goes to /m/a and
     * returns true, and at /m it returns false.
     */
    @Override
    public boolean isSearchActive() {

        boolean ret = false;

        String current = currentDir.getAbsolutePath();
        String root = rootDir.getAbsolutePath();
        // A current folder outside the root, which can follow a root change in preferences, is not
        // navigated and returns false.
        if(current.startsWith(root))
        {
            if(allFiles)
            {
                allFiles = false;
            }
            else
            {
                if(current.equals(root))
                {
                    return ret;
                }

                currentDir = currentDir.getParentFile();
            }
            refreshList();
            ret = true;
        }

        return ret;
    }

    @Override
    public void closeSearch() {

    }

    /**
     * Queries are not handled on this screen; false is returned for every query.
     */
    @Override
    public boolean onQueryChanged(String query) {
        return false;
    }

    /**
     * Updates the playing mark whenever the service announces a new play item. The extras build
     * the same playSite-plus-path key as updatePlayingItem.
     */
    private class PlayerServiceReceiver extends BroadcastReceiver {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.logDebug(getClass().getSimpleName(), "PlayerServiceReceiver onReceive intent:" + intent);
            String action = intent.getAction();
            if (action.equals("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_PLAYITEM")) {
                Bundle extras = intent.getExtras();
                // A broadcast without extras leaves the mark unchanged.
                if (extras != null) {
                    // 再生アイテムのデータを取得
                    String playItem = extras.getString("jp.co.renbezo.jml.service.MusicPlayerManager.KEY_PLAY_ITEM_PATH");
                    String playSite = extras.getString("jp.co.renbezo.jml.service.MusicPlayerManager.KEY_PLAY_SITE");

                    if (folderAdapter != null) {
                        folderAdapter.setPlayingPath(playSite != null ? playSite + playItem : playItem);
                    }
                }
            }
        }
    }

    /**
     * Combines two row sources in one adapter. Positions 0 to n-1 are folder names from
     * setFolderItems and later positions map to cursor rows. getCount, getItem and getView all
     * apply that offset. Folder rows and track rows share one layout, and the sub-info part is
     * hidden for folders.
     */
    private class FolderCursorAdapter extends CursorAdapter {

        private final LayoutInflater inflater;
        /**
         * Key of the playing track in playSite-plus-path form, compared per row to choose the
         * playing icon.
         */
        private String playingPath;
        /**
         * List key of the current listing, prepended to row paths so they compare with
         * playingPath.
         */
        private String playSite;

        /**
         * Column indices cached per cursor so bindView does not look them up for every row. -1
         * means the column is absent.
         */
        private int titleIndex = -1;
        private int pathIndex = -1;
        private int artistIndex = -1;
        private int lyricCountIndex = -1;
        private int lyricIdIndex = -1;
        private int lyricTypeIndex = -1;
        private String[] folderNames;

        public FolderCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            this.inflater = LayoutInflater.from(context);
            cacheColumnIndices(c);
        }

        public void setPlaySite(String playSite) {
            this.playSite = playSite;
        }

        @Override
        public Cursor swapCursor(Cursor c) {
            // Indices are refreshed before the swap, so they match the new cursor by the time rows
            // are rebound.
            cacheColumnIndices(c);
            return super.swapCursor(c);
        }

        @Override
        public void changeCursor(Cursor cursor) {
            cacheColumnIndices(cursor);
            super.changeCursor(cursor);
        }

        private void cacheColumnIndices(Cursor cursor) {
            // A null cursor keeps the previous indices. With no cursor there are no track rows, so
            // they are not read.
            if (cursor != null) {
                pathIndex = cursor.getColumnIndex(pathColumn);
                titleIndex = cursor.getColumnIndex(titleColumn);
                artistIndex = cursor.getColumnIndex(artistColumn);
                lyricCountIndex = cursor.getColumnIndex(lyricCountColumn);
                lyricIdIndex = cursor.getColumnIndex(lyricIdColumn);
                lyricTypeIndex = cursor.getColumnIndex(lyricTypeColumn);
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            String path;
            String title;
            String artist;
            int lyricCount;
            long lyricId;
            int lyricType;

            // Reads all fields under the cursor's lock, since findPlayingPosition moves the same
            // cursor while scanning. Absent columns fall back to empty text, 0 lyrics or -1.
            synchronized (cursor) {
                if (pathIndex < 0) {
                    path = "";
                } else {
                    path = cursor.getString(pathIndex);
                }
                if (titleIndex < 0) {
                    title = "";
                } else {
                    title = cursor.getString(titleIndex);
                }
                if (artistIndex < 0) {
                    artist = "";
                } else {
                    artist = cursor.getString(artistIndex);
                }
                if (lyricCountIndex < 0) {
                    lyricCount = 0;
                } else {
                    lyricCount = cursor.getInt(lyricCountIndex);
                }
                if (lyricIdIndex < 0) {
                    lyricId = -1;
                } else {
                    lyricId = cursor.getLong(lyricIdIndex);
                }
                if (lyricTypeIndex < 0) {
                    lyricType = -1;
                } else {
                    lyricType = cursor.getInt(lyricTypeIndex);
                }
            }

            ViewHolder holder = (ViewHolder) view.getTag();

            // サブインフォレイアウトの表示
            holder.subInfoLayout.setVisibility(View.VISIBLE);

            // A path that is not an existing file gets the third icon. An existing file gets the
            // playing icon when playSite plus its path equals playingPath.
            File f = new File(path);
            if (f.isFile()) {
                String playingKey = playSite + path;
                if (playingKey.equals(playingPath)) {
                    holder.icon.setImageResource(R.drawable.a_icon_list_localdata_03);
                } else{
                    holder.icon.setImageResource(R.drawable.a_icon_list_localdata_02);
                }
            } else {
                holder.icon.setImageResource(R.drawable.a_icon_list_localdata_01);
            }
            holder.mainInfo.setText(f.getName());

            holder.subInfo1.setText(title);
            holder.subInfo2.setText(artist);

            // Lyric icons have three states. More than one lyric gives the "multiple" set and none
            // gives the empty set. Exactly one lyric shows per-kind icons chosen by bits of
            // lyric_type. The lyricId check guards that single case.
            if (1 < lyricCount) {
                // 歌詞複数
                holder.lyricNormal.setImageResource(R.drawable.a_icon_list_lyrics_nrml_03);
                holder.lyricRuby.setImageResource(R.drawable.a_icon_list_lyrics_ruby_03);
                holder.lyricSync.setImageResource(R.drawable.a_icon_list_lyrics_syc_03);
                holder.lyricTrans.setImageResource(R.drawable.a_icon_list_lyrics_trns_03);
            } else if (lyricCount == 0) {
                // 歌詞無し
                holder.lyricNormal.setImageResource(R.drawable.a_icon_list_lyrics_nrml_01);
                holder.lyricRuby.setImageResource(R.drawable.a_icon_list_lyrics_ruby_01);
                holder.lyricSync.setImageResource(R.drawable.a_icon_list_lyrics_syc_01);
                holder.lyricTrans.setImageResource(R.drawable.a_icon_list_lyrics_trns_01);
            } else {
                if (lyricId < 0) {
                    // 歌詞無し
                    holder.lyricNormal.setImageResource(R.drawable.a_icon_list_lyrics_nrml_01);
                    holder.lyricRuby.setImageResource(R.drawable.a_icon_list_lyrics_ruby_01);
                    holder.lyricSync.setImageResource(R.drawable.a_icon_list_lyrics_syc_01);
                    holder.lyricTrans.setImageResource(R.drawable.a_icon_list_lyrics_trns_01);
                } else {
                    holder.lyricNormal.setImageResource(R.drawable.a_icon_list_lyrics_nrml_02);

                    // Each of the three kind icons follows its own bit test on lyricType.
                    if (LyricUtil.isBit8Set(lyricType)) {
                        holder.lyricRuby.setImageResource(R.drawable.a_icon_list_lyrics_ruby_02);
                    } else {
                        holder.lyricRuby.setImageResource(R.drawable.a_icon_list_lyrics_ruby_01);
                    }

                    if (LyricUtil.isBit16Set(lyricType)) {
                        holder.lyricSync.setImageResource(R.drawable.a_icon_list_lyrics_syc_02);
                    } else {
                        holder.lyricSync.setImageResource(R.drawable.a_icon_list_lyrics_syc_01);
                    }

                    if (LyricUtil.isBit4Set(lyricType)) {
                        holder.lyricTrans.setImageResource(R.drawable.a_icon_list_lyrics_trns_02);
                    } else {
                        holder.lyricTrans.setImageResource(R.drawable.a_icon_list_lyrics_trns_01);
                    }
                }
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflates the shared row layout and caches its child views in a ViewHolder tag, so
            // both bind methods avoid findViewById.
            View view = inflater.inflate(R.layout.music_list_item, parent, false);

            MusicListFragment2.FolderCursorAdapter.ViewHolder holder = new MusicListFragment2.FolderCursorAdapter.ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.image_icon);
            holder.mainInfo = (TextView) view.findViewById(R.id.text_main_info);
            holder.subInfoLayout = view.findViewById(R.id.layout_sub_info);
            holder.subInfo1 = (TextView) view.findViewById(R.id.text_sub_info1);
            holder.subInfo2 = (TextView) view.findViewById(R.id.text_sub_info2);
            holder.lyricNormal = (ImageView) view.findViewById(R.id.image_nrml);
            holder.lyricRuby = (ImageView) view.findViewById(R.id.image_ruby);
            holder.lyricSync = (ImageView) view.findViewById(R.id.image_syc);
            holder.lyricTrans = (ImageView) view.findViewById(R.id.image_trns);
            view.setTag(holder);
            return view;
        }

        /**
         * Overridden because CursorAdapter would map the position straight to the cursor. With 3
         * folders, position 1 binds folder 1, and position 4 binds cursor row 4-3 = 1.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            View tmp;
            if (convertView == null) {
                tmp = newView(mContext, mCursor, container);
            } else {
                tmp = convertView;
            }
            int originalPos = position;

            if (folderNames != null) {
                position -= folderNames.length;
                if (position < 0) {
                    bindHeaderView(tmp, folderNames[originalPos]);
                    return tmp;
                }
            }

            // getCount only counts cursor rows when a cursor is present, so a failed move means
            // the cursor changed under the list; it is reported as an error rather than binding a
            // wrong row.
            if (!mCursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + originalPos);
            }

            bindView(tmp, mContext, mCursor);
            return tmp;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows use the same folder-then-track mapping.
            return getView(position, convertView, parent);
        }

        /**
         * Folder rows show only the name and a folder icon. The sub-info part is hidden, and
         * bindView shows it again when the view is reused for a track.
         */
        private void bindHeaderView(View view, String item) {
            MusicListFragment2.FolderCursorAdapter.ViewHolder holder = (MusicListFragment2.FolderCursorAdapter.ViewHolder) view.getTag();
            // フォルダ行の表示
            holder.subInfoLayout.setVisibility(View.GONE);
            holder.mainInfo.setText(item);
            holder.icon.setImageResource(R.drawable.btn_mymusic_icon_folder);
        }

        @Override
        public int getCount() {
            // Without a cursor super.getCount() is 0, so only folder rows are counted while
            // loading.
            int headerSize = (folderNames == null ? 0 : folderNames.length);
            return super.getCount() + headerSize;
        }

        @Override
        public Object getItem(int position) {
            Object item = null;
            int headerSize = (folderNames == null ? 0 : folderNames.length);
            // Folder positions return the name. Track positions return the shared cursor moved to
            // that row, so the caller must read it before the cursor moves again. Past the end the
            // result is null.
            if (position < headerSize) {
                item = folderNames[position];
            } else {
                Cursor cursor = getCursor();
                if (cursor != null && cursor.moveToPosition(position - headerSize)) {
                    item = cursor;
                }
            }
            return item;
        }

        /**
         * Rebinds visible rows so the playing icon moves to the new track.
         */
        private void setPlayingPath(String path) {
            this.playingPath = path;
            // 表示更新
            super.notifyDataSetChanged();
        }

        /**
         * 再生中のアイテムリストの位置を取得する
         *
         * @return アイテムリストの位置。再生中アイテムが無い場合は-1。
         */
        private int findPlayingPosition() {
            int ret = -1;

            Cursor cursor = getCursor();

            // Needs a cursor, a playing path, a playSite and the path column. The result is an
            // adapter position, counting the folder rows but not the list header.
            if (cursor != null && playingPath != null && playSite != null && pathIndex != -1) {

                // Locked like bindView because the scan moves the shared cursor.
                synchronized (cursor) {
                    int lastPos = cursor.getPosition();

                    // Scans from the first row. With 2 folders and a match at cursor row 3 the
                    // result is 5. On a match the method returns at once and the cursor stays on
                    // that row; only a miss restores the old position.
                    if (cursor.moveToFirst()) {
                        do {
                            String path = cursor.getString(pathIndex);
                            String playingKey = playSite + path;
                            if (playingKey.equals(playingPath)) {
                                return cursor.getPosition() + (folderNames == null ? 0 : folderNames.length);
                            }
                        } while (cursor.moveToNext());
                    }

                    cursor.moveToPosition(lastPos);
                }
            }
            return ret;
        }

        /**
         * A null array means no folder rows. Notifying makes the list recount rows at once.
         */
        private void setFolderItems(String[] items) {
            this.folderNames = items;
            this.notifyDataSetChanged();
        }

        /**
         * Child views of one row layout, found once in newView and stored as the row's tag.
         */
        private class ViewHolder {

            /**
             * アイコン
             */
            ImageView icon;
            /**
             * メインインフォ
             */
            TextView mainInfo;
            /**
             * サブインフォのレイアウト
             */
            View subInfoLayout;
            /**
             * サブインフォ1
             */
            TextView subInfo1;
            /**
             * サブインフォ2
             */
            TextView subInfo2;
            /**
             * 歌詞(標準)
             */
            ImageView lyricNormal;
            /**
             * 歌詞(ルビ)
             */
            ImageView lyricRuby;
            /**
             * 歌詞(同期)
             */
            ImageView lyricSync;
            /**
             * 歌詞(対訳)
             */
            ImageView lyricTrans;
        }
    }
}
