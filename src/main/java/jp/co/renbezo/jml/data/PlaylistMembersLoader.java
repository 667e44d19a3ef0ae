/*
 * Loads the members of one MediaStore playlist in play order on a background thread and re-queries
 * when the members change, through an observer registered on each new cursor. The raw member
 * cursor is kept as loader state, while what is delivered is a filtered copy holding only the rows
 * whose path is found in musiccontent through MusicQueries.findMusicItem. The raw cursor is closed
 * when it is replaced, when a load is cancelled and on reset.
 */
package jp.co.renbezo.jml.data;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

/**
 * 再生プレイリスト内容のローダー。<br />
 * 
 */
public class PlaylistMembersLoader extends AsyncTaskLoader<Cursor> {

	/**
	 * コンテキスト。
	 */
	private final Context context;

	/**
	 * カーソル。
	 */
	private Cursor cursor;

	/**
	 * プレイリスト識別値。
	 */
	private final int playlistId;

	/**
	 * クエリー用カラム。
	 */
	private final String[] projection;

    /**
     * @param context コンテキスト.
     * @param playlistId プレイリスト識別値.
     * @param projection 抽出するカラム指定.
     */
    public PlaylistMembersLoader(Context context, int playlistId, String[] projection) {
        super(context);
        this.context = context;
        // The observer is created before any query so queryMembers can register it on each new
        // cursor.
        this.observer = new ForceLoadContentObserver();
        this.playlistId = playlistId;
        this.projection = projection;
    }

    /**
     * ファイル一覧を取得する。
     */
    public Cursor queryMembers() {
		// Members are addressed through the external volume URI for this playlist id and come back
		// in ascending PLAY_ORDER.
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(
				"external"
				, this.playlistId
				);
        Cursor cursor = getContext().getContentResolver().query(uri, this.projection, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " asc");
        if (cursor != null) {
	        // メンバーの変更を監視する
	        cursor.registerContentObserver(this.observer);
        }
        return cursor;
    }

    /**
     * @see android.support.v4.content.Loader#deliverResult(java.lang.Object)
     */
    @Override
    public void deliverResult(Cursor cursor) {
    	swapCursor(cursor);
    }

    /**
     * @see android.support.v4.content.AsyncTaskLoader#loadInBackground()
     */
    @Override
    public Cursor loadInBackground() {
        return queryMembers();
    }

    /**
     * 内容変更時の再読み込み用オブザーバ。
     */
    private final ForceLoadContentObserver observer;

	/**
	 * Stores the raw cursor but delivers a MatrixCursor copy that is rebuilt on every call, with
	 * one findMusicItem database query per member row.
	 */
	public void swapCursor(Cursor newCursor) {
		if (isReset()) {
			// An async query came in while the loader is stopped.  We
			// don't need the result.
			if (newCursor != null) {
				newCursor.close();
			}
			return;
		}
		Cursor oldCursor = this.cursor;
		this.cursor = newCursor;

		if (isStarted()) {
			MatrixCursor result = null;
			if (newCursor != null) {
				String[] names = newCursor.getColumnNames();
				result = new MatrixCursor(names);
				// ファイルパスを取得し、表示可能な物だけを送る
				int[] indices = new int[names.length];
			    for (int i = 0; i < names.length; i++) {
			      indices[i] = newCursor.getColumnIndex(names[i]);
			    }
				if (newCursor.moveToFirst()) {
					do {
						// Without a path column in the projection every row is dropped, since path
						// stays null.
						int index = newCursor.getColumnIndex("path");
						String path = index >= 0 ? newCursor.getString(index) : null;
						MusicQueries.MusicItem item = null;
						if (path != null && !path.isEmpty()) {
							item = MusicQueries.findMusicItem(this.context, path);
						}
						// Only members stored in musiccontent with musicfile_exist = 1 are kept,
						// and every value is copied as a string.
						if (item != null) {
							Object[] values = new Object[indices.length];
						    for (int i = 0; i < indices.length; i++) {
						        values[i] = newCursor.getString(indices[i]);
						    }
						    result.addRow(values);
						}
					} while (newCursor.moveToNext());
				}
			}
			// A null new cursor delivers null.
			super.deliverResult(result);
		}

		// Let go of the reference to the old cursor and close it
		if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (cursor != null) {
			// Rebuilding from the cached raw cursor delivers again without a new query.
			swapCursor(cursor);
		}
		if (takeContentChanged() || cursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	/**
	 * The cursor of a cancelled load is closed because it will never be delivered.
	 */
	@Override
	public void onCanceled(Cursor cursor) {
	    closeCursor(cursor);
	}

	public void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onReset() {
		// The raw cursor is closed and dropped, so the next start forces a fresh load.
		super.onReset();
		onStopLoading();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
	}
}
