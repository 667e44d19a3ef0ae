/*
 * Snapshots every lyric-to-video link from the YouTube database when constructed and serializes
 * the pairs as a JSON array passed to buildRequestJson. The database is read only in the
 * constructor, so links added later are not in an existing request.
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

public class LyricVideoListRequest extends ApiRequest {

	private List<IdNamePair> items;

	public LyricVideoListRequest() {
		super("11300");

		items = new ArrayList<IdNamePair>();
		YouTubeDb db = new YouTubeDb(JmlApplication.getAppContext());
		String[] columns = new String[] {
				"lid",
				"video_id"
		};
		// A null cursor leaves the list empty, and toJson then sends an empty array.
		Cursor cursor = db.queryLink(columns, null, null, null, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					final int idxLID = cursor.getColumnIndex("lid");
					final int idxVideoId = cursor.getColumnIndex("video_id");
					do {
						long lid = cursor.getLong(idxLID);
						String videoId = cursor.getString(idxVideoId);
						items.add(new IdNamePair(lid, videoId));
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
		for(IdNamePair item : items) {
			JSONObject data = new JSONObject();
			try {
				data.put("lyric_id", "" + item.getId());
				// String concatenation turns a null video id into the text "null"; if a put fails,
				// the object is still appended with whatever keys it has.
				data.put("video_id", "" + item.getName());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			dataList.put(data);
		}

		return buildRequestJson(dataList);
	}
}
