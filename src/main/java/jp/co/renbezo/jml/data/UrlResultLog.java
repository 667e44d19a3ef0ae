/*
 * Holds the data for the log written when a URL is reached. A UrlResultLogBuilder takes the screen
 * type, and the URL, result, referrer and timestamp are chained. build() passes the referrer, the
 * timestamp and the fixed code "00300" to ApiRequest. toJson sends type and result as decimal
 * strings and url as given, wrapped by buildRequestJson.
 */
package jp.co.renbezo.jml.data;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * URL到達時の結果口グに関する必要データを持つクラス。
 * ビルダーパターンを使用します。
 * 
 * 
 */
public class UrlResultLog extends ApiRequest {

	/** 画面種別 */
	private final int type;
	/** 到達先URL */
	private final String url;
	/** 結果 */
	private final int result;

	/**
	 * プライベートコンストラクタ
	 * 
	 * @param builder
	 */
	private UrlResultLog(UrlResultLogBuilder builder) {
		// Builder values that were never set arrive as defaults: referrer null, timestamp 0,
		// result 0 and url null.
		super("00300", builder.referrer, builder.timestamp);
		type = builder.type;
		url = builder.url;
		result = builder.result;
	}

	/**
	 * @return type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return result
	 */
	public int getResult() {
		return result;
	}

	/**
	 * ログ送信要JSONを生成します。
	 * 
	 * @return ログ送信要JSON
	 */
	@Override
	public JSONObject toJson() {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("type", type + "");
		// The URL goes in as given and is null when setUrl was never called; for example, type 1
		// and result 0 give "1" and "0".
		body.put("url", url);
		body.put("result", result + "");
		return this.buildRequestJson(new JSONObject(body));
	}

	/**
	 * UrlResultLog用のビルダー
	 */
	public static class UrlResultLogBuilder {

		/** 画面種別 */
		private final int type;
		/** 到達先URL */
		private String url;
		/** 結果 */
		private int result;
		/** 各ログに関する定型ログ */
		private String referrer = null;
		/** 各ログに関するタイムスタンプ */
		private long timestamp = 0L;

		/**
		 * コンストラクタ
		 * 
		 * @param type
		 *            画面種別
		 */
		public UrlResultLogBuilder(int type) {
			// Only the screen type is required. Each setter returns this builder, so calls can be
			// chained.
			this.type = type;
		}

		/**
		 * @param url
		 *            到達先URL
		 * @return 自身ビルダー
		 */
		public UrlResultLogBuilder setUrl(String url) {
			this.url = url;
			return this;
		}

		/**
		 * @param result
		 *            結果
		 * @return 自身ビルダー
		 */
		public UrlResultLogBuilder setResult(int result) {
			this.result = result;
			return this;
		}

		/**
		 * 定型ログを設定します。
		 * 
		 * @param referrer
		 *            定型ログ
		 * @return 自身のビルダー
		 */
		public UrlResultLogBuilder setReferrer(String referrer) {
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
		public UrlResultLogBuilder setTimestamp(long timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		/**
		 * UrlResultLogを生成します。
		 * 
		 * @return UrlResultLog
		 */
		public UrlResultLog build() {
			return new UrlResultLog(this);
		}
	}
}
