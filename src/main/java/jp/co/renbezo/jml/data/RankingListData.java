/*
 * Turns a ranking's JSON entry array into a list of RankingEntry objects. Entries are dropped when
 * they lack a song number or URL, lack a title, or fall outside their display window. The
 * constructor taking JSON parses the array at once, and each RankingEntry records whether it
 * targets a song number or a URL. The class implements Parcelable and Serializable, and CREATOR
 * builds instances through the Parcel constructor.
 */
package jp.co.renbezo.jml.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.renbezo.jml.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ランキングのデータクラス。
 *
 */
public final class RankingListData implements Parcelable,Serializable {
	
	/** パーセルのクリエーター。 */
	public static final Parcelable.Creator<RankingListData> CREATOR =
			new Parcelable.Creator<RankingListData>() {
		// Each call builds a new instance through the protected Parcel constructor.
		public RankingListData createFromParcel(Parcel in) {
			return new RankingListData(in);
		}
		public RankingListData[] newArray(int size) {
			return new RankingListData [size];
		}
	};
	
	/**
	 * ランキング別のエントリーデータクラス。
	 *
	 */
	public final class RankingEntry implements Serializable{

		/** ターゲットタイプ。 */
		private TargetType targetType = TargetType.TARGET_TYPE_SONG;

		/** アイテムのリンクURL。 */
		private String		itemLinkUrl		= null;

		/** kyokuNaviIdの値。 */
		private String		kyokuNaviId		= null;

		/** karaokePlusIdの値。 */
		private String		karaokePlusId	= null;

		/** 画像URL。 */
		private String		imageUrl		= null;

		/** タイトル。 */
		private String		title			= null;

		/** サブタイトル。 */
		private String		subTitle		= null;

		/** メモ。 */
		private String		memo			= null;
		
		/** ID。 */
		private String      id              = null;

		/** 楽曲番号。 */
		private String		songNo			= null;

		/** URL。 */
		private String		url				= null;

		/** 表示開始日時。 */
		private String		startDate		= null;

		/** 表示終了日時。 */
		private String		endDate			= null;

		/**
		 * コンストラクタ。
		 */
		public RankingEntry(String itemLinkUrl, String kyokuNaviId,
				String karaokePlusId,
				String imageUrl, String title, String subTitle,
				String memo, String songNo, String url,String startDate,String endDate,String id) {

			this.itemLinkUrl	= itemLinkUrl;
			this.kyokuNaviId	= kyokuNaviId;
			this.karaokePlusId	= karaokePlusId;
			this.imageUrl		= imageUrl;
			this.title			= title;
			this.subTitle		= subTitle;
			this.memo			= memo;
			this.startDate		= startDate;
			this.endDate		= endDate;
			this.id				= id;

			// A non-empty url makes the entry a URL target and leaves songNo null; otherwise it is
			// a song target and url stays null, so at most one of the two is filled.
			if(url != null && !url.isEmpty()) {
				targetType = TargetType.TARGET_TYPE_URL;
				this.url = url;
			} else {
				targetType = TargetType.TARGET_TYPE_SONG;
				this.songNo = songNo;
			}

		}

		/**
		 * ターゲットタイプを取得。
		 *
		 * @return	ターゲットタイプ
		 */
		public TargetType getTargetType() {
			return targetType;
		}

		/**
		 * リンクURLを取得。
		 *
		 * @return	リンクURL
		 */
		public String getItemLinkUrl() {
			return itemLinkUrl;
		}

		/**
		 * kyokuNaviIdの値を取得。
		 *
		 * @return	kyokuNaviIdの値
		 */
		public String getKyokuNaviId() {
			return kyokuNaviId;
		}

		/**
		 * karaokePlusIdの値を取得。
		 *
		 * @return	karaokePlusIdの値
		 */
		public String getKaraokePlusId() {
			return karaokePlusId;
		}

		/**
		 * 画像URLを取得。
		 *
		 * @return	画像URL
		 */
		public String getImageUrl() {
			return imageUrl;
		}

		/**
		 * タイトルを取得。
		 *
		 * @return	タイトル
		 */
		public String getTitle() {
			return title;
		}

		/**
		 * サブタイトルを取得。
		 *
		 * @return	サブタイトル
		 */
		public String getSubTitle() {
			return subTitle;
		}

		/**
		 * メモを取得。
		 *
		 * @return	メモ
		 */
		public String getMemo() {
			return memo;
		}

		/**
		 * 楽曲番号を取得。
		 *
		 * @return	楽曲番号
		 */
		public String getSongNo() {
			return songNo;
		}

		/**
		 * URLを取得。
		 *
		 * @return	URL
		 */
		public String getUrl() {
			return url;
		}
		
		/**
		 * IDを取得。
		 * 
		 * @return	ID
		 */
		public String getId() {
		    return id;
		}

	}

	/** タイトル。 */
	private String		title			= null;

	/** サブタイトル。 */
	private String		subtitle		= null;

	/** メモ。 */
	private String		memo			= null;

	/** 画像URL。 */
	private String		imageUrl		= null;

	/** エントリー。 */
	private List<RankingEntry> entries	= null;

	/**
	 * コンストラクタ
	 */
	protected RankingListData(Parcel src) {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public RankingListData(String title, String subtitle,
			String memo, String imageUrl, JSONArray jsonEntries) {
		this.title = title;
		this.subtitle = subtitle;
		this.memo = memo;
		this.imageUrl = imageUrl;
		// A null or empty array yields an empty list, so objects made by this constructor return a
		// non-null list from getEntries.
		this.entries = parseEntries(jsonEntries);
	}

	/**
	 * タイトルを取得。
	 *
	 * @return	タイトル
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * サブタイトルを取得。
	 *
	 * @return	サブタイトル
	 */
	public String getSubtitle() {
		return subtitle;
	}

	/**
	 * メモを取得。
	 *
	 * @return	メモ
	 */
	public String getMemo() {
		return memo;
	}

	/**
	 * 画像URLを取得。
	 *
	 * @return	画像URL
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * エントリーを取得。
	 *
	 * @return	エントリー
	 */
	public List<RankingEntry> getEntries() {
		return entries;
	}

	/**
	 * JSON配列からランキングデータを解析。
	 *
	 * @param jsonEntries	ランキングデータのランキング情報のJSON配列
	 * @return	ランキング情報
	 */
	private List<RankingEntry> parseEntries(JSONArray jsonEntries) {

		List<RankingEntry> entries = new ArrayList<RankingEntry>();

		if(jsonEntries != null && jsonEntries.length() > 0) {

			for(int i = 0; i < jsonEntries.length(); i++) {

				try {

					// A non-object element throws JSONException, which the catch below logs before
					// moving to the next index.
					JSONObject jsonEntry = jsonEntries.getJSONObject(i);

					String itemLinkUrl = null;
					String kyokuNaviId = null;
					String karaokePlusId = null;
					String imageUrl = null;
					String title = null;
					String subTitle = null;
					String memo = null;
					String songNo = null;
					String url = null;
					String startDate = null;
					String endDate = null;
					String id = null;

					// The title is required: getString throws when the key is absent, so the whole
					// entry is skipped through the catch.
					title = jsonEntry.getString("title");

					// selSongNo wins over url: when both are non-empty, the song number is kept
					// and url stays null, so the entry becomes a song target. An entry with
					// neither is logged and skipped.
					if(jsonEntry.has("selSongNo") &&
							!jsonEntry.getString("selSongNo").isEmpty()) {
						songNo = jsonEntry.getString("selSongNo");
					} else if(jsonEntry.has("url") &&
							!jsonEntry.getString("url").isEmpty()) {
						url = jsonEntry.getString("url");
					} else {
						// keyがないエントリーは取れない
						DebugLog.logError(getClass().getSimpleName(), "");
						continue;
					}

					if (jsonEntry.has("itemLinkUrl")) {
						itemLinkUrl = jsonEntry.getString("itemLinkUrl");
					}

					if (jsonEntry.has("kyokuNaviId")) {
						kyokuNaviId = jsonEntry.getString("kyokuNaviId");
					}

					if (jsonEntry.has("karaokePlusId")) {
						karaokePlusId = jsonEntry.getString("karaokePlusId");
					}

					if (jsonEntry.has("imageUrl")) {
						imageUrl = jsonEntry.getString("imageUrl");
					}

					if (jsonEntry.has("subTitle")) {
						subTitle = jsonEntry.getString("subTitle");
					}

					if (jsonEntry.has("memo")) {
						memo = jsonEntry.getString("memo");
					}

					if (jsonEntry.has("startDate")) {
						startDate = jsonEntry.getString("startDate");
					}

					if (jsonEntry.has("endDate")) {
						endDate = jsonEntry.getString("endDate");
					}

					if (jsonEntry.has("id")) {
						id = jsonEntry.getString("id");
					}

					// The current time and the formatter are created per entry, and dates are read
					// as "yyyy/MM/dd HH:mm:ss" in the device's default time zone.
					Date now = new Date(System.currentTimeMillis());
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE);

					if(startDate != null && !startDate.isEmpty()) {
						try {
							// An entry whose start is still in the future is dropped. A start
							// equal to now is kept, because the test is strictly less than. An
							// unparseable start is logged and the entry is treated as already
							// started.
							if(now.getTime() < sdf.parse(startDate).getTime()) {
								DebugLog.logDebug(getClass().getSimpleName(),
										"開始日以前のデータ: " + title);
								continue;
							}
						} catch(ParseException e) {
							DebugLog.logError(getClass().getSimpleName(), e.getMessage());
							DebugLog.logWarning(getClass().getSimpleName(), "開始日のフォーマットが正しくないので、開始済みとして扱う");
						}
					}

					if(endDate != null && !endDate.isEmpty()) {
						try {
							// An entry ends at its end time itself, since end <= now drops it;
							// e.g. an end exactly at now or one second earlier removes the entry.
							// An unparseable end is treated as no end.
							if(sdf.parse(endDate).getTime() <= now.getTime()) {
								DebugLog.logDebug(getClass().getSimpleName(),
										"終了日以降のデータ: " + title);
								continue;
							}
						} catch(ParseException e) {
							DebugLog.logError(getClass().getSimpleName(), e.getMessage());
							DebugLog.logWarning(getClass().getSimpleName(), "終了日のフォーマットが正しくないので、無制限として扱う");
						}
					}

					// Both songNo and url are passed, and the RankingEntry constructor decides the
					// target type from url alone.
					RankingEntry newEntry = new RankingEntry(itemLinkUrl,
							kyokuNaviId, karaokePlusId, imageUrl, title,
							subTitle, memo, songNo, url,startDate,endDate,id);

					entries.add(newEntry);

				} catch (JSONException e) {
					// A JSON failure drops only this entry, and parsing continues with the next
					// index.
					DebugLog.logError(getClass().getSimpleName(), e.getMessage());
				}
			}
		}
		return entries;
	}

	/**
	 * ターゲットタイプ。
	 *
	 */
	public enum TargetType {
		/** 楽曲をターゲットとするタイプ。 */
		TARGET_TYPE_SONG,
		/** URLをターゲットとするタイプ。 */
		TARGET_TYPE_URL,
	}

}
