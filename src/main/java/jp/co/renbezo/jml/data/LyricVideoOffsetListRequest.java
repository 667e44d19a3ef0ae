/*
 * Reads every row of the YouTube database's offset table once at construction, keeping lyric id,
 * video id and offset. toJson sends them as an array of objects whose values are all strings.
 */
package jp.co.renbezo.jml.data;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.db.YouTubeDb;
import jp.co.renbezo.jml.util.JmlApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LyricVideoOffsetListRequest extends ApiRequest {

	private List<LyricVideoOffset> items;

	public LyricVideoOffsetListRequest() {
		super("11400");

		items = new ArrayList<LyricVideoOffset>();
		YouTubeDb db = new YouTubeDb(JmlApplication.getAppContext());
		String[] columns = new String[] { "lid", "video_id", "offset" };
		// A null cursor or an empty table leaves items empty; the cursor is closed in finally even
		// if reading a row throws.
		Cursor cursor = db.queryOffset(columns, null, null, null, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					final int idxLID = cursor.getColumnIndex("lid");
					final int idxVideoId = cursor.getColumnIndex("video_id");
					final int idxOffset = cursor.getColumnIndex("offset");
					do {
						long lid = cursor.getLong(idxLID);
						String videoId = cursor.getString(idxVideoId);
						int offset = cursor.getInt(idxOffset);
						items.add(new LyricVideoOffset(lid, videoId, offset));
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}
	}

	@Override
	public JSONObject toJson() {
		JSONArray dataList = new JSONArray();
		for(LyricVideoOffset item : items) {
			JSONObject data = new JSONObject();
			try {
				data.put("lyric_id", "" + item.getLyricId());
				data.put("video_id", "" + item.getVideoId());
				// Numbers are sent as text, e.g. an offset of 1500 becomes "1500"; a failed put is
				// logged and the partial object is still added.
				data.put("offset", "" + item.getOffset());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			dataList.put(data);
		}

		return buildRequestJson(dataList);
	}
}
