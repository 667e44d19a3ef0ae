/*
 * Builds the JSON body of an action-log request. ActionLogBuilder collects an action id and
 * optional song, lyric and display details, and build() copies them into an immutable
 * ActionLogRequest. toJson() then turns the fields into a string map wrapped by the base class's
 * buildRequestJson. Note and play time are not kept here; they go to the base constructor along
 * with a fixed request code.
 */
package jp.co.renbezo.jml.data;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

public class ActionLogRequest extends ApiRequest {

	private final int actionId;
	private final String title;
	private final String artist;
	private final String album;
	private final long lyricId;
	private final int dispId;

	private ActionLogRequest(ActionLogBuilder builder) {
		// The builder's note and play time go only to the base constructor, and this class keeps
		// no copy of them.
		super("10500", builder.note, builder.playTime);

		this.actionId = builder.actionId;
		this.title = builder.title;
		this.artist = builder.artist;
		this.album = builder.album;
		this.lyricId = builder.lyricId;
		this.dispId = builder.dispId;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public long getLyricId() {
		return lyricId;
	}

	public int getDispId() {
		return dispId;
	}

	@Override
	public JSONObject toJson() {

		HashMap<String, String> data = new HashMap<String, String>();
		data.put("action_id", "" + actionId);
		data.put("title", title);
		data.put("artist", artist);
		// A negative lyric id, including the builder's default of -1, is sent as an empty string
		// instead of a number; e.g. -1 gives "" and 42 gives "42".
		data.put("lyric_id", lyricId < 0 ? "" : "" + lyricId);
		data.put("album", album);
		data.put("disp_id", "" + dispId);

		return buildRequestJson(new JSONObject(data));
	}

	public static class ActionLogBuilder {

		private final int actionId;
		private String title = "";
		private String artist = "";
		private String album = "";
		/**
		 * -1 means no lyric, so toJson sends an empty lyric_id unless setLyricId is called with a
		 * value of 0 or more.
		 */
		private long lyricId = -1;
		private int dispId;
		private String note = null;
		private long playTime = 0;

		public ActionLogBuilder(int actionId) {
			this.actionId = actionId;
		}

		/**
		 * Looks the file up and, on a match, overwrites title, artist and album; a null filename
		 * or no match leaves them as they were. Unlike the setters, values copied here are not
		 * turned from null into "", and a setter called afterwards replaces them.
		 */
		public ActionLogBuilder resolveSong(Context context, String filename) {
			if (filename != null) {
				MusicQueries.MusicItem info = MusicQueries.findMusicItem(context, filename);
				if (info != null) {
					title = info.getTitleOrg();
					artist = info.getArtistOrg();
					album = info.getAlbum();
				}
			}
			return this;
		}

		public ActionLogBuilder setTitle(String title) {
			this.title = title == null ? "" : title;
			return this;
		}

		public ActionLogBuilder setArtist(String artist) {
			this.artist = artist == null ? "" : artist;
			return this;
		}

		public ActionLogBuilder setAlbum(String album) {
			this.album = album == null ? "" : album;
			return this;
		}

		public ActionLogBuilder setLyricId(long lyricId) {
			this.lyricId = lyricId;
			return this;
		}

		public ActionLogBuilder setDispId(int dispId) {
			this.dispId = dispId;
			return this;
		}

		public ActionLogBuilder setNote(String note) {
			this.note = note;
			return this;
		}

		public ActionLogBuilder setPlayTime(long playTime) {
			this.playTime = playTime;
			return this;
		}

		public ActionLogRequest build() {
			return new ActionLogRequest(this);
		}
	}
}
