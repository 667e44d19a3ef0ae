/*
 * Builds the request for the app launch log. Callers fill an AppLinkLogBuilder, and build() passes
 * it to the private constructor. That constructor hands the fixed code "00400", the referrer and
 * the timestamp to ApiRequest, then copies appId and url. toJson puts app_id and url into a body
 * object and wraps it with the inherited buildRequestJson. Instances do not change once built.
 */
package jp.co.renbezo.jml.data;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * アプリ起動口グに関する必要データを持つクラス。 ビルダーパターンを使用します。
 * 
 * 
 */
public class AppLinkLog extends ApiRequest {

	/** 起動先アプリID */
	private final String appId;
	/** スキーム、パラメータ文字列 */
	private final String url;

	/**
	 * プライベートコンストラクタ
	 * 
	 * @param builder
	 */
	private AppLinkLog(AppLinkLogBuilder builder) {
		// A referrer or timestamp that was never set on the builder arrives here as null and 0.
		super("00400", builder.referrer, builder.timestamp);
		appId = builder.appId;
		url = builder.url;
	}

	/**
	 * @return appId 起動先アプリID
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * @return url スキーム、パラメータ文字列
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * ログ送信要JSONを生成します。
	 * 
	 * @return ログ送信要JSON
	 */
	@Override
	public JSONObject toJson() {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("app_id", appId);
		body.put("url", url);
		return this.buildRequestJson(new JSONObject(body));
	}

	/**
	 * AppLinkLog用のビルダー
	 */
	public static class AppLinkLogBuilder {

		/** 起動先アプリID */
		private final String appId;
		/** スキーム、パラメータ文字列 */
		private String url;
		/** 各ログに関する定型ログ */
		private String referrer = null;
		/** 各ログに関するタイムスタンプ */
		private long timestamp = 0L;

		/**
		 * コンストラクタ
		 * 
		 * @param appId
		 *            起動先アプリID
		 */
		public AppLinkLogBuilder(String appId) {
			// A null app ID is stored as an empty string, so app_id in toJson is never null. url
			// has no such default and stays null unless setUrl is called.
			this.appId = (appId == null) ? "" : appId;
		}

		/**
		 * @param url
		 *            スキーム、パラメータ文字列
		 * @return 自身ビルダー
		 */
		public AppLinkLogBuilder setUrl(String url) {
			this.url = url;
			return this;
		}

		/**
		 * 定型ログを設定します。
		 * 
		 * @param referrer
		 *            定型ログ
		 * @return 自身のビルダー
		 */
		public AppLinkLogBuilder setReferrer(String referrer) {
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
		public AppLinkLogBuilder setTimestamp(long timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		/**
		 * AppLinkLogを生成します。
		 * 
		 * @return AppLinkLog
		 */
		public AppLinkLog build() {
			return new AppLinkLog(this);
		}
	}
}
