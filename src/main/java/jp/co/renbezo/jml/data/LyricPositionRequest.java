/*
 * Builds the request for API code "10300" that sends a song id, a key, a lyric id and a display id
 * as JSON. Callers set values on the Builder and call build(). The constructor takes songId and
 * key from the Builder only when both are set; otherwise it takes both from the shared
 * LocationHolder instance. toJson nests the two strings under "position" and adds the lyric and
 * display ids as strings.
 */
package jp.co.renbezo.jml.data;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LyricPositionRequest extends ApiRequest {

	public static class Builder {
		private final long lyricId;
		private String songId = null;
		private String key = null;
		/**
		 * Left at 0 when setDispId is never called, so "disp_id" is then sent as "0".
		 */
		private int dispId;
		private String host = null;
		private long offset = 0;

		public Builder(long lyricId) {
			this.lyricId = lyricId;
		}

		public Builder setSongId(String songId) {
			this.songId = songId;
			return this;
		}

		public Builder setKey(String key) {
			this.key = key;
			return this;
		}

		public Builder setDispId(int dispId) {
			this.dispId = dispId;
			return this;
		}

		public Builder setHost(String host) {
			this.host = host;
			return this;
		}

		public Builder setOffset(long offset) {
			this.offset = offset;
			return this;
		}

		public LyricPositionRequest build() {
			return new LyricPositionRequest(this);
		}
	}

	private final String songId;
	private final String key;
	private final int dispId;
	private final long lyricId;

	/**
	 * Create instance.
	 * @param builder builder. If its songId or key is null, the values of LocationHolder are used.
	 * A negative lyric id is sent as an empty value.
	 */
	private LyricPositionRequest(Builder builder) {
		super("10300", builder.host, builder.offset);
		// Both values are replaced together even if only one is missing: songId "abc" with a null
		// key still yields the holder's two formatted values, not "abc".
		if (builder.songId == null || builder.key == null) {
			LocationHolder holder = LocationHolder.getInstance();
			// songId gets the formatted longitude and key gets the formatted latitude.
			this.songId = holder.formatLongitude(true);
			this.key = holder.formatLatitude(true);
		} else {
			this.songId = builder.songId;
			this.key = builder.key;
		}
		this.lyricId = builder.lyricId;
		this.dispId = builder.dispId;
	}

	public String getSongId() {
		return songId;
	}

	public String getKey() {
		return key;
	}

	public long getLyricId() {
		return lyricId;
	}

	public int getDispId() {
		return dispId;
	}

	@Override
	public JSONObject toJson() {
		Map<String, Object> o = new HashMap<String, Object>();
		// key is passed as the first argument and songId as the second.
		o.put("position", RequestJsonFactory.buildLocationRequest(key, songId));
		o.put("lyric_id", (lyricId < 0 ? "" : "" + lyricId));
		// The int is sent as a string, so dispId 7 becomes "7".
		o.put("disp_id", "" + dispId);
		return buildRequestJson(new JSONObject(o));
	}

}
