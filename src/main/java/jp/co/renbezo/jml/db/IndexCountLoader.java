/*
 * Counts table rows by a two-character prefix of one column, merges the counts into index buckets
 * on a background thread, and delivers them as an ordered map. queryIndexCounts wraps a prefix
 * subquery in an outer grouped query. It then maps each prefix through
 * KanaNormalizer.parseIndexKey to a bucket key. Delivery, cancellation and reset go through
 * replaceCounts, clearCounts and onReset, and the cursor's content observer forces a reload when
 * the data changes.
 */
package jp.co.renbezo.jml.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * インデックスに集約して数を調べるクラス
 *
 */
public class IndexCountLoader extends AsyncTaskLoader<Map<String, Integer>> {

	/** コンテントオブザーバ */
	private final Loader<Map<String, Integer>>.ForceLoadContentObserver contentObserver;

	/** マップオブジェクト */
	private Map<String, Integer> indexCounts;

	/** 対象テーブル名 */
	private String table;

	/** カラム名 */
	private String column;

	/** 抽出条件 */
	private String where;

	/** groupBy */
	private String groupBy;

	@Override
	public void deliverResult(Map<String, Integer> result) {
		// データ入れ替え
		replaceCounts(result);
	}

	@Override
	public Map<String, Integer> loadInBackground() {
		// インデックス数をクエリして取得
		return queryIndexCounts();
	}

	@Override
	public void onCanceled(Map<String, Integer> result) {
		// データクリア
		clearCounts(result);
	}

	/**
	 * パラメータ指定のコンストラクタ
	 *
	 * @param context
	 * @param table
	 * @param column
	 * @param where
	 * @param groupBy
	 */
	public IndexCountLoader(Context context, String table, String column, String where, String groupBy) {
		super(context);
		contentObserver = new ForceLoadContentObserver();
		// メンバ変数の指定
		this.table = table;
		this.column = column;
		this.where = where;
		this.groupBy = groupBy;
	}

	/**
	 * テーブルをクエリしてマップを取得
	 *
	 * @return	マップ
	 */
	public Map<String, Integer> queryIndexCounts() {
		// カラムの先頭2文字ごとに件数を数えるクエリを発行
		DatabaseAccess dbAccess = new DatabaseAccess(getContext());
		// 必要なカラムのみを取り出したサブクエリを作成
		// substr(カラム, 1, 2)で先頭から2文字を取り出し、asにてエイリアスをつける
		String subQuery = SQLiteQueryBuilder.buildQueryString(false, table,
				new String[]{
						"_id",
						"substr(" + column + ", 1, 2) as index_name"},
				where, groupBy, null, null, null);
		// おりてきたクエリをかっこで囲み、エイリアス名を付ける
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		sb.append(subQuery);
		// The subquery becomes a derived table named target_index, passed to DatabaseAccess.query
		// in place of a table name, so the outer query groups and sorts by its index_name column.
		sb.append(") as target_index");
		// 一時テーブルからインデックス別の件数をカウントし取得
		Cursor cursor = dbAccess.query(
				sb.toString(),
				new String[] { "index_name", "count(index_name)"},
				null,
				null,
				"index_name",
				null,
				"index_name",
				null
				);
		if (cursor != null) {
			// カーソルの件数を取得する（１回目の取得はカーソルが作られるタイミング）
			cursor.getCount();
			cursor.registerContentObserver(contentObserver);
		}

		// 取得したものを、特定インデックス別で集計しマップに格納
		Map<String, Integer> countMap = new LinkedHashMap<String, Integer>();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// The column names must match the outer projection strings exactly, including the
				// count(index_name) expression.
				int indexCol = cursor.getColumnIndex("index_name");
				int countCol = cursor.getColumnIndex("count(index_name)");
				do {
					String index = cursor.getString(indexCol);
					int count = cursor.getInt(countCol);

					String indexKey;
					// parseIndexKey reads the first character as a type digit and the second as
					// text; an empty prefix gives null and so lands in the '#' bucket.
					KanaNormalizer.IndexKey indexOb = KanaNormalizer.parseIndexKey(index);
					if (indexOb == null) {
						indexKey = "#";
					} else {
						switch (indexOb.getType()) {
						// Kana prefixes are keyed by hiragana, e.g. a prefix '0カ' gives type 0,
						// text 'カ' and key 'か'.
						case KanaNormalizer.JP_TYPE_KANA:
							indexKey = KanaNormalizer.toHiragana(indexOb.getText());
							break;
						case KanaNormalizer.EN_TYPE_UPPER:
							indexKey = indexOb.getText();
							break;
						// Every numeric prefix shares the key '9', so rows '60' with 3 and '65'
						// with 2 become one entry, '9' = 5.
						case KanaNormalizer.NUMERIC_TYPE:
							indexKey = "9";
							break;
						// Any other type, such as OTHER_TYPE or a first digit like 5, falls into
						// '#'.
						default:
							indexKey = "#";
							break;
						}
					}

					// 今までに出現していれば加算、新しいキーならput
					Integer current = countMap.get(indexKey);
					// The LinkedHashMap keeps first-seen order, which follows the outer sort on
					// index_name; a merge adds a later count to the earlier key without moving it.
					if (current == null) {
						countMap.put(indexKey, count);
					} else {
						countMap.put(indexKey, current + count);
					}
				} while(cursor.moveToNext());
			}
			// The cursor is closed once its rows are copied; only the map leaves this method.
			cursor.close();
		}

		return countMap;
	}

	/**
	 * 比較してから変更をかけ、通知する
	 *
	 * @param newCounts
	 */
	public void replaceCounts(final Map<String, Integer> newCounts) {
		// 解放済みならクリア
		if (isReset()) {
			// After a reset the cached map is cleared, not the incoming one.
			if (indexCounts != null) {
				indexCounts.clear();
			}
		} else {
			Map<String, Integer> oldCounts = indexCounts;
			indexCounts = newCounts;

			// 始まっていればデリバー
			if (isStarted()) {
				super.deliverResult(newCounts);
			}

			// 古い方をクリア
			if (oldCounts != null && oldCounts != newCounts) {
				// The old map is cleared only when the new one has entries; an empty new result
				// leaves the old map's contents as they were.
				if (newCounts.size() == 0) {
					// クリアしない
				} else {
					oldCounts.clear();
				}
			}
		}
	}

	@Override
	protected void onStartLoading() {
		// データが存在すれば差し変える
		if (indexCounts != null) {
			// Redelivers the cached map; since old and new are the same object, it is not cleared.
			replaceCounts(indexCounts);
		}

		// コンテントが変わっているか、データが無ければ新たに作る
		if (takeContentChanged() || indexCounts == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// ロードをキャンセル
		cancelLoad();
	}

	/**
	 * マップのクリア
	 *
	 * @param counts マップ
	 */
	public void clearCounts(final Map<String, Integer> counts) {
		// クリア
		if (counts != null) {
			counts.clear();
		}
	}

	@Override
	protected void onReset() {
		// Unlike replaceCounts, reset drops the cached map without clearing it, and the null cache
		// makes the next start query again.
		super.onReset();

		// ロードを停止
		onStopLoading();

		// データを無効化
		indexCounts = null;
	}
}
