/*
 * Holds one API call's status code, parsed body and display message in final fields. The message
 * is resolved once in the constructor. It is null for status 200; any other code, including the
 * negative codes ApiLoader uses for local failures, gets a string resource chosen by
 * HttpConnector.getErrorMessageId.
 */
package jp.co.renbezo.jml.util;

import jp.co.renbezo.jml.net.HttpConnector;

/**
 * API結果クラス
 */
public class ApiResult<HTTP_RESULT_DATA_TYPE> {
    /**
     * ステータスコード
     */
    private final int statusCode;
    /**
     * レスポンスボディ
     */
    private final HTTP_RESULT_DATA_TYPE body;
    /**
     * メッセージ
     */
    private final String message;

    /**
     * コンストラクタ
     *
     * @param statusCode ステータスコード
     * @param body レスポンスボディ
     */
    ApiResult(int statusCode, HTTP_RESULT_DATA_TYPE body) {
        this.statusCode = statusCode;
        this.body = body;
        // Only exactly 200 counts as success; any other 2xx code still gets an error message. The
        // text is looked up through JmlApplication's application context, not through a context
        // passed in.
        if (this.statusCode == 200) {
            this.message = null;
        } else {
            int messageId = HttpConnector.getErrorMessageId(this.statusCode);
            this.message = JmlApplication.getAppContext().getString(messageId);
        }
    }

    /**
     * ステータスコードを取得します。
     *
     * @return ステータスコード
     */
    public int getStatusCode() {
        return this.statusCode;
    }

    /**
     * レスポンスボディを取得します。
     *
     * @return レスポンスボディ
     */
    public HTTP_RESULT_DATA_TYPE getBody() {
        return this.body;
    }

    /**
     * メッセージを取得します。
     *
     * @return メッセージ
     */
    public String getMessage() {
        return this.message;
    }
}
