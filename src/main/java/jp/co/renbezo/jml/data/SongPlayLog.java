/*
 * Holds the data for the song playback log, including an optional position. The builder requires a
 * title and artist and takes optional coordinates, lyric ID, play type, screen ID, referrer and
 * timestamp. build() hands it to the private constructor, which passes the fixed code "10200" to
 * ApiRequest and fills in missing coordinates from LocationHolder. toJson puts the position object
 * from RequestJsonFactory and the other values into a body wrapped by buildRequestJson.
 */
package jp.co.renbezo.jml.data;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 楽曲再生口グに関する必要データを持つクラス。 ビルダーパターンを使用します。
 * 
 * 
 */
public class SongPlayLog extends ApiRequest {
	/** 経度 */
	private final String longitude;
	/** 緯度 */
	private final String latitude;
	/** タイトル */
	private final String title;
	/** アーティスト */
	private final String artist;
	/** 歌詞ID */
	private final long lyricId;
	/** 再生有無 */
	private final int playType;
	/** 遷移元画面ID */
	private final int dispId;

	/**
	 * プライベートコンストラクタ
	 * 
	 * @param builder
	 */
	private SongPlayLog(SongPlayLogBuilder builder) {
		super("10200", builder.referrer, builder.timestamp);
		// If either coordinate is missing, both are replaced, so setting only the longitude still
		// yields LocationHolder's randomized pair. That pair is empty strings unless
		// LocationHolder holds a location and status 0.
		if(builder.longitude == null || builder.latitude == null){
			LocationHolder locationHolder = LocationHolder.getInstance();
			longitude = locationHolder.formatLongitude(true);
			latitude = locationHolder.formatLatitude(true);
		}else{		
			longitude = builder.longitude;
			latitude = builder.latitude;
		}
		title = builder.title;
		artist = builder.artist;
		lyricId = builder.lyricId;
		playType = builder.playType;
		dispId = builder.dispId;

	}

	/**
	 * @return 経度
	 */
	public String getLongitude() {
		return longitude;
	}

	/**
	 * @return 緯度
	 */
	public String getLatitude() {
		return latitude;
	}

	/**
	 * @return タイトル
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return アーティスト
	 */
	public String getArtist() {
		return artist;
	}

	/**
	 * @return lyricId 歌詞ID
	 */
	public long getLyricId() {
		return lyricId;
	}

	/**
	 * @return playType 再生有無
	 */
	public int getPlayType() {
		return playType;
	}

	/**
	 * @return dispId 遷移元画面ID
	 */
	public int getDispId() {
		return dispId;
	}

	/**
	 * ログ送信要JSONを生成します。
	 * 
	 * @return ログ送信要JSON
	 */
	@Override
	public JSONObject toJson() {
		Map<String, Object> body = new HashMap<String, Object>();
		// RequestJsonFactory receives the latitude first, then the longitude.
		body.put("position", RequestJsonFactory.buildLocationRequest(latitude, longitude));
		body.put("title", title);
		body.put("artist", artist);
		// 歌詞ID未設定（負の値）の場合は空文字
		body.put("lyric_id", lyricId < 0 ? "" : lyricId + "");
		// playType and dispId are sent as decimal strings and are 0 when their setters were never
		// called.
		body.put("play_type", playType + "");
		body.put("disp_id", dispId + "");
		return this.buildRequestJson(new JSONObject(body));
	}

	/**
	 * SongPlayLog用のビルダー
	 * 
	 * 
	 */
	public static class SongPlayLogBuilder {

		/** 経度 */
		private String longitude = null;
		/** 緯度 */
		private String latitude = null;
		/** タイトル */
		private final String title;
		/** アーティスト */
		private final String artist;
		/** 歌詞ID */
		private long lyricId = -1;
		/** 再生有無 */
		private int playType;
		/** 遷移元画面ID */
		private int dispId;
		/** 各ログに関する定型ログ */
		private String referrer = null;
		/** 各ログに関するタイムスタンプ */
		private long timestamp = 0L;

		/**
		 * コンストラクタ
		 * 
		 * @param title
		 *            タイトル
		 * @param artist
		 *            アーティスト
		 */
		public SongPlayLogBuilder(String title, String artist) {
			// A null title or artist becomes an empty string, so neither JSON value is ever null.
			this.title = (title == null) ? "" : title;
			this.artist = (artist == null) ? "" : artist;
		}

		/**
		 * @param longitude 経度
		 */
		public SongPlayLogBuilder setLongitude(String longitude) {
			// Coordinates are strings used as given. A set coordinate is kept only when both
			// setLongitude and setLatitude received non-null values.
			this.longitude = longitude;
			return this;
		}

		/**
		 * @param latitude 緯度
		 */
		public SongPlayLogBuilder setLatitude(String latitude) {
			this.latitude = latitude;
			return this;
		}

		/**
		 * @param lyricId lyricId 歌詞ID
		 * @return 自身ビルダー
		 */
		public SongPlayLogBuilder setLyricId(long lyricId) {
			this.lyricId = lyricId;
			return this;
		}

		/**
		 * @param playType 再生有無
		 * @return 自身ビルダー
		 */
		public SongPlayLogBuilder setPlayType(int playType) {
			this.playType = playType;
			return this;
		}

		/**
		 * @param dispId 遷移元画面ID
		 * @return 自身ビルダー
		 */
		public SongPlayLogBuilder setDispId(int dispId) {
			this.dispId = dispId;
			return this;
		}

		/**
		 * 定型ログを設定します。
		 * 
		 * @param referrer
		 *            定型ログ
		 * @return 自身のビルダー
		 */
		public SongPlayLogBuilder setReferrer(String referrer) {
			this.referrer = referrer;
			return this;
		}

		/**
		 * 各ログに関するタイムスタンプを設定します。
		 * 
		 * @param timestamp
		 *            タイムスタンプ
		 * @return 自身のビルダー
		 */
		public SongPlayLogBuilder setTimestamp(long timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		/**
		 * SongPlayLogを生成します。
		 * 
		 * @return SongPlayLog
		 */
		public SongPlayLog build() {
			return new SongPlayLog(this);
		}
	}
}
