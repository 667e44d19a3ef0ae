/*
 * Shows the music library as either an artist list or an album list, chosen from the fragment
 * arguments, and opens a deeper list when a row is tapped. On resume, if a reload is pending or
 * the sort-kind preference changed, it empties the adapter. After 500 ms it restarts a
 * section-count loader (11 or 12). That loader's result sets the adapter's index sections and
 * restarts the matching row loader (1 or 2), whose cursor is swapped in and clears the pending
 * flag. MainTabActivity callbacks for scans, updates and lyric links only set that flag. The album
 * adapter decodes cover art on two worker threads that run between resume and pause.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.activity.MainTabActivity.MusicInfoListener;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.MusicQueries;
import jp.co.renbezo.jml.data.PlaylistProvider;
import jp.co.renbezo.jml.data.SortKey;
import jp.co.renbezo.jml.util.BitmapUtils;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;

/**
 * Implements MusicInfoListener so the hosting MainTabActivity can mark the list stale; the
 * registration is keyed by the fragment tag in onCreate and removed under the same tag in
 * onDestroy.
 */
public class MusicListFragment3 extends BaseScreenFragment implements MusicInfoListener {
	/** 検索モード */
	private SortKey searchMode;
	
	/** 検索条件 */
	private String searchCondition;
	
	/** リストアダプタ */
	private CursorAdapter adapter;
	
	/** 全選択ヘッダを表示するか */
	private boolean showSelectAll = false;
	
	/** プレイリストID（-1は未指定） */
	private int playlistId;
	
	/**
	 * プログレス表示View
	 */
	private View progressView;
	
	/**
	 * アーティスト／アルバムのリストを表示するローダ
	 */
	private final LoaderManager.LoaderCallbacks<Cursor> songsLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Id 1 builds artist rows and id 2 builds album rows; any other id yields null. The
			// column aliases (artist, music_count, album_count, album_art, album_key) are the
			// names the adapters and click handler look up with getColumnIndex, so renaming one
			// here blanks that field in the list.
			switch (id) {
			case 1:
				// Only rows with musicfile_exist equal to 1 are used, and the counts are distinct,
				// so an artist with 12 tracks spread over 3 albums shows 12 songs and 3 albums.
				return MusicQueries.artistCursorLoader(JmlApplication.getAppContext(), new String[] {
					"_id",
					"artist_org as artist",
					"artist_org_sort as sort_key",
					"count(distinct _id) as music_count",
					"count(distinct album_key) as album_count",
					"album as album",
					"album_sort as album_sort"
				}, "musicfile_exist = ?", new String[] { String.valueOf(1) }, "artist_org_sort");
			case 2:
				String selection;
				String[] selectionArgs;
				// A non-empty searchCondition is the artist name passed from the artist list and
				// limits albums to that artist; null or empty lists every album.
				if (searchCondition != null && searchCondition.length() > 0) {
					selection = "musicfile_exist = ? and artist_org = ?";
					selectionArgs = new String[] { String.valueOf(1), searchCondition };
				} else {
					selection = "musicfile_exist = ?";
					selectionArgs = new String[] { String.valueOf(1) };
				}
				return MusicQueries.albumCursorLoader(JmlApplication.getAppContext(), new String[] {
					"_id",
					"album_key as album_key",
					"album as album",
					"album_sort as sort_key",
					"album_art as album_art",
					"artist_org as artist",
					"count(distinct _id) as music_count"
				}, selection, selectionArgs, "album_sort");
			}
			return null;
		}
		
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			switch (loader.getId()) {
			case 1:
			case 2:
				// An empty result still gets swapped in, after a long toast.
				if (data.getCount() == 0) {
					Toast.makeText(JmlApplication.getAppContext(), R.string.msg_no_music_file_for_display, Toast.LENGTH_LONG).show();
				}
                if (adapter == null) {
	                DebugLog.logWarning("MusicListFragment", "ListAdapter Not Created");
	                // With no adapter the progress view is still hidden, so the screen does not
	                // spin forever.
	                if (progressView != null) {
		        		progressView.setVisibility(View.GONE);
		        	}
                } else {
    			    // The flag is cleared only after a cursor reaches the adapter, so a load that
    			    // finds no adapter leaves the list marked for reload on the next resume.
    			    reloadPending.set(false);
	    			// swapCursor, unlike changeCursor, does not close the previous cursor, which
	    			// stays under the loader's management.
	    			adapter.swapCursor(data);
	    			if (progressView != null) {
		        		progressView.setVisibility(View.GONE);
		        	}
                }
				break;
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Drops the adapter's reference when the loader resets, so rows are never bound from a
			// cursor the loader is giving up.
			if (adapter != null) {
				adapter.swapCursor(null);
			}
		}
	};
	
	/**
	 * セクション（イニシャル）のカウントを計算するローダ
	 */
	private final LoaderManager.LoaderCallbacks<Map<String, Integer>> countsLoaderCallbacks = new LoaderManager.LoaderCallbacks<Map<String, Integer>>() {
		@Override
		public Loader<Map<String, Integer>> onCreateLoader(int id, Bundle args) {
			// These loaders take one selection string with no argument array, so values are
			// embedded through sqlEscapeString. The filters mirror those of loaders 1 and 2, so
			// section sizes add up to the row count.
			switch (id) {
			case 11:
				return MusicQueries.artistIndexLoader(JmlApplication.getAppContext(), "artist_org_sort", "musicfile_exist = " + DatabaseUtils.sqlEscapeString(String.valueOf(1)));
			case 12:
				String selection;
				if (searchCondition != null && searchCondition.length() > 0) {
					selection = "musicfile_exist = " + DatabaseUtils.sqlEscapeString(String.valueOf(1))
							 + " and artist_org = " + DatabaseUtils.sqlEscapeString(searchCondition);
				} else {
					selection = "musicfile_exist = " + DatabaseUtils.sqlEscapeString(String.valueOf(1));
				}
				return MusicQueries.albumIndexLoader(JmlApplication.getAppContext(), "album_sort", selection);
			}
			return null;
		}

		@Override
		public void onLoadFinished(Loader<Map<String, Integer>> loader, Map<String, Integer> data) {
			switch (loader.getId()) {
			case 11:
				// Counts arrive before any rows. The row loader is restarted only after the
				// sections are set, so headers and fast-scroll sections match the cursor from its
				// first bind.
				if (adapter instanceof ArtistAdapter) {
					((ArtistAdapter) adapter).setSectionCounts(data);
					getLoaderManager().restartLoader(1, null, songsLoaderCallbacks);
				}
			// Case 11 continues into case 12 without a break; there the AlbumAdapter check does
			// not match an artist adapter, so nothing more happens.
			case 12:
				if (adapter instanceof AlbumAdapter) {
					((AlbumAdapter) adapter).setSectionCounts(data);
					getLoaderManager().restartLoader(2, null, songsLoaderCallbacks);
				}
				break;
			}
		}

		@Override
		public void onLoaderReset(Loader<Map<String, Integer>> loader) {
			// Case 11 continues into case 12 in the same way as in onLoadFinished.
			switch (loader.getId()) {
			case 11:
				if (adapter instanceof ArtistAdapter) {
					((ArtistAdapter) adapter).setSectionCounts(null);
				}
			case 12:
				if (adapter instanceof AlbumAdapter) {
					((AlbumAdapter) adapter).setSectionCounts(null);
				}
				break;
			}
		}
	};
	
	/**
	 * 再読込対象
	 */
	private AtomicBoolean reloadPending = new AtomicBoolean(true);
	
	/**
	 * 前回の表示設定
	 */
	private int lastSetting = -1;
	
	/**
	 * リスト表示
	 */
	private ListView listView = null;
	
	/**
	 * 生成
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 広告非表示
		super.setAdVisible(false);
		
		// Without arguments the mode is Title. That mode gets no adapter, and createContentView
		// returns null for it.
		Bundle args = getArguments();
		if (args == null) {
			searchMode = SortKey.Title;
			searchCondition = "";
			playlistId = -1;
		} else {
			// Only the Artist and Album modes get an adapter and a title below.
			searchMode = SortKey.fromValue(args.getInt("KeySearchMode", 0));
			String condition = args.getString("KeySearchCondition");
			searchCondition = (condition == null) ? null : condition;
			showSelectAll = args.getBoolean("KeyShowSelectAll", false);
			// A playlistId of -1 means normal browsing; any other id routes taps to the
			// add-to-playlist screens and is passed down to them.
			playlistId = args.getInt("KeyPlaylistId",-1);
		}
		
		if (searchMode == SortKey.Artist) {
			setTitle(JmlApplication.getAppContext().getString(R.string.title_artist_sel));
			// The adapter starts with no cursor; rows appear only after the loaders run from
			// onResume.
			adapter = new ArtistAdapter(getActivity().getApplicationContext(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		} else if (searchMode == SortKey.Album) {
			setTitle(JmlApplication.getAppContext().getString(R.string.title_album_sel));
			adapter = new AlbumAdapter(getActivity().getApplicationContext(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		}
		
		// タブのリスナ対象へ追加
		final FragmentActivity activity = getActivity();
		// Registration is keyed by getTag(), which onDestroy uses again to remove the same entry.
		if (activity instanceof MainTabActivity) {
			((MainTabActivity) activity).addMusicInfoListener(getTag(), this);
		}
	}
	
	/**
	 * ContentViewの作成
	 */
	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;
		if (searchMode == SortKey.Artist) {
			v = inflater.inflate(R.layout.artist_list, container, false);
		} else if (searchMode == SortKey.Album) {
			v = inflater.inflate(R.layout.album_list, container, false);
		} else {
			// Modes other than Artist and Album produce no content view.
			return null;
		}
		
		listView = (ListView) v.findViewById(R.id.listview);
		// Once a header exists, the ListView wraps the adapter in a HeaderViewListAdapter, which
		// the click handler detects, and the header takes position 0.
		if (showSelectAll) {
			View selectAll = inflater.inflate(R.layout.media_select_all_item, listView, false);
			if (selectAll != null)
			listView.addHeaderView(selectAll);
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A wrapped adapter means the select-all header is present. Position 0 in an album
				// list is that header, which opens every song of the artist in searchCondition:
				// the main condition is empty and the artist goes in the sub-condition.
				Adapter adp = parent.getAdapter();
				if (adp instanceof HeaderViewListAdapter) {
					adp = ((HeaderViewListAdapter) adp).getWrappedAdapter();
					if ((adp instanceof AlbumAdapter) && (position == 0)) {
						// 全選択
						if(playlistId == -1) {
							Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), MusicListFragment4.class.getName());
							Bundle bundle = new Bundle();
							bundle.putString("KeySearchCondition", "");
							bundle.putString("KeySearchSubCondition", searchCondition);
							bundle.putInt("KeySearchMode", SortKey.Album.getValue());
							fragment.setArguments(bundle);
							addChildFragment(MusicListFragment4.class.getSimpleName() + "_ArtistAll_" + searchCondition, fragment);
						} else {
							Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), MusicListForAddPlaylistFragment.class.getName());
							Bundle bundle = new Bundle();
							bundle.putString("KeySearchCondition", "");
							bundle.putString("KeySearchSubCondition", searchCondition);
							bundle.putInt("KeySearchMode", SortKey.Album.getValue());
							bundle.putInt("KeyPlaylistId", playlistId);
							fragment.setArguments(bundle);
							addChildFragment(MusicListForAddPlaylistFragment.class.getSimpleName() + "_ArtistAll_" + searchCondition, fragment);
						}
						return;
					}
				}
				if (adp instanceof ArtistAdapter) {
					// アーティスト選択
					Cursor cursor = (Cursor) parent.getItemAtPosition(position);
					int albumCount = cursor.getInt(cursor.getColumnIndex("album_count"));

					// An artist with album_count 1 skips the album list and opens its songs
					// directly; 2 or more opens another instance of this fragment.
					if(albumCount == 1) {
						// アルバムが1枚のみの場合、Albumを飛ばしてSongへ直接遷移
						String f = cursor.getString(cursor.getColumnIndex("artist"));
						if(playlistId == -1){
							Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), MusicListFragment4.class.getName());
							Bundle bundle = new Bundle();
							bundle.putString("KeySearchCondition", f);
							bundle.putInt("KeySearchMode", SortKey.Artist.getValue());
							fragment.setArguments(bundle);
							addChildFragment(MusicListFragment4.class.getSimpleName() + "_ArtistDirect_" + f, fragment);
						} else {
							Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), MusicListForAddPlaylistFragment.class.getName());
							Bundle bundle = new Bundle();
							bundle.putString("KeySearchCondition", f);
							bundle.putInt("KeySearchMode", SortKey.Artist.getValue());
							bundle.putInt("KeyPlaylistId", playlistId);
							fragment.setArguments(bundle);
							addChildFragment(MusicListForAddPlaylistFragment.class.getSimpleName() + "_" + f, fragment);
						}

					} else {
						// 通常アーティスト選択の場合（アルバムが２枚以上ある場合）
						String f = cursor.getString(cursor.getColumnIndex("artist"));
						// The nested instance runs in Album mode filtered by this artist, shows
						// the select-all header and carries playlistId forward.
						Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), MusicListFragment3.class.getName());
						Bundle bundle = new Bundle();
						bundle.putString("KeySearchCondition", f);
						bundle.putString("KeySearchSubCondition", searchCondition);
						bundle.putInt("KeySearchMode", SortKey.Album.getValue());
						bundle.putInt("KeyPlaylistId", playlistId);
						// アルバム一覧に全選択を表示する
						bundle.putBoolean("KeyShowSelectAll",true);
						fragment.setArguments(bundle);
						String key = MusicListFragment3.class.getSimpleName() + "_" + f;
						addChildFragment(key, fragment);

					}
				} else if (adp instanceof AlbumAdapter) {
					// アルバム選択
					Cursor cursor = (Cursor) parent.getItemAtPosition(position);
					// The album_key column, not the album title, identifies the album for the song
					// list.
					String f = cursor.getString(cursor.getColumnIndex("album_key"));

					if(playlistId == -1){
						Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), MusicListFragment4.class.getName());
						Bundle bundle = new Bundle();
						bundle.putString("KeySearchCondition", f);
						bundle.putString("KeySearchSubCondition", searchCondition);
						bundle.putInt("KeySearchMode", SortKey.Album.getValue());
						fragment.setArguments(bundle);
						// ScreenTagを確認して動的にKEYを作成
						String screenTag = getScreenTag();
						String fTagName = MusicListFragment3.class.getSimpleName() + "_AlbumRoot";
						if (fTagName.equals(screenTag)) {
							addChildFragment(MusicListFragment4.class.getSimpleName() + "_AlbumDirect_" + f, fragment);
						} else {
							addChildFragment(MusicListFragment4.class.getSimpleName() + "_Artist_" + searchCondition + "Album_" + f, fragment);
						}
					} else {
						Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), MusicListForAddPlaylistFragment.class.getName());
						Bundle bundle = new Bundle();
						bundle.putString("KeySearchCondition", f);
						bundle.putString("KeySearchSubCondition", searchCondition);
						bundle.putInt("KeySearchMode", SortKey.Album.getValue());
						bundle.putInt("KeyPlaylistId", playlistId);
						fragment.setArguments(bundle);
						addChildFragment(MusicListForAddPlaylistFragment.class.getSimpleName() + "_" + f, fragment);
					}
				}
			}
		});
		
		listView.setAdapter(adapter);
		// スクロールバー
		if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
			FastScrollHider listener = new FastScrollHider();
			listView.setOnScrollListener(listener);
			// スクローラが表示されている間にタッチを検知できるようにする
			listView.setOnTouchListener(listener);
		}

		// onResume shows this view while loading, and onLoadFinished hides it again.
		progressView = v.findViewById(R.id.layout_progress);
		
		return v;
	}
	
	/**
	 * 再開
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// 再読込が必要か、表示設定が変わった場合に再読込
		int newSetting = AppPreferences.getSortKind(JmlApplication.getAppContext());
		// reloadPending starts true and lastSetting starts at -1, so the first resume always
		// loads. Afterwards a reload happens when a listener callback set the flag or when the
		// sort-kind preference changed.
		if (reloadPending.get() || newSetting != lastSetting) {
			// 読込中はProgressを出す
			progressView.setVisibility(View.VISIBLE);
			// 再描画の設定値
			lastSetting = newSetting;
			// 既存があればクリア
			if (adapter != null) {
				// Section counts and cursor are cleared together, so nothing stale is shown while
				// the progress view is up.
				if (adapter instanceof ArtistAdapter) {
					((ArtistAdapter) adapter).setSectionCounts(null);
				} else if (adapter instanceof AlbumAdapter) {
					((AlbumAdapter) adapter).setSectionCounts(null);
				}
				adapter.swapCursor(null);
			}
			
			// ローダの再実行
			// ちょっと時間をおいて実行する
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// isAdded is checked because the fragment may be detached within the 500 ms.
					// Only the counts loader starts here; its callback starts the row loader.
					if (adapter != null && isAdded()) {
						if (searchMode == SortKey.Artist) {
							getLoaderManager().restartLoader(11, null, countsLoaderCallbacks);
						} else if (searchMode == SortKey.Album) {
							getLoaderManager().restartLoader(12, null, countsLoaderCallbacks);
						}
					}
				}
			}, 500);
		}
		
		// プレイリスト用
		if (searchMode == SortKey.Playlist && !PlaylistProvider.hasPlaylistId(getActivity(), playlistId)) {
			notifyParentScreen(PlaylistSelectFragment.class.getSimpleName());
			Toast.makeText(JmlApplication.getAppContext(), R.string.msg_playlist_access_error, Toast.LENGTH_LONG).show();
		} else {
			// Workers start on every resume and stop on every pause, so decoding threads run only
			// while the fragment is resumed.
			if (adapter instanceof AlbumAdapter) {
				((AlbumAdapter) adapter).startWorkers();
			}
		}
	}
	
	/**
	 * 一時停止
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		// Both threads are ended here, but the queue is not emptied. Tasks left in it go to the
		// next workers, which skip any whose view has been rebound since.
		if (adapter instanceof AlbumAdapter) {
			((AlbumAdapter) adapter).stopWorkers();
		}
	}
	
	/**
	 * Viewの破棄
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Detaching the adapter and listeners leaves the old ListView holding no references to the
		// adapter or to this fragment. The adapter and loaders outlive the view.
		if (listView != null) {
			listView.setAdapter(null);
			listView.setOnItemClickListener(null);
			listView.setOnScrollListener(null);
			listView.setOnTouchListener(null);
			listView = null;
		}
	}
	
	/**
	 * 破棄
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// タブのリスナ対象から外す
		final FragmentActivity activity = getActivity();
        if (activity instanceof MainTabActivity) {
        	((MainTabActivity) activity).removeMusicInfoListener(getTag());
        }
	}
	
	@Override
	public void onMediaRefresh(boolean all) {
	}
	
	/**
	 * Scan, update, progress and lyric-link events only mark the list stale; the reload itself
	 * waits for the next onResume.
	 */
	@Override
	public void onScanFinished() {
		reloadPending.set(true);
	}
	
	@Override
	public void onUpdateStarted() {
	}
	
	@Override
	public void onUpdateFinished() {
		reloadPending.set(true);
	}
	
	@Override
	public void onUpdateProgress(int targetCount, int updateCount, boolean finished, int music) {
		// The flag is set on every progress tick as well, so a partly finished update is also
		// followed by a reload.
		reloadPending.set(true);
	}
	
	@Override
	public void onLyricsLinkModeChanged(boolean isLyricsMode) {
	}
	
	@Override
	public void onLyricsLinkFinished() {
		reloadPending.set(true);
	}
	
	/**
	 * アーティストリストを表示するアダプタ
	 */
	private class ArtistAdapter extends CursorAdapter implements SectionIndexer {
		private LayoutInflater inflater;
		/**
		 * Maps each section label to its row count, read in the map's iteration order. Row
		 * positions are running sums of the counts, so rows must be grouped in that same order.
		 */
		private Map<String, Integer> sectionCounts;
		
		/**
		 * Column indexes stay -1 until newView sees a cursor; bindView then shows empty text for
		 * those fields.
		 */
		private int artistColumn = -1;
		private int countColumn = -1;
		private int albumCountColumn = -1;
		
		public ArtistAdapter(Context context, Cursor cursor, int flags) {
			super(context, cursor, flags);
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			String text;
			String count;
			String albumCount;

			text = artistColumn < 0 ? "" : cursor.getString(artistColumn);
			count = countColumn < 0 ? "" : cursor.getString(countColumn);
			albumCount = albumCountColumn < 0 ? "" : cursor.getString(albumCountColumn);
			
			ArtistViewHolder holder = (ArtistViewHolder) v.getTag();

			holder.artistView.setText(text);
			holder.countView.setText(count + " songs");
			holder.albumCountView.setText(albumCount + " albums");

			// A row shows the index header only when its position equals a section's running
			// start. With counts {A:3, B:2}, rows 0 and 3 get headers A and B, and the loop stops
			// once the running start passes the row.
			holder.indexView.setVisibility(View.GONE);
			if (sectionCounts != null) {
				int position = 0;
				for (Map.Entry<String, Integer> entry : sectionCounts.entrySet()) {
					if (cursor.getPosition() == position) {
						holder.indexView.setVisibility(View.VISIBLE);
						holder.indexView.setText(entry.getKey());
					} else if (cursor.getPosition() < position) {
						break;
					}
					position += entry.getValue();
				}
			}
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = inflater.inflate(R.layout.artist_list_item, parent, false);
			
			ArtistViewHolder holder = new ArtistViewHolder();
			holder.indexView = (TextView) v.findViewById(R.id.text_index);
			holder.artistView = (TextView) v.findViewById(R.id.text_artist);
			holder.countView = (TextView) v.findViewById(R.id.text_musiccount);
			holder.albumCountView = (TextView) v.findViewById(R.id.text_albumcount);
			
			v.setTag(holder);
			// Column indexes are refreshed from the cursor on every new view.
			if (cursor != null) {
				artistColumn = cursor.getColumnIndex("artist");
				countColumn = cursor.getColumnIndex("music_count");
				albumCountColumn = cursor.getColumnIndex("album_count");
			}
			
			return v;
		}
		
		private void setSectionCounts(Map<String, Integer> sectionCounts) {
			this.sectionCounts = sectionCounts;
			// notifyDataSetChanged rebinds the visible rows so their index headers follow the new
			// counts.
			super.notifyDataSetChanged();
		}
		
		@Override
		public int getPositionForSection(int section) {
			// Sums the counts of all sections before the given one; with {A:3, B:2}, section 1
			// gives 3. Without counts, section 0 maps to row 0 and any other section maps to the
			// end of the list.
			int pos = 0;
			if (sectionCounts != null) {
				int idx = 0;
				for (int i : sectionCounts.values()) {
					if (idx >= section) {
						break;
					}
					pos += i;
					idx++;
				}
			} else if (section != 0) {
				pos = getCount();
			}
			return pos;
		}
		
		@Override
		public int getSectionForPosition(int position) {
			// Adds counts until the running total reaches the position. With {A:3, B:2}, position
			// 2 gives 0, position 4 gives 1, and a position past every section gives the section
			// count, here 2. Without counts it returns 0.
			int sec = 0;
			if (sectionCounts != null) {
				int idx = 0;
				int pos = 0;
				for (int i : sectionCounts.values()) {
					pos += i;
					if (pos >= position) {
						break;
					}
					idx++;
				}
				sec = idx;
			}
			return sec;
		}
		
		@Override
		public Object[] getSections() {
			// Returns null while counts are unset; otherwise the labels in the same iteration
			// order the two methods above use.
			Object[] sections = null;
			if (sectionCounts != null) {
				sections = new String[sectionCounts.size()];
				int i = 0;
				for (String s : sectionCounts.keySet()) {
					sections[i++] = s;
				}
			}
			return sections;
		}
		
		/**
		 * Child views cached as the row's tag, so bindView avoids repeated findViewById calls.
		 */
		private class ArtistViewHolder {
			TextView indexView;
			TextView artistView;
			TextView countView;
			TextView albumCountView;
		}
	}
	
	/**
	 * アルバムリストを表示するアダプタ
	 */
	private class AlbumAdapter extends CursorAdapter implements SectionIndexer {
		private LayoutInflater inflater;
		private Map<String, Integer> sectionCounts;
		
		private int albumColumn = -1;
		private int artistColumn = -1;
		private int artColumn = -1;
		private int countColumn = -1;
		
		/**
		 * An unbounded queue shared by every worker. bindView adds one task for each bound row
		 * that has art, including repeat binds of the same row.
		 */
		private BlockingQueue<ImageTask> taskQueue = new LinkedBlockingQueue<ImageTask>();
		/**
		 * Created along with the adapter in onCreate, on the main thread, so the runnables the
		 * workers post run where views may be changed.
		 */
		private Handler handler = new Handler();
		/**
		 * Guarded by the adapter's lock in startWorkers and stopWorkers.
		 */
		private List<ImageLoader> workers = new ArrayList<ImageLoader>();
		
		public AlbumAdapter(Context context, Cursor cursor, int flags) {
			super(context, cursor, flags);
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			String album;
			String artist;
			String data;
			String count;

			album = albumColumn < 0 ? "" : cursor.getString(albumColumn);
			artist = artistColumn < 0 ? "" : cursor.getString(artistColumn);
			data = artColumn < 0 ? "" : cursor.getString(artColumn);
			count = countColumn < 0 ? "" : cursor.getString(countColumn);
			
			AlbumViewHolder holder = (AlbumViewHolder) v.getTag();

			holder.albumView.setText(album);
			holder.artistView.setText(artist);
			holder.countView.setText(count + " songs");

			// The art path is stored as the image view's tag, and a recycled row rebound to
			// another album overwrites it; the workers use this to spot stale tasks. Rows without
			// art get the placeholder and an empty tag, which never matches a task, since empty
			// paths are never queued.
			if (data != null && data.length() > 0) {
				ImageTask task = new ImageTask();
				task.view = holder.coverView;
				task.url = data;
				task.view.setTag(task.url);
				enqueue(task);
			} else {
				holder.coverView.setImageResource(R.drawable.lyric_main_no_image);
				holder.coverView.setTag("");
			}
			
			// Index headers work as in the artist adapter.
			holder.indexView.setVisibility(View.GONE);
			if (sectionCounts != null) {
				int position = 0;
				for (Map.Entry<String, Integer> entry : sectionCounts.entrySet()) {
					if (cursor.getPosition() == position) {
						holder.indexView.setVisibility(View.VISIBLE);
						holder.indexView.setText(entry.getKey());
					} else if (cursor.getPosition() < position) {
						break;
					}
					position += entry.getValue();
				}
			}
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = inflater.inflate(R.layout.album_list_item, parent, false);
			
			AlbumViewHolder holder = new AlbumViewHolder();
			holder.indexView = (TextView) v.findViewById(R.id.text_index);
			holder.coverView = (ImageView) v.findViewById(R.id.image_icon);
			holder.albumView = (TextView) v.findViewById(R.id.text_album);
			holder.artistView = (TextView) v.findViewById(R.id.text_artist);
			holder.countView = (TextView) v.findViewById(R.id.text_musiccount);
			
			v.setTag(holder);
			if (cursor != null) {
				albumColumn = cursor.getColumnIndex("album");
				artistColumn = cursor.getColumnIndex("artist");
				artColumn = cursor.getColumnIndex("album_art");
				countColumn = cursor.getColumnIndex("music_count");
			}
			
			return v;
		}
		
		private void setSectionCounts(Map<String, Integer> sectionCounts) {
			this.sectionCounts = sectionCounts;
			super.notifyDataSetChanged();
		}
		
		@Override
		public int getPositionForSection(int section) {
			int pos = 0;
			if (sectionCounts != null) {
				int idx = 0;
				for (int i : sectionCounts.values()) {
					if (idx >= section) {
						break;
					}
					pos += i;
					idx++;
				}
			} else if (section != 0) {
				pos = getCount();
			}
			return pos;
		}
		
		@Override
		public int getSectionForPosition(int position) {
			int sec = 0;
			if (sectionCounts != null) {
				int idx = 0;
				int pos = 0;
				for (int i : sectionCounts.values()) {
					pos += i;
					if (pos >= position) {
						break;
					}
					idx++;
				}
				sec = idx;
			}
			return sec;
		}
		
		@Override
		public Object[] getSections() {
			Object[] sections = null;
			if (sectionCounts != null) {
				sections = new String[sectionCounts.size()];
				int i = 0;
				for (String s : sectionCounts.keySet()) {
					sections[i++] = s;
				}
			}
			return sections;
		}
		
		/**
		 * 画像ロード/デコードワーカーを開始する
		 */
		private void startWorkers() {
			// Adds two threads on each call, under the adapter lock that stopWorkers also takes.
			synchronized (this) {
				for (int i = 0; i < 2; i++) {
					ImageLoader loader = new ImageLoader();
					loader.thread = new Thread(loader);
					loader.thread.start();
					workers.add(loader);
				}
			}
		}
		
		/**
		 * 画像ロード/デコードワーカーを停止する
		 */
		private void stopWorkers() {
			// Each loader is flagged and interrupted, and then the list is emptied so a later stop
			// does not touch these loaders again.
			synchronized (this) {
				for (ImageLoader loader : workers) {
					loader.stop();
				}
				workers.clear();
			}
		}
		
		private void enqueue(ImageTask task) {
			// offer on an unbounded LinkedBlockingQueue does not fail for lack of space.
			taskQueue.offer(task);
		}
		
		private class ImageLoader implements Runnable {
			/**
			 * volatile so the worker sees the change when stop is called from the main thread.
			 */
			private volatile boolean running = true;
			private Thread thread;
			
			@Override
			public void run() {
				// The flag is checked between tasks; stop also interrupts a worker waiting on the
				// queue so that it leaves the loop.
		    	while (running) {
		    		ImageTask task;
		    		try {
		    			task = taskQueue.take();
		    		} catch (InterruptedException ex) {
		    			break;
		    		} catch (Exception ex) {
		    			DebugLog.logError(getClass().getSimpleName(), ex.getMessage());
		    			continue;
		    		}
					// Skips a task whose view has been rebound to a different path since it was
					// queued, so no decode is spent on a row that has scrolled away.
					if (task.url == null || !(task.url.equals(task.view.getTag()))) {
						continue;
					}
					int height = task.view.getHeight();
					int width = task.view.getWidth();
					// mContext is the context CursorAdapter keeps, here the application context.
					// The view's current size is passed in for scaled decoding.
					final Bitmap bitmap = BitmapUtils.decodeFileScaled(mContext, task.url, height, width);
						
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The tag is checked again on the main thread because the row may have
							// been rebound while decoding ran. A null bitmap shows the
							// placeholder.
							if (task.url != null && task.url.equals(task.view.getTag())) {
								if (bitmap == null) {
									task.view.setImageResource(R.drawable.lyric_main_no_image);
								} else {
									task.view.setImageBitmap(bitmap);
								}
							}
						}
					});
				}
			}
			
			private void stop() {
				running = false;
				if (thread != null) {
					thread.interrupt();
				}
			}
		}
		
		/**
		 * Pairs a target view with an art path; a result is applied only while the view's tag
		 * still equals url.
		 */
		class ImageTask {
			ImageView view;
			String url;
		}
		
		/**
		 * Child views cached as the album row's tag, so bindView avoids repeated findViewById
		 * calls.
		 */
		private class AlbumViewHolder {
			TextView indexView;
			ImageView coverView;
			TextView albumView;
			TextView artistView;
			TextView countView;
		}
	}
}
