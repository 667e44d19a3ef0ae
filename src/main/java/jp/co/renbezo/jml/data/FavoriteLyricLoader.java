/*
 * Creates a cursor loader over the lyriccontent table that returns only rows whose lyric_favorite
 * is 1, sorted by lyric_favorite_order; a null column array leaves the projection at the builder's
 * default.
 */
package jp.co.renbezo.jml.data;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

import jp.co.renbezo.jml.db.CursorLoader;

public class FavoriteLyricLoader {

	public static Loader<Cursor> create(Context context, String[] columns) {

		CursorLoader.Builder builder = new CursorLoader.Builder(context);
		builder.setTable("lyriccontent");
		if (columns != null){
		    builder.setProjection(columns);
		}
		builder.setSelection("lyric_favorite = ?");
		builder.setSelectionArgs(new String[] { String.valueOf(1) });
		builder.setSortOrder("lyric_favorite_order");
		return builder.build();
	}
}
