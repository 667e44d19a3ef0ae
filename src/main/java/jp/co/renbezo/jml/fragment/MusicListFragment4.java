/*
 * Shows the songs in the app's music database that match a title, artist, album or playlist filter
 * read from the fragment arguments, and starts playback from them. Loading runs through two
 * loaders: for title-sorted lists an index loader first produces per-section row counts, then
 * restarts the song loader so the adapter has its sections before the new cursor arrives; other
 * lists load songs directly. onResume decides whether to reload, based on the reloadPending flag
 * set by the activity's update and scan callbacks and on the sort preference. Tapping a row or the
 * shuffle button hands the adapter's cursor to the player service and opens the player as a child
 * fragment. The service callbacks and a broadcast receiver keep the adapter's "now playing" key
 * current so the matching row gets a distinct icon.
 */
package jp.co.renbezo.jml.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.activity.MusicServiceConnection;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.MusicQueries;
import jp.co.renbezo.jml.data.PlaylistProvider;
import jp.co.renbezo.jml.data.SortKey;
import jp.co.renbezo.jml.media.MusicPlayerManager;
import jp.co.renbezo.jml.db.LyricSegment;
import jp.co.renbezo.jml.service.MusicPlayerService;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.LyricUtil;

public class MusicListFragment4 extends BaseScreenFragment
    implements View.OnClickListener, MainTabActivity.MusicInfoListener, MusicServiceConnection.MusicServiceListener {
    /**
     * Button ids are kept in one array so createContentView attaches and onDestroyView detaches
     * the click listener in matching loops; onClick handles them.
     */
    private static final int[] SHUFFLE_BUTTON_IDS = new int[] { R.id.button_shuffle  };
    private static final String PLAYER_FRAGMENT = "player";

    /**
     * Aliases shared by every projection, so the adapter reads the same column names whichever
     * projection and sort preference produced the cursor.
     */
    private final String pathColumn = "path";
    private final String titleColumn = "title";
    private final String titleSortColumn = "title_sort";
    private final String artistColumn = "artist";
    private final String albumColumn = "album";
    private final String lyricCountColumn = "lyric_count";
    private final String lyricIdColumn = "lyric_id";
    private final String lyricTypeColumn = "lyric_type";
    /**
     * Projection used when the sort preference is 1: it reads the *_org title, sort and artist
     * columns under the shared aliases.
     */
    private final String[] originalColumns = {
            MediaStore.Audio.AudioColumns._ID,
            "musicfile_path as " + pathColumn,
            "musicfile_path as " + pathColumn,
            "title_org as " + titleColumn,
            "title_org_sort as " + titleSortColumn,
            "artist_org as " + artistColumn,
            "album as " + albumColumn,
            "count(lyric_id) as " + lyricCountColumn,
            "lyric_id as " + lyricIdColumn,
            "lyric_type as " + lyricTypeColumn
    };
    /**
     * Projection used for every other preference value; only title, title sort and artist come
     * from different source columns, while album and the lyric columns match the other projection.
     */
    private final String[] kanaColumns = {
            MediaStore.Audio.AudioColumns._ID,
            "musicfile_path as " + pathColumn,
            "musicfile_path as " + pathColumn,
            "title as " + titleColumn,
            "title_sort as " + titleSortColumn,
            "artist as " + artistColumn,
            "album as " + albumColumn,
            "count(lyric_id) as " + lyricCountColumn,
            "lyric_id as " + lyricIdColumn,
            "lyric_type as " + lyricTypeColumn
    };

    /**
     * Filter state is read once from the arguments in onCreate; after that both condition strings
     * are never null. In Artist mode searchCondition is the artist, and in Album mode
     * searchCondition is the album key and searchSubCondition the artist.
     */
    private SortKey searchMode;
    private String searchCondition;
    private String searchSubCondition;
    private int playlistId;

    private ListView listView;
    private View progressView;
    private MusicCursorAdapter adapter;
    /**
     * Passed with the cursor to setPlaylist; it equals the adapter's keyPrefix, the screen tag.
     */
    private String playbackSourceKey;
    /**
     * True only for Title mode and for Album mode without an album key, which are exactly the
     * cases where the index loader returns a loader; onResume uses it to choose which loader to
     * start.
     */
    protected boolean titleSortOriginal = false;
    /**
     * Starts at -1 so the first onResume always sees a change and reloads; 1 selects
     * originalColumns and the *_org sort columns, any other value the kana ones.
     */
    private int lastPreferenceValue = -1;
    /**
     * Set by onServiceReady and cleared by onServiceLost; playTrack and refreshPlayingItem do
     * nothing with the service while it is null.
     */
    private MusicPlayerService playerService;
    private PlayerServiceReceiver playItemReceiver;

    /**
     * Loader ids; each callback object switches on the id, so a loader started with another id
     * gets null from onCreateLoader.
     */
    private final int SONG_LOADER_ID = 3;
    private final int INDEX_LOADER_ID = 13;
    /**
     * Builds and consumes the song cursor; every query limits rows to musicfile_exist = 1.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> songLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            switch (id) {
            case SONG_LOADER_ID:

                // Both the mode and the sort preference pick the query; the preference changes
                // only the projection and, for title orders, the sort column.
                switch (searchMode) {
                case Title:
                    if (lastPreferenceValue == 1) {
                        return MusicQueries.musicCursorLoader(JmlApplication.getAppContext(),
                                                              originalColumns, "musicfile_exist = ?", new String[] { String.valueOf(1) },
                                                              "title_org_sort");
                    } else {
                        return MusicQueries.musicCursorLoader(JmlApplication.getAppContext(),
                                                              kanaColumns, "musicfile_exist = ?", new String[] { String.valueOf(1) },
                                                              "title_kana_sort");
                    }

                // Artist mode filters on artist_org under both preferences and orders by track
                // number, so only the displayed columns depend on the preference.
                case Artist:
                    if (lastPreferenceValue == 1) {
                        return MusicQueries.musicCursorLoader(JmlApplication.getAppContext(),
                                                              originalColumns, "musicfile_exist = ? and artist_org = ?",
                                                              new String[] { String.valueOf(1), searchCondition },
                                                              "track_no");
                    } else {
                        return MusicQueries.musicCursorLoader(JmlApplication.getAppContext(),
                                                              kanaColumns, "musicfile_exist = ? and artist_org = ?",
                                                              new String[] { String.valueOf(1), searchCondition },
                                                              "track_no");
                    }
                // Without an album key the artist in searchSubCondition is listed in title order;
                // this is the Album case where onCreate sets titleSortOriginal, so section counts
                // apply.
                case Album:
                    if (searchCondition == null || searchCondition.length()==0) {
                        // No album given: list the songs of the artist
                        if (lastPreferenceValue == 1) {
                            return MusicQueries.musicCursorLoader(JmlApplication.getAppContext(),
                                                                  originalColumns, "musicfile_exist = ? and artist_org = ?",
                                                                  new String[] { String.valueOf(1), searchSubCondition },
                                                                  "title_org_sort");
                        } else {
                            return MusicQueries.musicCursorLoader(JmlApplication.getAppContext(),
                                                                  kanaColumns, "musicfile_exist = ? and artist_org = ?",
                                                                  new String[] { String.valueOf(1), searchSubCondition },
                                                                  "title_kana_sort");
                        }
                    } else {
                        // With an album key, a non-empty artist narrows the album further;
                        // otherwise every existing file with that album key is listed, both in
                        // track order.
                        if (searchSubCondition != null && searchSubCondition.length() >0) {
                            if (lastPreferenceValue == 1) {
                                return MusicQueries.musicCursorLoader(JmlApplication.getAppContext(),
                                        originalColumns,
                                        "musicfile_exist = ? and album_key = ? and artist_org = ?",
                                        new String[] { String.valueOf(1), searchCondition, searchSubCondition },
                                        "track_no");
                            } else {
                                return MusicQueries.musicCursorLoader(JmlApplication.getAppContext(),
                                        kanaColumns,
                                        "musicfile_exist = ? and album_key = ? and artist_org = ?",
                                        new String[] { String.valueOf(1), searchCondition, searchSubCondition },
                                        "track_no");
                            }
                        } else {
                            if (lastPreferenceValue == 1) {
                                return MusicQueries.musicCursorLoader(JmlApplication.getAppContext(),
                                                                      originalColumns, "musicfile_exist = ? and album_key = ?",
                                                                      new String[] { String.valueOf(1), searchCondition },
                                                                      "track_no");
                            } else {
                                return MusicQueries.musicCursorLoader(JmlApplication.getAppContext(),
                                                                      kanaColumns, "musicfile_exist = ? and album_key = ?",
                                                                      new String[] { String.valueOf(1), searchCondition },
                                                                      "track_no");
                            }
                        }
                    }

                // The playlist projection carries only the id and path, so the adapter's other
                // column indexes are -1 and bindView looks each row up by its path.
                case Playlist:
                    return PlaylistProvider.createKindedPlaylistLoader(JmlApplication.getAppContext(), playlistId,
                                                                       new String[] {
                                                                               MediaStore.Audio.AudioColumns._ID,
                                                                               MediaStore.Audio.AudioColumns.DATA + " as " + pathColumn,
                                                                               MediaStore.Audio.AudioColumns.DATA + " as " + pathColumn });

                // Modes without a query yield no loader, so the list stays empty and the progress
                // view stays visible.
                default:
                    return null;
                }

            default:
                return null;
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            updateCursor(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (adapter != null) {
                // Clear the data in the adapter.
                adapter.swapCursor(null);
            }
        }

        // A null cursor is ignored. An empty cursor shows a toast but is still swapped in, so the
        // list clears. Scrolling comes after the swap because findCurrentPosition scans the
        // adapter's current cursor.
        private void updateCursor(Loader<Cursor> loader, Cursor data) {
            if (data == null) {
                return;
            }

            switch (loader.getId()) {
            case SONG_LOADER_ID:
                if (data.getCount() == 0) {
                    if (searchMode == SortKey.Playlist) {
                        Toast.makeText(JmlApplication.getAppContext(), R.string.msg_no_music_file_in_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(JmlApplication.getAppContext(), R.string.msg_no_music_file_for_display, Toast.LENGTH_LONG).show();
                    }
                }

                // The progress view is hidden even when there is no adapter, so the spinner does
                // not stay on screen.
                if (adapter == null) {
                    DebugLog.logWarning("MusicListFragment", "ListAdapter Not Created");
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                    return;
                }

                adapter.swapCursor(data);
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
                scrollToPlayingItem();
                break;
            }
        }
    };
    /**
     * Produces a map of section label to row count for title-ordered lists; the adapter uses it
     * for header labels and as a SectionIndexer.
     */
    private final LoaderManager.LoaderCallbacks<Map<String, Integer>> indexLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Map<String, Integer>>() {
        @Override
        public Loader<Map<String, Integer>> onCreateLoader(int id, Bundle args) {
            switch (id) {
            case INDEX_LOADER_ID:
                switch (searchMode) {
                case Title:
                    if (lastPreferenceValue == 1) {
                        return MusicQueries.musicIndexLoader(JmlApplication.getAppContext(),
                                                             "title_org_sort", "musicfile_exist = 1");
                    } else {
                        return MusicQueries.musicIndexLoader(JmlApplication.getAppContext(),
                                                             "title_kana_sort", "musicfile_exist = 1");
                    }

                case Album:
                    // Album lists with a key are in track order, so they get no title sections.
                    if (searchCondition != null && searchCondition.length()!=0) {
                        return null;
                    } else {
                        if (lastPreferenceValue == 1) {
                            // The selection is a plain string with no argument array, so the
                            // artist is quoted with sqlEscapeString before it is concatenated.
                            return MusicQueries.musicIndexLoader(JmlApplication.getAppContext(),
                                                                 "title_org_sort", "musicfile_exist = 1 and artist_org = " + DatabaseUtils.sqlEscapeString(searchSubCondition));
                        } else {
                            return MusicQueries.musicIndexLoader(JmlApplication.getAppContext(),
                                                                 "title_kana_sort", "musicfile_exist = 1 and artist_org = " + DatabaseUtils.sqlEscapeString(searchSubCondition));
                        }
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
            updateSections(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<Map<String, Integer>> loader) {
            // Sections are dropped with the loader's data so the indexer does not refer to a map
            // that no longer matches.
            if (adapter != null) {
                adapter.setSectionCounts((Map<String, Integer>)null);
            }
        }

        // Sections are set before the song loader is restarted, so any swapCursor that follows
        // already sees them; the song query never starts before the index query for these lists.
        private void updateSections(Loader<Map<String, Integer>> loader,
                                    Map<String, Integer> data) {
            switch (loader.getId()) {
            case INDEX_LOADER_ID:
                adapter.setSectionCounts(data);
                // Now start the music query, so that the section counts are already set by the time
                // swapCursor is invoked.
                getLoaderManager().restartLoader(SONG_LOADER_ID, null, songLoaderCallbacks);
                break;
            }
        }
    };
    /**
     * Starts true so the first onResume loads. The update, scan and lyric-link callbacks at the
     * end of the class set it, and the delayed reload clears it only once a load actually starts.
     */
    private AtomicBoolean reloadPending = new AtomicBoolean(true);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAdVisible(false);
        setTitle(JmlApplication.getAppContext().getString(R.string.title_music_sel));

        // Create an empty adapter we will use to display the loaded data.
        // We pass null for the cursor, then update it in onLoadFinished()
        Bundle intent = getArguments();
        // getArguments() must return a Bundle here. A missing mode is passed to fromValue as -1,
        // and a missing playlist id becomes -1.
        searchMode = SortKey.fromValue(intent.getInt("KeySearchMode", -1));
        searchCondition = intent.getString("KeySearchCondition");
        searchSubCondition = intent.getString("KeySearchSubCondition");
        playlistId = intent.getInt("KeySearchValue", -1);

        // Normalised to empty so later length() checks and saveSearchState never meet null.
        if (searchCondition == null) searchCondition = "";
        if (searchSubCondition == null) searchSubCondition = "";

        switch (searchMode) {
        case Title:
            titleSortOriginal = true;
            break;
        case Artist:
            titleSortOriginal = false;
            break;
        case Album:
            // Album mode without an album key lists an artist's songs by title, so it gets index
            // sections like Title mode.
            titleSortOriginal = (searchCondition.length()==0) ? true : false;
            break;
        case Playlist:
            titleSortOriginal = false;
            break;
        default:
            titleSortOriginal = false;
        }

        // The adapter starts with no cursor, so all its column indexes are -1 until the first
        // swap. Its keyPrefix is the screen tag and is joined to row paths when rows are matched
        // against the playing item.
        adapter = new MusicCursorAdapter(JmlApplication.getAppContext(), null,
                                         CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, getScreenTag());
        playbackSourceKey = getScreenTag();

        // Registered here and unregistered in onDestroy, so it keeps updating the playing row
        // while the view is torn down and rebuilt.
        playItemReceiver = new PlayerServiceReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_PLAYITEM");
        getActivity().registerReceiver(playItemReceiver, intentFilter);

        // Registers with the hosting tab activity as a listener and as a music-info listener keyed
        // by this fragment's tag; onDestroy removes both.
        FragmentActivity activity = getActivity();
        if (activity instanceof MainTabActivity) {
            ((MainTabActivity)activity).addListener(this);
            ((MainTabActivity)activity).addMusicInfoListener(getTag(), this);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
                                                Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.music_list, container, false);
        for (int id : SHUFFLE_BUTTON_IDS) {
            view.findViewById(id).setOnClickListener(this);
        }

        listView = (ListView)view.findViewById(R.id.listview);
        // Reads the path of the tapped row from the adapter's cursor and plays it without shuffle;
        // the same cursor becomes the player's playlist.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor musicCursor = ((CursorAdapter)parent.getAdapter()).getCursor();
                musicCursor.moveToPosition(position);
                String itemPath = musicCursor.getString(musicCursor.getColumnIndex(pathColumn));
                playTrack(itemPath, false);
            }});
        listView.setAdapter(adapter);

        // FastScrollHider is installed as both scroll and touch listener, only on API 19 and
        // above.
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
            FastScrollHider hider = new FastScrollHider();
            listView.setOnScrollListener(hider);
            listView.setOnTouchListener(hider);
        }

        progressView = view.findViewById(R.id.layout_progress);

        // Places the shuffle icon and text inside the button. The width is the shorter screen side
        // and the text width is estimated as text size times character count. For example, a width
        // of 1080, text size 40, 7 characters and a 60 px icon give textBlock 280 and
        // satisfiedValue (1080-280-60)/2 = 370. That sets the drawable padding to -(370-120) =
        // -250 and the left padding to (int)(370-40) = 330.
        Button shuffleBtn = (Button)view.findViewById(R.id.button_shuffle);
        float displayWidth = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        float textBlock = shuffleBtn.getTextSize() * shuffleBtn.getText().length();
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.a_btnicon_shuffle);
        float satisfiedValue = (displayWidth-textBlock-bmp.getWidth())/2f;
        shuffleBtn.setCompoundDrawablePadding(-(int)(satisfiedValue-bmp.getWidth()*2f));
        shuffleBtn.setPadding((int)(satisfiedValue-bmp.getWidth()/1.5), 0, 0, 0);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the highlight first, so a track changed while paused shows even when no reload
        // follows.
        refreshPlayingItem();

        int nowPreferenceValue = AppPreferences.getSortKind(JmlApplication.getAppContext());
        // Reloads when a database update was reported or the sort preference changed since the
        // last load.
        if (reloadPending.get() || nowPreferenceValue != lastPreferenceValue) {
            // 音楽ファイル一覧を再表示
            progressView.setVisibility(View.VISIBLE);
            lastPreferenceValue = nowPreferenceValue;
            // Clears the sections and cursor before the reload so old rows are never drawn against
            // the new sort or sections.
            if (adapter != null) {
                adapter.setSectionCounts((Map<String, Integer>)null);
                adapter.swapCursor(null);
            }
            Handler handler = new Handler();
            // The loader restart runs 500 ms later. It checks isAdded because the fragment may
            // have been removed meanwhile; in that case reloadPending stays set and the next
            // resume retries. Title-sorted lists go through the index loader, which then starts
            // the song loader.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null && isAdded()) {
                        reloadPending.set(false);
                        if (titleSortOriginal) {
                            getLoaderManager().restartLoader(INDEX_LOADER_ID, null, indexLoaderCallbacks);
                        } else {
                            getLoaderManager().restartLoader(SONG_LOADER_ID, null, songLoaderCallbacks);
                        }
                    }
                }
            }, 500);
        } else if (searchMode == SortKey.Artist || (searchMode == SortKey.Album && searchCondition != null && searchCondition.length() > 0)) {
            // With nothing pending, artist lists and album lists with a key are still re-queried
            // on every resume, through the song loader only; other lists keep their cursor and
            // just scroll to the playing row.
            getLoaderManager().restartLoader(SONG_LOADER_ID, null, songLoaderCallbacks);
        } else {
            scrollToPlayingItem();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        for (int id : SHUFFLE_BUTTON_IDS) {
            View view = getView();
            if (view != null) {
                view.findViewById(id).setOnClickListener(null);
            }
        }

        if(listView != null) {
            listView.setOnScrollListener(null);
            listView.setOnItemClickListener(null);
            listView.setAdapter(null);
            listView = null;
        }

        if(progressView != null) {
            progressView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Activity activity = getActivity();
        if (activity != null && playItemReceiver != null) {
            activity.unregisterReceiver(playItemReceiver);
            playItemReceiver = null;
        }

        if (adapter != null) {
            adapter = null;
        }

        if (activity instanceof MainTabActivity) {
            ((MainTabActivity)activity).removeListener(this);
            ((MainTabActivity)activity).removeMusicInfoListener(getTag());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // The shuffle button passes no path, which makes playTrack pick a random playable row and
        // turn shuffle on.
        switch (v.getId()) {
        case R.id.button_shuffle:
            playTrack(null, true);
            break;
        }
    }

    /**
     * Rebuilds the playing key from a track-change broadcast as play site followed by item path,
     * the same form refreshPlayingItem builds. A row is highlighted only when keyPrefix plus its
     * path equals that key, for example tag T and path P match a broadcast whose site is T and
     * item is P.
     */
    private class PlayerServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.logDebug(getClass().getSimpleName(),"PlayerServiceReceiver onReceive intent:"+intent);
            if (intent.getAction().equals("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_PLAYITEM")) {
                Bundle data = intent.getExtras();
                if (data != null) {
                    String playItem = data.getString("jp.co.renbezo.jml.service.MusicPlayerManager.KEY_PLAY_ITEM_PATH");
                    String playSite = data.getString("jp.co.renbezo.jml.service.MusicPlayerManager.KEY_PLAY_SITE");
                    if (adapter != null) {
                        adapter.setCurrentPath((playSite != null) ? (playSite + playItem) : playItem);
                    }
                }
            }

        }
    }

    /**
     * With a null path it tries random rows until one plays; with a path it plays that row. Either
     * way the adapter's whole cursor becomes the service playlist under playbackSourceKey, and the
     * player fragment opens only after a successful change or when the row is already playing.
     */
    private void playTrack(String itemPath, boolean shuffleStart) {
        if (itemPath == null) {
            // Try random items until one can be played
            boolean succeedToPlay = false;
            // getCount() is 0 when the adapter has no cursor, so the cursor reads below only run
            // with a cursor present.
            if (adapter != null && adapter.getCount() > 0) {
                int trackCount = adapter.getCursor().getCount();
                Random rnd = new Random();
                // Makes trackCount random picks with replacement, so rows can repeat and some may
                // never be tried; with 3 rows the picks 2, 2, 0 never try row 1. Without a service
                // every pick is skipped and the toast below appears.
                for (int i=0; i<trackCount; i++) {
                    Cursor cursor = (Cursor)adapter.getItem(rnd.nextInt(trackCount));
                    itemPath = cursor.getString(cursor.getColumnIndex(pathColumn));
                    if (playerService != null) {
                        playerService.setPlaylist(cursor, playbackSourceKey);
                        if (playerService.changePlayItem(itemPath)) {
                            succeedToPlay = true;
                            if (shuffleStart) {
                                playerService.setShuffleMode(true, true);
                            }
                            // Single-track repeat is switched to repeat-all so shuffle moves on
                            // through the list.
                            if (playerService.getRepeatMode() == MusicPlayerManager.RepeatMode.REP_MODE_1) {
                                playerService.setRepeatMode(MusicPlayerManager.RepeatMode.REP_MODE_ALL, true);
                            }
                            playerService.play();
                            openPlayerFragment();
                            break;
                        }
                    }
                }
            }
            if (!succeedToPlay) {
                Toast.makeText(JmlApplication.getAppContext(), R.string.music_list_msg_not_exist_playable_music, Toast.LENGTH_SHORT).show();
            }
        } else if (playerService != null && adapter != null && adapter.getCount() > 0) {
            // Needs a service and a non-empty list; otherwise a tap does nothing and shows no
            // message.
            Cursor cursor = adapter.getCursor();
            playerService.setPlaylist(cursor, playbackSourceKey);
            // When the tapped row is already the current item, play() is not called, so playback
            // is not restarted; the player just opens.
            if (itemPath.equals(playerService.getCurrentPlayItem())) {
                if (shuffleStart) {
                    playerService.setShuffleMode(true, true);
                }
                openPlayerFragment();
            } else if (playerService.changePlayItem(itemPath)) {
                if (shuffleStart) {
                    playerService.setShuffleMode(true, true);
                }
                playerService.play();
                openPlayerFragment();
            } else {
                Toast.makeText(JmlApplication.getAppContext(), R.string.music_list_msg_cannot_play_selected_music, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the lyrics player as a child fragment with display mode 1 and origin "MyMusic", then
     * saves the current filter.
     */
    private void openPlayerFragment() {
        Fragment fragment = LyricsPlayerFragment.instantiate(JmlApplication.getAppContext(), LyricsPlayerFragment.class.getName());
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_DISPLAY_MODE", 1);
        bundle.putString("KEY_FROM", "MyMusic");
        fragment.setArguments(bundle);
        addChildFragment(LyricsPlayerFragment.class.getSimpleName() + "_" + PLAYER_FRAGMENT, fragment);
        saveSearchState();
    }

    /**
     * Persists all four filter values and clears the stored folder to an empty string, so the
     * stored state reflects this list rather than a folder view.
     */
    protected void saveSearchState() {
        AppPreferences.setMusicSearchMode(JmlApplication.getAppContext(), searchMode.getValue());
        AppPreferences.setMusicSearchCondition(JmlApplication.getAppContext(), searchCondition);
        AppPreferences.setMusicSearchSubCondition(JmlApplication.getAppContext(), searchSubCondition);
        AppPreferences.setMusicSearchPlaylistId(JmlApplication.getAppContext(), playlistId);
        AppPreferences.setMusicSearchFolder(JmlApplication.getAppContext(), "");
    }

    @Override
    public void onServiceReady(MusicPlayerService service) {
        playerService = service;
        refreshPlayingItem();
    }

    @Override
    public void onServiceLost() {
        playerService = null;
    }

    /**
     * Without a service nothing changes; a null play site leaves the key as the bare path, which
     * can never equal keyPrefix plus a row path unless the prefix is empty.
     */
    private void refreshPlayingItem() {
        if (playerService != null) {
            String itemPath = playerService.getCurrentPlayItem();
            String playSite = playerService.getPlaySite();
            if (adapter != null) {
                adapter.setCurrentPath((playSite != null) ? (playSite + itemPath) : itemPath);
            }
        }
    }

    /**
     * Selects two rows above the playing one, so a track at row 10 puts row 8 at the top and the
     * playing row third.
     */
    private void scrollToPlayingItem() {
        if (listView != null && adapter != null) {
            int position = adapter.findCurrentPosition();
            listView.setSelectionFromTop(position-2, 0);
        }
    }

    /**
     * Binds song rows and implements SectionIndexer from the section-count map. The map's
     * iteration order is the section order, and each count is the number of consecutive rows in
     * that section.
     */
    private class MusicCursorAdapter extends CursorAdapter implements SectionIndexer {
        private class ViewHolder{
            TextView indexLabel;
            ImageView icon;
            TextView mainInfo;
            TextView subInfo1;
            TextView subInfo2;
            ImageView normalIcon;
            ImageView rubyIcon;
            ImageView sycIcon;
            ImageView translationIcon;
        }

        /**
         * The screen tag joined before row paths when rows are compared with currentPath.
         */
        private final String keyPrefix;
        private String currentPath;
        private final LayoutInflater inflater;
        /**
         * Cached column positions, -1 when the cursor lacks the column; they are refreshed on
         * every cursor swap or change.
         */
        private int pathIndex = -1;
        private int titleIndex = -1;
        private int artistIndex = -1;
        private int albumIndex = -1;
        private int lyricCountIndex = -1;
        private int lyricIdIndex = -1;
        private int lyricTypeIndex = -1;
        private Map<String, Integer> sectionCounts;

        public MusicCursorAdapter(Context context, Cursor cursor, int flags, String keyPrefix) {
            super(context, cursor, flags);
            inflater = LayoutInflater.from(context);
            this.keyPrefix = keyPrefix;
            updateColumnIndexes(cursor);
        }

        @Override
        public Cursor swapCursor(Cursor c) {
            updateColumnIndexes(c);
            return super.swapCursor(c);
        }

        @Override
        public void changeCursor(Cursor c) {
            updateColumnIndexes(c);
            super.changeCursor(c);
        }

        /**
         * Cursor.getColumnIndex gives -1 for an absent alias, which bindView treats as a missing
         * column.
         */
        private void updateColumnIndexes(Cursor data) {
            if (data == null) {
                pathIndex = -1;
                titleIndex = -1;
                artistIndex = -1;
                albumIndex = -1;
                lyricCountIndex = -1;
                lyricIdIndex = -1;
                lyricTypeIndex = -1;
            } else {
                pathIndex = data.getColumnIndex(pathColumn);
                titleIndex = data.getColumnIndex(titleColumn);
                artistIndex = data.getColumnIndex(artistColumn);
                albumIndex = data.getColumnIndex(albumColumn);
                lyricCountIndex = data.getColumnIndex(lyricCountColumn);
                lyricIdIndex = data.getColumnIndex(lyricIdColumn);
                lyricTypeIndex = data.getColumnIndex(lyricTypeColumn);
            }
        }

        /**
         * Reads the row under the cursor's lock, because findCurrentPosition moves the same cursor
         * while it scans.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String path;
            String title;
            String artist;
            String album;
            int lyricCount;
            long lyricId;
            int lyricType;
            synchronized (cursor) {
                path = (pathIndex < 0) ? "" : cursor.getString(pathIndex);
                // Columns missing from the cursor: look the music item up by its path
                if (path != null
                        && (titleIndex == -1
                        || artistIndex == -1
                        || albumIndex == -1
                        || lyricCountIndex == -1
                        || lyricIdIndex == -1
                        || lyricTypeIndex == -1)) {
                    // If any display column is missing, for example the two-column playlist
                    // projection, the song is looked up by path, one query per bound row. The
                    // lookup uses the same title and artist choice as the sort preference.
                    MusicQueries.MusicItem music = MusicQueries.findMusicItem(context, path);

                    if (music == null) {
                        title = "";
                        artist = "";
                        album = "";
                        lyricCount = 0;
                        lyricId = -1;
                        lyricType = 0;
                    } else {
                        if (lastPreferenceValue == 1) {
                            title = music.getTitleOrg();
                            artist = music.getArtistOrg();
                        } else {
                            title = music.getTitle();
                            artist = music.getArtist();
                        }
                        album  = music.getAlbum();
                        // The lyric id and type come from the first lyric segment, and the count
                        // from the list size; a missing list means no lyrics.
                        List<LyricSegment> data = music.getLyrics();
                        lyricCount = (data == null) ? 0 : data.size();
                        lyricId = (data == null) ? -1 : data.get(0).getCid();
                        lyricType = (data == null) ? 0 : data.get(0).getType();
                    }
                } else {
                    title = (titleIndex < 0) ? "" : cursor.getString(titleIndex);
                    artist = (artistIndex < 0) ? "" : cursor.getString(artistIndex);
                    album = (albumIndex < 0) ? "" : cursor.getString(albumIndex);
                    lyricCount = (lyricCountIndex < 0) ? 0 : cursor.getInt(lyricCountIndex);
                    lyricId = (lyricIdIndex < 0) ? -1 : cursor.getLong(lyricIdIndex);
                    lyricType = (lyricTypeIndex < 0) ? -1 : cursor.getInt(lyricTypeIndex);
                }
            }

            ViewHolder holder = (ViewHolder)view.getTag();

            // Row icon: 03 when the file exists and is the playing item, 02 when the file exists,
            // and 01 when the path is empty or no regular file is there.
            if (path != null && !path.isEmpty()) {
                if (new File(path).isFile()) {
                    if (((keyPrefix + path).equals(currentPath))) {
                        holder.icon.setImageResource(R.drawable.a_icon_list_localdata_03);
                    } else {
                        holder.icon.setImageResource(R.drawable.a_icon_list_localdata_02);
                    }
                } else {
                    holder.icon.setImageResource(R.drawable.a_icon_list_localdata_01);
                }
            } else {
                holder.icon.setImageResource(R.drawable.a_icon_list_localdata_01);
            }

            holder.mainInfo.setText(title);
            holder.subInfo1.setText(artist);
            holder.subInfo2.setText(album);

            // With more than one lyric every lyric icon uses its 03 form, and with none every icon
            // uses 01. With exactly one, a non-negative lyric id shows nrml_02, and the ruby, syc
            // and trns icons follow isBit8Set, isBit16Set and isBit4Set of lyricType.
            if (1 < lyricCount) {
                holder.normalIcon.setImageResource(R.drawable.a_icon_list_lyrics_nrml_03);
                holder.rubyIcon.setImageResource(R.drawable.a_icon_list_lyrics_ruby_03);
                holder.sycIcon.setImageResource(R.drawable.a_icon_list_lyrics_syc_03);
                holder.translationIcon.setImageResource(R.drawable.a_icon_list_lyrics_trns_03);

            } else if (lyricCount == 0) {
                holder.normalIcon.setImageResource(R.drawable.a_icon_list_lyrics_nrml_01);
                holder.rubyIcon.setImageResource(R.drawable.a_icon_list_lyrics_ruby_01);
                holder.sycIcon.setImageResource(R.drawable.a_icon_list_lyrics_syc_01);
                holder.translationIcon.setImageResource(R.drawable.a_icon_list_lyrics_trns_01);
            } else {
                if (lyricId < 0) {
                    holder.normalIcon.setImageResource(R.drawable.a_icon_list_lyrics_nrml_01);
                    holder.rubyIcon.setImageResource(R.drawable.a_icon_list_lyrics_ruby_01);
                    holder.sycIcon.setImageResource(R.drawable.a_icon_list_lyrics_syc_01);
                    holder.translationIcon.setImageResource(R.drawable.a_icon_list_lyrics_trns_01);
                } else {
                    holder.normalIcon.setImageResource(R.drawable.a_icon_list_lyrics_nrml_02);
                    if (LyricUtil.isBit8Set(lyricType)) {
                    	holder.rubyIcon.setImageResource(R.drawable.a_icon_list_lyrics_ruby_02);
                    } else {
                    	holder.rubyIcon.setImageResource(R.drawable.a_icon_list_lyrics_ruby_01);
                    }
                    if (LyricUtil.isBit16Set(lyricType)) {
                    	holder.sycIcon.setImageResource(R.drawable.a_icon_list_lyrics_syc_02);
                    } else {
                    	holder.sycIcon.setImageResource(R.drawable.a_icon_list_lyrics_syc_01);
                    }
                    if (LyricUtil.isBit4Set(lyricType)) {
                    	holder.translationIcon.setImageResource(R.drawable.a_icon_list_lyrics_trns_02);
                    } else {
                    	holder.translationIcon.setImageResource(R.drawable.a_icon_list_lyrics_trns_01);
                    }
                }
            }

            // set index
            holder.indexLabel.setVisibility(View.GONE);
            // Section starts are running sums of the counts, and a row starts a section when its
            // position equals one. With counts A:3 and B:2 the starts are 0 and 3, so row 3 shows
            // "B" and row 4 shows no label; the loop stops once a start passes the row.
            if (sectionCounts != null) {
                int sectionStart = 0;
                for (Map.Entry<String, Integer> e : sectionCounts.entrySet()) {
                    if (cursor.getPosition() == sectionStart) {
                        holder.indexLabel.setVisibility(View.VISIBLE);
                        holder.indexLabel.setText(e.getKey());
                    } else if (cursor.getPosition() < sectionStart) {
                        break;
                    }
                    sectionStart += e.getValue();
                }
            }
        }

        /**
         * Every row view carries a ViewHolder tag, which bindView relies on instead of looking up
         * child views again.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = inflater.inflate(R.layout.music_list_item, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.indexLabel = (TextView)view.findViewById(R.id.text_index);
            holder.icon = (ImageView)view.findViewById(R.id.image_icon);
            holder.mainInfo = (TextView)view.findViewById(R.id.text_main_info);
            holder.subInfo1 = (TextView)view.findViewById(R.id.text_sub_info1);
            holder.subInfo2 = (TextView)view.findViewById(R.id.text_sub_info2);
            holder.normalIcon = (ImageView)view.findViewById(R.id.image_nrml);
            holder.rubyIcon = (ImageView)view.findViewById(R.id.image_ruby);
            holder.sycIcon = (ImageView)view.findViewById(R.id.image_syc);
            holder.translationIcon = (ImageView)view.findViewById(R.id.image_trns);

            view.setTag(holder);
            return view;
        }

        /**
         * Rebinds all visible rows so the playing-row icon moves to the new item.
         */
        private void setCurrentPath(String path) {
            currentPath = path;
            super.notifyDataSetChanged();
        }

        /**
         * Scans the cursor for the row whose keyPrefix plus path equals currentPath and returns
         * its position. It returns -1 when nothing matches, after moving the cursor back to where
         * it was, and also when there is no cursor, key or path column.
         */
        private int findCurrentPosition() {
            int position = -1;
            Cursor cursor = getCursor();
            if (cursor != null && currentPath != null && keyPrefix != null && pathIndex != -1) {
                synchronized (cursor) {
                    int currentPosition = cursor.getPosition();
                    if (cursor.moveToFirst()) {
                        do {
                            String path = cursor.getString(pathIndex);
                            if ((keyPrefix + path).equals(currentPath)) {
                                return cursor.getPosition();
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.moveToPosition(currentPosition);
                }
            }
            return position;
        }

        private void setSectionCounts(Map<String, Integer> sectionCounts) {
            this.sectionCounts = sectionCounts;
        }

        /**
         * Returns the sum of the counts of the sections before the given index; counts 3, 2, 4
         * give 5 for section 2. Without counts, section 0 maps to row 0 and any other section to
         * the end of the list.
         */
        @Override
        public int getPositionForSection(int section) {
            int position = 0;
            if (sectionCounts != null) {
                int count = 0;
                for (int n : sectionCounts.values()) {
                    if (count >= section) {
                        break;
                    }
                    position += n;
                    count++;
                }
            } else if (section != 0) {
                position = getCount();
            }
            return position;
        }

        /**
         * Adds counts until the running total reaches the position and returns how many sections
         * were passed; with counts 3, 2, 4 position 4 gives 1. Without counts every row is in
         * section 0.
         */
        @Override
        public int getSectionForPosition(int position) {
            int count = 0;
            if (sectionCounts != null) {
                int sum = 0;
                for (int n : sectionCounts.values()) {
                    sum += n;
                    if (sum >= position) {
                        break;
                    }
                    count++;
                }
            }
            return count;
        }

        /**
         * Returns the labels in map order, or null when no section counts are set.
         */
        @Override
        public Object[] getSections() {
            String sections[] = null;
            if (sectionCounts != null) {
                sections = new String[sectionCounts.size()];
                int count = 0;
                for (String key : sectionCounts.keySet()) {
                    sections[count] = key;
                    count++;
                }
            }
            return sections;
        }
    }

    /**
     * Only the listener callbacks that report changed data set reloadPending; the others do
     * nothing.
     */
    @Override
    public void onUpdateStarted() {
    }

    /**
     * Each progress report marks the list stale, so the next onResume reloads it.
     */
    @Override
    public void onUpdateProgress(int position, int length, boolean needFlush, int added) {
        reloadPending.set(true);
    }

    @Override
    public void onUpdateFinished() {
        reloadPending.set(true);
    }


    /**
     * A finished scan or a finished update makes the next onResume re-run the queries.
     */
    @Override
    public void onScanFinished() {
        reloadPending.set(true);
    }

    @Override
    public void onLyricsLinkModeChanged(boolean linkModeEnabled) {
    }

    /**
     * Finished lyric links mark the list stale, so the lyric icons are redrawn from fresh data on
     * the next resume.
     */
    @Override
    public void onLyricsLinkFinished() {
    	reloadPending.set(true);
    }

    /**
     * Media refreshes, forced or not, do not mark the list for reload.
     */
    @Override
	public void onMediaRefresh(boolean isForce) {
	}
}
