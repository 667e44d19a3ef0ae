package jp.co.renbezo.jml.util;

/**
 *  通信結果のコールバックインターフェース
 */
public interface ResultCallback {

    /**
     * ステータスコードの取得
     * @param task
     * @param statusCode
     */
    public void onStatusCode(HttpRequestTask task, int statusCode);

    /**
     * レスポンスデータの取得
     * @param task
     * @param result
     */
    public void onResultReceived(HttpRequestTask task,String result);

}
