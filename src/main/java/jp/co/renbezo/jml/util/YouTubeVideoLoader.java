/*
 * Loads details for a list of YouTube video ids from the YouTube Data API videos endpoint and
 * delivers them as YouTubeVideosItem objects through the Loader framework. loadInBackground runs
 * fetchVideos, which builds the request URL with buildRequestUrl, reads the body with
 * fetchResponse and converts it with parseVideos. Every result passes through setResult, which
 * caches it in videos and hands it to the framework. onStartLoading replays that cache and starts
 * a new load when the cache is missing or the content has changed; onReset clears it.
 */
package jp.co.renbezo.jml.util;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.renbezo.jml.data.YouTubeVideosItem;
import jp.co.renbezo.jml.endpoint.ApiUrls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * YouTube Data APIから動画情報を取得するLoaderです。
 */
public class YouTubeVideoLoader extends AsyncTaskLoader<List<YouTubeVideosItem>> {
    // データリスト
    private List<YouTubeVideosItem> videos;

    // YouTubeビデオIDリスト
    private List<String> videoIds;

    // パラメーター
    private static final String YOUTUBE_API_URL = "/youtube/v3/videos?";
    /**
     * buildRequestUrl joins these fragments. %2c is a URL-encoded comma, so both the part list and
     * the ids are comma-separated lists within the query.
     */
    private static final String API_KEY = "key=";
    private static final String VIDEO_FIELDS = "part=id%2csnippet%2ccontentDetails%2cstatistics";
    private static final String VIDEO_IDS = "id=";
    private static final String VIDEO_SEPARATE = "%2c";

    /**
     * 結果を配信するためのメソッドです。
     * @param result 配信するオブジェクト
     * @see android.support.v4.content.AsyncTaskLoader#deliverResult(java.lang.Object)
     */
    @Override
    public void deliverResult(List<YouTubeVideosItem> result) {
        // Sending every delivery through setResult keeps the cache equal to what was last
        // delivered, and drops any result that arrives after a reset.
        setResult(result);
    }

    /**
     * バックグラウンドで実行するメソッドです。
     * @return 結果
     * @see android.support.v4.content.AsyncTaskLoader#loadInBackground()
     */
    @Override
    public List<YouTubeVideosItem> loadInBackground() {
        // Returns null when no URL or no response could be obtained, and otherwise a list that may
        // be empty.
        return fetchVideos();
    }

    /**
     * コンストラクタです。
     * @param context コンテキスト
     * @param videoIds YouTubeビデオIDリスト
     */
    public YouTubeVideoLoader(Context context, List<String> videoIds) {
        super(context);

        // The list is kept as passed in and is read only when the URL is built on the background
        // thread.
        this.videoIds = videoIds;
    }

    /**
     * YouTubeVideoを検索します。
     * @return 動画のリスト (取得できなかった場合はnullが返ります。)
     */
    public List<YouTubeVideosItem> fetchVideos() {
        // This local list is separate from the cached videos field; the cache changes only when
        // the framework delivers the returned value.
        List<YouTubeVideosItem> videos = null;
        URL requestUrl = null;

        try {
            String url = buildRequestUrl();
            // A missing API key makes buildRequestUrl return null, and this method then returns
            // null without any network call.
            if ((null == url) || url.isEmpty()) {
                return videos;
            }

            requestUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return videos;
        }

        String result = fetchResponse(requestUrl);
        if (null != result) {
            videos = parseVideos(result);
        }

        return videos;
    }

    /**
     * ロードが開始されたときの処理を行います。
     * @see android.support.v4.content.Loader#onStartLoading()
     */
    @Override
    protected void onStartLoading() {
        // すでにCacheがあれば、これを返す。
        if (videos != null) {
            // A cached result is delivered at once. A null cache, meaning no result yet or a
            // failed load, always forces a new load.
            setResult(videos);
        }

        // 最後の結果ができた後に、リソースのソースが変更されたらロードする
        if (takeContentChanged() || (videos == null)) {
            forceLoad();
        }
    }

    /**
     * ロードが停止されたときの処理を行います。
     * @see android.support.v4.content.Loader#onStopLoading()
     */
    @Override
    protected void onStopLoading() {
        // ロードをキャンセルする
        cancelLoad();
    }

    /**
     * Loaderがリセットされたときの処理を行います。
     * @see android.support.v4.content.Loader#onReset()
     */
    @Override
    protected void onReset() {
        // Stopping cancels any running load before the cache is dropped, so the next start loads
        // again from the network.
        super.onReset();

        // ロードを停止する
        onStopLoading();

        // キャッシュをクリアする
        videos = null;
    }

    /**
     * 指定されたURLを使用しHttpリクエストのレスポンスを取得します。
     * @param requestUrl リクエストに使用するURL
     * @return レスポンスボディ (取得が失敗した場合はnullが返ります。)
     */
    private String fetchResponse(URL requestUrl) {
        // Reads the body line by line and joins the lines without separators. An IOException,
        // which getInputStream also throws for HTTP error statuses, makes the method return null.
        String body = "";
        InputStream stream = null;
        BufferedReader reader = null;
        StringBuffer buffer = new StringBuffer();
        try {
            // HttpURLConnectionオプジェクトを作成します。
            HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();

            // Request Methodを「GET」に設定
            connection.setRequestMethod("GET");

            // Connection
            connection.connect();

            // レスポンスを取得
            stream = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }

            // クローズ処理
            reader.close();
            reader = null;

            stream.close();
            stream = null;

            connection.disconnect();

        } catch (IOException e) {
            DebugLog.logError(getClass().getSimpleName(), e.toString());
            return null;
        }
        body = buffer.toString();
        // JSONが取得できていなければもう一度だけ試す。
        if (body.equals("")) {
            DebugLog.logVerbose(getClass().getSimpleName(), "retry");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
            }
            try {
                // HttpURLConnectionオプジェクトを作成します。
                HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();

                // Request Methodを「GET」に設定
                connection.setRequestMethod("GET");

                // Connection
                connection.connect();

                // レスポンスを取得
                stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                // クローズ処理
                reader.close();
                reader = null;

                stream.close();
                stream = null;

                connection.disconnect();

            } catch (IOException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return null;
            }
            body = buffer.toString();
        }

        DebugLog.logVerbose(getClass().getSimpleName(), "Result:" + body);

        return body;
    }

    /**
     * YouTubeVideosAPIのリクエストURLを作成します。
     * @return YouTubeVideosAPIリクエストURL
     */
    private String buildRequestUrl() {
        // Example: with key K and ids [a, b], the result is the video API base followed by
        // /youtube/v3/videos?key=K&part=id%2csnippet%2ccontentDetails%2cstatistics&id=a%2cb. The
        // key comes from ApiUrls.getMapApiKey, and no URL is built without it.
        String url = null;

        // APIKEY
        String apiKey = ApiUrls.getMapApiKey();
        // APIKEYがあれば
        if ((null != apiKey) && !apiKey.isEmpty()) {
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(ApiUrls.getVideoApiUrl()).append(YOUTUBE_API_URL);
            urlBuilder.append(API_KEY);
            urlBuilder.append(apiKey);
            urlBuilder.append("&");
            urlBuilder.append(VIDEO_FIELDS);
            urlBuilder.append("&");
            urlBuilder.append(VIDEO_IDS);

            // ビデオID
            boolean isAppendSep = true;
            // isAppendSep is true only before the first id, so the separator goes before every id
            // except the first. An empty id list leaves the URL ending in id=, and the ids are
            // appended without any further encoding.
            for (String videoId : this.videoIds) {
                // 初回時を除く
                if (!isAppendSep) {
                    // 区切り文字を追加
                    urlBuilder.append(VIDEO_SEPARATE);
                } else {
                    isAppendSep = false;
                }

                // ID追加
                urlBuilder.append(videoId);
            }

            url = urlBuilder.toString();
        }

        return url;
    }

    /**
     * 指定されたレスポンスデータからYouTubeVideosItemのリストを取得します。
     * @param responseData レスポンスデータ
     * @return YouTubeVideosItemのリスト
     */
    private List<YouTubeVideosItem> parseVideos(String responseData) {
        // Each item must contain snippet, statistics, contentDetails, id, title, channelId,
        // channelTitle, description, a default thumbnail url, viewCount and duration. If any one
        // is missing, a JSONException stops the loop and the items already added are returned;
        // input that is not a JSON object returns an empty list.
        List<YouTubeVideosItem> videos = new ArrayList<YouTubeVideosItem>();
        try {
            JSONObject jsonObject = new JSONObject(responseData);
            JSONArray items = jsonObject.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                jsonObject = items.getJSONObject(i);

                JSONObject snippet = jsonObject.getJSONObject("snippet");
                JSONObject statistics = jsonObject.getJSONObject("statistics");
                JSONObject contentDetails = jsonObject.getJSONObject("contentDetails");
                String id = jsonObject.getString("id");
                String title = snippet.getString("title");
                if (null != title) {
                    // タイトルを正規化する。
                    String normalizedTitle = normalizeTitle(title);
                    // 小文字に変換する。
                    normalizedTitle.toLowerCase(Locale.US);
                }
                String channelId = snippet.getString("channelId");
                String channelTitle = snippet.getString("channelTitle");
                String description = snippet.getString("description");
                String thumbnailUrl = snippet.getJSONObject("thumbnails")
                        .getJSONObject("default").getString("url");
                // viewCount and duration are kept as the strings the API returns, with no parsing.
                String viewCount = statistics.getString("viewCount");
                String duration = contentDetails.getString("duration");

                // データを別のオブジェクトに追加。
                YouTubeVideosItem youTubeVideosItem = new YouTubeVideosItem();
                // The title stored here is the one read from the snippet.
                youTubeVideosItem.setVideoId(id);
                youTubeVideosItem.setTitle(title);
                youTubeVideosItem.setChannelId(channelId);
                youTubeVideosItem.setChannelTitle(channelTitle);
                youTubeVideosItem.setThumbnailUrl(thumbnailUrl);
                youTubeVideosItem.setViewCount(viewCount);
                youTubeVideosItem.setIsoDuration(duration);
                youTubeVideosItem.setDescription(description);
                videos.add(youTubeVideosItem);
            }
        } catch (JSONException e) {
            DebugLog.logError(getClass().getSimpleName(), e.toString());
        }

        return videos;
    }

    /**
     * タイトルを正規化します。
     * @param title タイトル
     * @return 正規化されたタイトル
     */
    private String normalizeTitle(String title) {
        // Spaces are removed first, and the symbols are normalised afterwards.
        return TextNormalizer.normalizeSymbols(TextNormalizer.removeSpaces(title));
    }

    /**
     * 結果を設定します。
     * @param result 設定する結果オブジェクト
     */
    public void setResult(List<YouTubeVideosItem> result) {
        // After a reset the result is discarded, neither cached nor delivered. Otherwise it
        // replaces the cache, even when it is null, so the next start forces a reload.
        if (isReset()) {
            return;
        }

        videos = result;

        super.deliverResult(videos);
    }
}
