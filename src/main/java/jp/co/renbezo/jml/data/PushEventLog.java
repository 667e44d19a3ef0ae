/*
 * Holds the data for the push event log. A PushEventLogBuilder takes the push type, and the event
 * ID, referrer and timestamp are chained. build() passes the referrer, the timestamp and the fixed
 * code "10700" to ApiRequest. toJson writes a body with push_id and event_id and wraps it with the
 * inherited buildRequestJson.
 */
package jp.co.renbezo.jml.data;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * プッシュイベント口グに関する必要データを持つクラス。 ビルダーパターンを使用します。
 * 
 * 
 */
public class PushEventLog extends ApiRequest {

	/** プッシュイベント種別 */
	private final int pushType;
	/** イベントID */
	private final int eventId;

	/**
	 * プライベートコンストラクタ
	 * 
	 * @param builder
	 */
	private PushEventLog(PushEventLogBuilder builder) {
		super("10700", builder.referrer, builder.timestamp);
		pushType = builder.pushType;
		eventId = builder.eventId;
	}

	/**
	 * @return pushType プッシュイベント種別
	 */
	public int getPushType() {
		return pushType;
	}

	/**
	 * @return eventId イベントID
	 */
	public int getEventId() {
		return eventId;
	}

	/**
	 * ログ送信要JSONを生成します。
	 * 
	 * @return ログ送信要JSON
	 */
	@Override
	public JSONObject toJson() {
		Map<String, Object> body = new HashMap<String, Object>();
		// push_id is always sent as an empty string. event_id is the event ID in decimal, and 0 if
		// setEventId was never called.
		body.put("push_id", "");
		body.put("event_id", eventId + "");
		return this.buildRequestJson(new JSONObject(body));
	}

	/**
	 * PushEventLog用のビルダー
	 */
	public static class PushEventLogBuilder {

		/** プッシュイベント種別 */
		private final int pushType;
		/** イベントID */
		private int eventId;
		/** 各ログに関する定型ログ */
		private String referrer = null;
		/** 各ログに関するタイムスタンプ */
		private long timestamp = 0L;

		/**
		 * コンストラクタ
		 * 
		 * @param pushType
		 *            プッシュイベント種別
		 */
		public PushEventLogBuilder(int pushType) {
			// The push type is fixed at construction; only the event ID, referrer and timestamp
			// can change afterwards.
			this.pushType = pushType;
		}

		/**
		 * イベントIDを設定します。
		 * 
		 * @param eventId
		 *            イベントID
		 * @return 自身ビルダー
		 */
		public PushEventLogBuilder setEventId(int eventId) {
			this.eventId = eventId;
			return this;
		}

		/**
		 * 定型ログを設定します。
		 * 
		 * @param referrer
		 *            定型ログ
		 * @return 自身のビルダー
		 */
		public PushEventLogBuilder setReferrer(String referrer) {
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
		public PushEventLogBuilder setTimestamp(long timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		/**
		 * PushEventLogを生成します。
		 * 
		 * @return PushEventLog
		 */
		public PushEventLog build() {
			return new PushEventLog(this);
		}
	}
}
