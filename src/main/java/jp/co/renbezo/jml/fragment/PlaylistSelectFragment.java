/*
 * Lists the device's MediaStore playlists and lets the user open, create, edit or delete them.
 * When it is started with a KEY_PLAYLIST_ID of 0 or more, it instead hides the buttons and passes
 * a tapped playlist, together with that target id, to a music list for adding songs. onCreate
 * creates an empty cursor adapter and reads the argument. createContentView wires the buttons and
 * the list. Each onResume restarts the loader, whose callbacks swap the fresh cursor into the
 * adapter. The mode field, toggled by the edit and delete buttons and reset by isSearchActive,
 * decides what a row tap does in management use.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.container.TabFragment;
import jp.co.renbezo.jml.data.PlaylistProvider;
import jp.co.renbezo.jml.data.SortKey;
import jp.co.renbezo.jml.dialog.MessageDialogFragment;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;

/**
 * プレイリスト選択
 */
public class PlaylistSelectFragment extends PlaylistBaseFragment implements View.OnClickListener, SearchListener {

	private PlaylistAdapter adapter;

	/**
	 * Only one non-normal mode is active at a time. Its own button stays enabled so the same
	 * button can switch back to normal, while the other two buttons are disabled.
	 */
	private final int MODE_NORMAL = 0;
	private final int MODE_EDIT = 1;
	private final int MODE_DELETE = 2;

	private int mode = MODE_NORMAL;
	private View addButton;
	private View deleteButton;
	private View editButton;

	/**
	 * -1, the default when the argument is missing, means management use; 0 or more means
	 * selection for adding to that playlist.
	 */
	private int playlistId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(JmlApplication.getAppContext().getString(R.string.title_player));
		setAdVisible(false);

		// 検索の登録
		Fragment parentFragment = getParentFragment();
		// Registers this screen as a SearchListener with an enclosing TabFragment under this
		// screen's tag; with any other parent, nothing is registered.
		if(parentFragment instanceof TabFragment){
			((TabFragment)parentFragment).addController(this,getScreenTag());
		}

		// The adapter starts without a cursor; the loader supplies one after onResume.
		adapter = new PlaylistAdapter(JmlApplication.getAppContext(), null,CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		// Fragments of this class must be created with an arguments bundle, or this line throws.
		playlistId  = getArguments().getInt("KEY_PLAYLIST_ID", -1);
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup root,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.playlist_select, root, false);

		// The button fields are set only in management use, which is also the only case where mode
		// can leave MODE_NORMAL.
		if(playlistId < 0){
			addButton = (Button)v.findViewById(R.id.btn_add);
			addButton.setOnClickListener(this);
			deleteButton = (Button)v.findViewById(R.id.btn_del);
			deleteButton.setOnClickListener(this);
			editButton = (Button)v.findViewById(R.id.btn_edit);
			editButton.setOnClickListener(this);

			// mode survives a view rebuild, so the new buttons are given the enabled states that
			// match it.
			switch (mode) {
			case MODE_NORMAL:
				addButton.setEnabled(true);
				deleteButton.setEnabled(true);
				editButton.setEnabled(true);
				break;
			case MODE_EDIT:
				addButton.setEnabled(false);
				deleteButton.setEnabled(false);
				editButton.setEnabled(true);
				break;
			case MODE_DELETE:
				addButton.setEnabled(false);
				deleteButton.setEnabled(true);
				editButton.setEnabled(false);
				break;
			}
		}else{
			v.findViewById(R.id.linearLayout_button).setVisibility(View.GONE);
		}

		ListView listView = (ListView)v.findViewById(R.id.listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				CursorAdapter ca = (CursorAdapter) parent.getAdapter();
				Cursor cursor = ca.getCursor();
				// Moves the adapter's cursor to the tapped row so the _ID and NAME columns from
				// the projection can be read.
				cursor.moveToPosition(position);

				final int id2 = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
				String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));

				if(playlistId < 0){
					if(mode == MODE_NORMAL){
						Fragment f = Fragment.instantiate(JmlApplication.getAppContext(), MusicListFragment4.class.getName());
						Bundle bundle = new Bundle();
						bundle.putInt("KeySearchMode", SortKey.Playlist.getValue());
						bundle.putInt("KeySearchValue", id2);
						f.setArguments(bundle);
						// The tag includes the playlist id, so each playlist's song list gets its
						// own tag, for example "MusicListFragment4_Playlist_12".
						addChildFragment(MusicListFragment4.class.getSimpleName() + "_Playlist_" + id2,f);
					}else if(mode == MODE_EDIT){
						Fragment f = Fragment.instantiate(JmlApplication.getAppContext(), PlaylistEditFragment.class.getName());
						Bundle bundle = new Bundle();
						bundle.putInt("PlaylistIdKey", (int) id2);
						f.setArguments(bundle);
						addChildFragment(PlaylistEditFragment.class.getSimpleName(),f);
					}else if(mode == MODE_DELETE){
						MessageDialogFragment dialog = MessageDialogFragment.newInstance(name + JmlApplication.getAppContext().getString(R.string.msg_playlist_del), JmlApplication.getAppContext().getString(R.string.dialog_text_playlist_del));
						// The id travels in the dialog's arguments as a long, and the positive
						// callback reads it back from there.
						dialog.getArguments().putLong("KEY_PLAYLIST_ID", id2);
						dialog.setListener(new MessageDialogFragment.MessageDialogListener() {
							@Override
							public void onPositive(MessageDialogFragment dialog,String tag) {
						        long id = dialog.getArguments().getLong("KEY_PLAYLIST_ID", -1);
						        // After a successful delete, restarting the loader reloads the
						        // list; a failed delete only shows a toast.
						        if (PlaylistProvider.deletePlaylist(JmlApplication.getAppContext(), id)) {
						        	getLoaderManager().restartLoader(LOADER_ID_PLAYLIST, null, loaderCallbacks);
						        } else {
						            //削除に失敗したことを通知
						            Toast.makeText(JmlApplication.getAppContext(), R.string.msg_playlist_del_err, Toast.LENGTH_LONG).show();
						        }
						    }
							@Override
							public void onNegative(MessageDialogFragment dialog,String tag) {
							}
						});
						dialog.show(getFragmentManager(), "DIALOG_PLAYLIST_DELETE");
					}
				}else{
					// In selection use, mode is ignored and every tap opens the add-to-playlist
					// list with both ids.
					Fragment f = Fragment.instantiate(JmlApplication.getAppContext(), MusicListForAddPlaylistFragment.class.getName());
					Bundle bundle = new Bundle();
					bundle.putInt("KeySearchMode", SortKey.Playlist.getValue());
					bundle.putInt("KeySearchValue", (int) id2);
		
					bundle.putInt("KeyPlaylistId", playlistId);
					f.setArguments(bundle);
					addChildFragment(MusicListForAddPlaylistFragment.class.getSimpleName(),f);
				}
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarting on every resume reloads the list after returning from the create, edit or
		// song screens.
		getLoaderManager().restartLoader(LOADER_ID_PLAYLIST, null, loaderCallbacks);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add:
			showNameDialog("");
			break;
		// Edit and delete each toggle between their mode and normal; add just opens the name
		// dialog.
		case R.id.btn_edit:
			//編集ボタンをクリックすると編集モード
			if(mode == MODE_EDIT){
				addButton.setEnabled(true);
				deleteButton.setEnabled(true);
				mode = MODE_NORMAL;
			}else{
				addButton.setEnabled(false);
				deleteButton.setEnabled(false);
				mode = MODE_EDIT;
			}
			break;
		case R.id.btn_del:
			//削除ボタンをクリックすると削除モード
			if(mode == MODE_DELETE){
				addButton.setEnabled(true);
				editButton.setEnabled(true);
				mode = MODE_NORMAL;
			}else{
				addButton.setEnabled(false);
				editButton.setEnabled(false);
				mode = MODE_DELETE;
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void openPlaylistByName(String playlistName) {
		// A negative id from createPlaylist means creation failed; otherwise the new playlist
		// opens straight in the editor.
		long id = PlaylistProvider.createPlaylist(JmlApplication.getAppContext(), playlistName);

		if (id < 0) {
			showCreationError();
		} else {
			Fragment f = Fragment.instantiate(JmlApplication.getAppContext(), PlaylistEditFragment.class.getName());
			Bundle bundle = new Bundle();
			bundle.putInt("PlaylistIdKey", (int) id);
			f.setArguments(bundle);
			addChildFragment(PlaylistEditFragment.class.getSimpleName(),f);
		}
	}

	@Override
	public boolean isSearchActive() {
		// Leaves a non-normal mode, re-enabling all three buttons, and returns true; in normal
		// mode it returns false and changes nothing.
		if(mode != MODE_NORMAL){
			addButton.setEnabled(true);
			deleteButton.setEnabled(true);
			editButton.setEnabled(true);
			mode = MODE_NORMAL;
			return true;
		}else{
			return false;
		}
	}

	@Override
	public boolean onQueryChanged(String query) {
		// This screen does not filter by query.
		return false;
	}

	@Override
	public void closeSearch() {
	}

	/**
	 * Both columns are needed: NAME is shown in each row, and _ID and NAME are read when a row is
	 * tapped.
	 */
	private final String[] projection = {
			MediaStore.Audio.Playlists._ID,
			MediaStore.Audio.Playlists.NAME,
	};
	private static final int LOADER_ID_PLAYLIST = 1;

	private final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Loader<Cursor> loader=null;

			switch(id){
			case LOADER_ID_PLAYLIST:
				// Any other loader id yields a null loader.
				loader = PlaylistProvider.createPlaylistLoader(JmlApplication.getAppContext(), projection);
				break;
			}

			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			onCursorLoaded(loader,data);
		}
		public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
			switch(loader.getId()){
			case LOADER_ID_PLAYLIST:
				// The adapter is created in onCreate, so the warning covers only a load that
				// finishes before that.
				if (adapter == null) {
					DebugLog.logWarning("PlaylistListFragment", "ListAdapter Not Created");
				} else {
					adapter.swapCursor(data);
				}
				break;
			}
		}
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Dropping the cursor on reset means the adapter no longer holds the cursor the loader
			// is releasing.
			if (adapter != null) {
				adapter.swapCursor(null);
			}
		}
	};

	/**
	 * Caches the NAME column index of the current cursor so bindView does not look it up for every
	 * row.
	 */
	private class PlaylistAdapter extends CursorAdapter {
		private final LayoutInflater inflater;

		private int nameColumn = -1;

		public PlaylistAdapter(Context context,Cursor cursor,int flags) {
			super(context,cursor,flags);
			inflater = LayoutInflater.from(context);
		}
		@Override
		public Cursor swapCursor(Cursor newCursor) {
			// The index is refreshed before the cursor is handed over, so rows bound during the
			// swap use the new cursor's column.
			this.updateNameColumn(newCursor);
			return super.swapCursor(newCursor);
		}

		@Override
		public void changeCursor(Cursor cursor) {
			this.updateNameColumn(cursor);
			super.changeCursor(cursor);
		}

		private void updateNameColumn(Cursor c) {
			if (c == null) {
				this.nameColumn = -1;
			} else {
				this.nameColumn = c.getColumnIndex(MediaStore.Audio.Playlists.NAME);
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String name;

			synchronized (cursor) {
				// A negative index, from a null cursor or one without a NAME column, shows an
				// empty title.
				name = this.nameColumn < 0 ? "" : cursor.getString(nameColumn);
			}
			ViewHolder holder = (ViewHolder)view.getTag();
			holder.titleView.setText(name);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup root) {
			// newView stores the title view in a holder that bindView reads back through the
			// view's tag.
			View v = inflater.inflate(R.layout.playlist_select_item, root, false);

			ViewHolder holder = new ViewHolder();
			holder.titleView = (TextView)v.findViewById(R.id.text_title);
			v.setTag(holder);
			return v;
		}

		private class ViewHolder{
			TextView titleView;
		}
	}
}
