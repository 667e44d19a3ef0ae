/*
 * Runs a table query on the loader's background thread and hands the resulting Cursor to the
 * client, keeping the latest one in the cursor field. A Builder collects the query parts and
 * loadInBackground calls queryCursor. deliverResult, onCanceled and onReset pass cursors to
 * replaceCursor or closeCursor, so a cursor that is replaced, discarded or reset gets closed. Each
 * queried cursor carries the content observer, so a change notified on it forces a reload while
 * started, or is flagged for the next onStartLoading.
 */
package jp.co.renbezo.jml.db;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

/**
 * テーブルをクエリしてカーソルを読み込むローダー
 *
 */
public class CursorLoader extends AsyncTaskLoader<Cursor> {

	/** コンテントオブザーバー */
	private final Loader<Cursor>.ForceLoadContentObserver contentObserver;

	/** カーソル */
	private Cursor cursor;

	/** 対象テーブル名 */
	private String table;

	/** projection */
	private String[] projection;

	/** selection */
	private String selection;

	/** selectionArgs */
	private String[] selectionArgs;

	/** groupBy */
	private String groupBy;

	/** having */
	private String having;

	/** sortOrder */
	private String sortOrder;

	/** limit */
	private String limit;

	@Override
	public void deliverResult(Cursor result) {
		// Does not call super directly; replaceCursor decides whether the result is delivered and
		// kept, or closed.
		replaceCursor(result);
	}

	@Override
	public Cursor loadInBackground() {
		// Cursorをクエリして取得
		return queryCursor();
	}

	@Override
	public void onCanceled(Cursor result) {
		// A result from a canceled load is never delivered, so it is closed here instead.
		closeCursor(result);
	}

	/**
	 * パラメータ指定のコンストラクタ
	 *
	 * @param builder Builderオブジェクト
	 */
	public CursorLoader(Builder builder) {
		super(builder.context);
		contentObserver = new ForceLoadContentObserver();

		// メンバ変数の指定
		this.table = builder.table;
		this.projection = builder.projection;
		this.selection = builder.selection;
		this.selectionArgs = builder.selectionArgs;
		this.groupBy = builder.groupBy;
		this.sortOrder = builder.sortOrder;
		this.having = builder.having;
		this.limit = builder.limit;
	}

	/**
	 * テーブルのカーソルを取得
	 *
	 * @return	カーソル
	 */
	public Cursor queryCursor() {
		DatabaseAccess dbAccess = new DatabaseAccess(getContext());
		// DatabaseAccess returns null when no readable database can be opened, so this method may
		// return null, and then no observer is registered.
		Cursor cursor = dbAccess.query(table, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);
		if (cursor != null) {
			cursor.registerContentObserver(contentObserver);
		}
		return cursor;
	}

	/**
	 * 比較してから変更かけ、通知する
	 *
	 * @param newCursor
	 */
	public void replaceCursor(final Cursor newCursor) {
		// 解放済みなら閉じる
		if (isReset()) {
			if (newCursor != null) {
				newCursor.close();
			}
			// リセットされていないなら新しいカーソルと入れ替える
		} else {
			Cursor oldCursor = cursor;
			cursor = newCursor;

			// 始まってるなら新しい方をデリバーする
			if (isStarted()) {
				// Delivery comes before the old cursor is closed, so the client has the new cursor
				// before the old one goes away.
				super.deliverResult(newCursor);
			}

			// 古い方を閉じる
			if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
				// The identity check matters when onStartLoading redelivers the cached cursor: old
				// and new are then the same object, and closing it would close the data just
				// delivered.
				oldCursor.close();
			}
		}
	}

	@Override
	protected void onStartLoading() {
		// Passing the cached cursor as the new one redelivers it without closing anything, because
		// old and new are identical.
		if (cursor != null) {
			// カーソルデータ入れ替え
			replaceCursor(cursor);
		}
		// コンテントが変わってるか、カーソルが無かったら新たに作る
		if (takeContentChanged() || cursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// ロードキャンセル
		cancelLoad();
	}

	/**
	 * クローズ
	 *
	 * @param cursor
	 */
	public void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();

		// ロードを停止
		onStopLoading();

		// Loading is stopped first, then the cached cursor is closed; nulling it makes the next
		// onStartLoading run a fresh query.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
	}


	/**
	 * Collects the query parts that the loader's constructor copies; any part left unset stays
	 * null and is passed to the query as null.
	 */
	public static class Builder {

		private final Context context;
		private String table;
		private String[] projection;
		private String selection;
		private String[] selectionArgs;
		private String groupBy;
		private String having;
		private String sortOrder;
		private String limit;

		/**
		 * コンストラクタ
		 * @param context
		 */
		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * テーブルをセット
		 * @param table
		 * @return
		 */
		public Builder setTable(String table) {
			this.table = table;
			return this;
		}

		/**
		 * projectionをセット
		 * @param projection
		 * @return
		 */
		public Builder setProjection(String[] projection) {
			this.projection = projection;
			return this;
		}

		/**
		 * selectionをセット
		 * @param selection
		 * @return
		 */
		public Builder setSelection(String selection) {
			this.selection = selection;
			return this;
		}

		/**
		 * selectionArgsをセット
		 * @param selectionArgs
		 * @return
		 */
		public Builder setSelectionArgs(String[] selectionArgs) {
			this.selectionArgs = selectionArgs;
			return this;
		}

		/**
		 * groupByをセット
		 * @param groupBy
		 * @return
		 */
		public Builder setGroupBy(String groupBy) {
			this.groupBy = groupBy;
			return this;
		}

		/**
		 * sortOrderをセット
		 * @param sortOrder
		 * @return
		 */
		public Builder setSortOrder(String sortOrder) {
			this.sortOrder = sortOrder;
			return this;
		}

		/**
		 * CursorLoaderを生成する
		 *
		 * @return　生成されたCursorLoaderのインスタンス
		 */
		public CursorLoader build() {
			return new CursorLoader(this);
		}
	}
}
