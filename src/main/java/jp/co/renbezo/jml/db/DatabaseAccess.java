package jp.co.renbezo.jml.db;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

/**
 * データベースにアクセスするクラス
 *
 */
class DatabaseAccess {

	/** ヘルパー */
	private MusicDatabaseHelper helper;

	/**
	 * コンストラクタ
	 * @param context
	 */
	public DatabaseAccess(Context context) {
		// A null context fails here, before the helper is looked up.
		if (context == null) {
			throw new NullPointerException();
		}

		// ヘルパー取得
		helper = MusicDatabaseHelper.getInstance(context);
	}

	/**
	 * ヘルパーゲッター
	 * @return
	 */
	protected MusicDatabaseHelper getHelper() {
		return helper;
	}

	/**
	 * バージョンに応じたデータベース変更を実行
	 * @param statement
	 * @return
	 */
	protected long executeStatement(SQLiteStatement statement) {
		long result = 0;
		int versionCode = Build.VERSION.SDK_INT;
		// APIが11より小さい
		if (versionCode < Build.VERSION_CODES.HONEYCOMB) {
			statement.execute();
		} else {
			// APIが11以上
			result = executeUpdate(statement);
		}
		return result;
	}

	/**
	 * バージョンが11以上の場合に使用
	 * @param statement
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private long executeUpdate(SQLiteStatement statement) {
		return statement.executeUpdateDelete();
	}

	/**
	 * クエリー
	 * @param table
	 * @param columns
	 * @param selection
	 * @param selectionArgs
	 * @param groupBy
	 * @param having
	 * @param orderBy
	 * @param limit
	 * @return
	 */
	protected Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		Cursor cursor = null;
		// Threads sharing this helper open the database and start queries one at a time. Reading
		// the returned cursor happens outside the lock.
		synchronized (helper) {
			SQLiteDatabase db;
			try {
				// 読み込み用にデータベースを取得
				db = helper.getReadableDatabase();
			} catch (SQLiteException e) {
				// A failure to open returns null rather than throwing, so callers must check for
				// null.
				return null;
			}

			cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		}
		return cursor;
	}
}
