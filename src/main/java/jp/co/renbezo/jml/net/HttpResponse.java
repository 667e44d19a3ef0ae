/*
 * Immutable result of HttpClient.execute, created through the nested Builder. The status code is
 * fixed when the builder is made, while location and body stay null unless set. HttpClient sets
 * the body only for 200 and the location only for 302, so callers must check the code before
 * reading either.
 */
package jp.co.renbezo.jml.net;

/**
 * HTTPレスポンスデータクラス
 *
 * statusCode, locationUrl, bodyを持つ
 *
 */
public class HttpResponse {

	/**
	 * ステータスコード
	 */
	private final int statusCode;

	/**
	 * リダイレクトURL
	 */
	private final String location;

	/**
	 * ボディ
	 */
	private final String body;

	/**
	 * コンストラクタ
	 *
	 * @param builder Builder
	 */
	private HttpResponse(Builder builder) {
		this.statusCode = builder.statusCode;
		this.location = builder.location;
		this.body = builder.body;
		return;
	}

	/**
	 * getter
	 * 
	 * @return ステータスコード
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * getter
	 * 
	 * @return リダイレクトURL
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * getter
	 * 
	 * @return ボディ
	 */
	public String getBody() {
		return body;
	}

	/**
	 * HTTPレスポンスデータビルダークラス
	 *
	 */
	public static class Builder {

		/**
		 * ステータスコード
		 */
		private final int statusCode;

		/**
		 * リダイレクトURL
		 */
		private String location = null;

		/**
		 * ボディ
		 */
		private String body = null;

		public Builder(int statusCode) {
			this.statusCode = statusCode;
			return;
		}

		public Builder setLocation(String location) {
			this.location = location;
			return this;
		}

		public Builder setBody(String body) {
			this.body = body;
			return this;
		}

		/**
		 * Each call makes a new response from the builder's current values.
		 */
		public HttpResponse build() {
			return new HttpResponse(this);
		}
	}
}
