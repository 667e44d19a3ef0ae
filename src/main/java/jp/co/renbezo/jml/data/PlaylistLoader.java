package jp.co.renbezo.jml.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

/**
 * 再生プレイリスト一覧のローダー。<br />
 * 
 */
public class PlaylistLoader extends AsyncTaskLoader<Cursor> {

	/**
	 * カーソル。
	 */
	private Cursor cursor;

	/**
	 * ロード用カラム一覧。
	 */
	private final String[] projection;

    /**
     * @param context コンテキスト.
     * @param projection 抽出するカラム指定.
     */
    public PlaylistLoader(Context context, String[] projection) {
        // Loads the device playlists from MediaStore and reloads when they change. The loader owns
        // the cursor it holds and closes it when that cursor is replaced or the loader is reset.
        super(context);
        this.projection = projection;
    }

    /**
     * ファイル一覧を取得する。
     */
    public Cursor queryPlaylists() {
		Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        // Playlists are ordered oldest first by date added.
        Cursor cursor = getContext().getContentResolver().query(uri, this.projection, null, null, MediaStore.Audio.Playlists.DATE_ADDED + " asc");
        // Registering the observer lets a content change trigger a new load through
        // ForceLoadContentObserver.
        if (cursor != null) {
	        // 内容の変更を監視する
	        cursor.registerContentObserver(this.observer);
        }
        return cursor;
    }

    /**
     * @see android.support.v4.content.Loader#deliverResult(java.lang.Object)
     */
    @Override
    public void deliverResult(Cursor cursor) {
    	// Delivery goes through swapCursor so the previous cursor is closed only after the new one
    	// is handed over.
    	swapCursor(cursor);
    }

    /**
     * @see android.support.v4.content.AsyncTaskLoader#loadInBackground()
     */
    @Override
    public Cursor loadInBackground() {
        return queryPlaylists();
    }

    /**
     * 内容変更時の再読み込み用オブザーバ。
     */
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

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
			super.deliverResult(newCursor);
		}

		// Let go of the reference to the old cursor and close it
		if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (cursor != null) {
			swapCursor(cursor);
		}
		// Reloads when content changed while stopped or when nothing is cached yet.
		if (takeContentChanged() || cursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
	    // A cancelled load's cursor is never delivered, so it must be closed here.
	    closeCursor(cursor);
	}

	public void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
	}
}
