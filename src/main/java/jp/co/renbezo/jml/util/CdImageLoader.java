/*
 * Loads a CD cover image and a shop link in the background by querying a CD search web service
 * with up to four strategies in turn. search() runs on the loader's worker thread through
 * loadInBackground. It tries the JAN code, then artist plus album title, then artist plus track
 * title used as a title, then artist plus track title matched against each item's play list, and
 * returns the first non-null DrawableEntry. Each strategy builds a query URL, reads the JSON with
 * fetchText, picks an item by comparing normalized text, downloads its image with fetchImage and
 * tags its link with appendTrackingId. Results reach the framework through deliverResult and
 * publishResult, which cache them in result for onStartLoading.
 */
package jp.co.renbezo.jml.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.AsyncTaskLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.DrawableEntry;
import jp.co.renbezo.jml.endpoint.ApiUrls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CDジャケット画像を取得するローダクラス.<br>
 */
public class CdImageLoader extends AsyncTaskLoader<DrawableEntry> {
    /** 楽天ブックスAPIのアプリケーションIDです。 */
    private static final String RAKUTEN_APP_ID = JmlApplication.getAppContext().getString(R.string.api_cd_search_application_id);

    /**
     * 楽天アフィリエイトのAPIのアフィIDです。
     */
    private static final String RAKUTEN_AFFILIATE_ID = JmlApplication.getAppContext().getString(R.string.api_cd_search_affiliate_id);

    /**JANコード */
    private final long jan;
    /**アーティスト名 */
    private final String artistName;
    /** アルバムタイトル */
    private final String albumTitle;
    /** 曲名 */
    private final String trackTitle;

    /**
     * Last result handed to the loader framework; while it is null, onStartLoading forces a new
     * load, and onReset clears it.
     */
    private DrawableEntry result;

    /**
     * Routes every delivery through publishResult so the reset check and the cache apply to it.
     */
    @Override
    public void deliverResult(DrawableEntry result) {
        publishResult(result);
    }

    /**
     * Runs the strategies from most to least specific and stops at the first hit, so a JAN match
     * wins even when artist and titles are also set; every step does blocking network reads, which
     * is why it runs from loadInBackground.
     */
    public DrawableEntry search() {
        DebugLog.logVerbose(getClass().getSimpleName(), "executeSearch");

        // 検索データ
        DrawableEntry entry;

        // A JAN of zero or less means no code was given, and this step is skipped.
        if (0 < jan) {
            // JANコードによる検索
            entry = searchByJan(jan);
            if (entry != null) {
                return entry;
            }
        }

        // Artist and album must both be non-null and non-empty; otherwise the album search is
        // skipped.
        if (artistName != null && albumTitle != null && artistName.length() > 0 && albumTitle.length() > 0) {
            // アルバムタイトルによる検索
            entry = searchByArtistAndAlbum(artistName, albumTitle);
            if (entry != null) {
                return entry;
            }

        }

        // Track-based searches need artist and track; the title query runs first, and the
        // play-list scan may page through every result for the artist.
        if (artistName != null && trackTitle != null && artistName.length() > 0 && trackTitle.length() > 0) {
            // 曲名をタイトルとして検索
            entry = searchByArtistAndAlbumDetailed(artistName, trackTitle);
            if (entry != null) {
                return entry;
            }
            // 曲名を収録曲から検索
            entry = searchByArtistAndTrack(artistName, trackTitle);
            if (entry != null) {
                return entry;
            }
        }

        // Null when no strategy matched or all requests failed; publishResult then stores null in
        // result, so the next onStartLoading loads again.
        return null;
    }

    @Override
    public DrawableEntry loadInBackground() {
        // Its return value comes back on the main thread through deliverResult.
        return search();
    }

    /**
     * 楽天ブックスから、JANコードをキーに画像とアフィリエイトリンクを取得する.<br>
     * @param jan JANコード
     * @return DrawableEntry 画像とアフィリエイトリンク
     */
    private DrawableEntry searchByJan(long jan) {
        String appId = RAKUTEN_APP_ID;
        String affiliateId = RAKUTEN_AFFILIATE_ID;
        String json;
        DrawableEntry entry = null;

        // URL生成
        URL url;
        try {
            // The JAN is appended as a plain long, so it needs no encoding; the elements list
            // names the fields that the parsing below reads.
            url = new URL(
                    ApiUrls.getCdSearchUrl() + "?applicationId=" + appId
                            + "&affiliateId=" + affiliateId
                            + "&format=json&outOfStockFlag=1&carrier=1"
                            + "&elements=page,pageCount,title,artistName,jan,playList,affiliateUrl,mediumImageUrl"
                            + "&jan=" + jan);
        } catch (MalformedURLException e) {
            DebugLog.logError(getClass().getSimpleName(), e.toString());
            // entry is still null here, so a bad URL ends this strategy with null.
            return entry;
        }

        // URLにアクセスして結果取得
        json = fetchText(url);

        // fetchText returns null on an I/O error, which skips parsing and yields null.
        if (json != null) {
            try {
                JSONObject rakutenResopnse = new JSONObject(json);
                JSONArray items = rakutenResopnse.getJSONArray("Items");
                // Only the first item is used, and an empty Items array leaves entry null.
                if (items.length() > 0) {
                    JSONObject item = items.getJSONObject(0).getJSONObject("Item");
                    // getString throws JSONException when a field is missing; the catch below logs
                    // it and the method returns null.
                    String affiliateUrl = item.getString("affiliateUrl");
                    String mediumImageUrl = item.getString("mediumImageUrl");

                    Drawable drawable;
                    try {
                        drawable = fetchImage(new URL(mediumImageUrl));
                    } catch (MalformedURLException e) {
                        DebugLog.logError(getClass().getSimpleName(), e.toString());
                        // A bad image URL still yields an entry that has the link but no picture.
                        drawable = null;
                    }
                    entry = new DrawableEntry(drawable, appendTrackingId(affiliateUrl), null);
                }

            } catch (JSONException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
            }
        }

        return entry;
    }

    /**
     * 楽天ブックスから、アーティスト/アルバムタイトルをキーにCD情報を取得する.<br>
     * @param artistName アーティスト名
     * @param albumTitle アルバムタイトル
     * @return DrawableEntry 画像とアフィリエイトリンク
     */
    private DrawableEntry searchByArtistAndAlbum(String artistName, String albumTitle) {
        String appId = RAKUTEN_APP_ID;
        String affiliateId = RAKUTEN_AFFILIATE_ID;
        String json;
        String normalizedArtistName;
        String normalizedAlbumTitle;

        // URL生成
        URL url;
        try {
            // Artist and title go through URLEncoder as UTF-8 because they can hold spaces,
            // Japanese text or reserved characters; encoding the sort value leaves it unchanged.
            url = new URL(
                    ApiUrls.getCdSearchUrl() + "?applicationId=" + appId
                            + "&affiliateId=" + affiliateId
                            + "&format=json&outOfStockFlag=1&carrier=1"
                            + "&elements=page,pageCount,title,artistName,jan,playList,affiliateUrl,mediumImageUrl"
                            + "&artistName=" + URLEncoder.encode(artistName, "utf-8")
                            + "&title=" + URLEncoder.encode(albumTitle, "utf-8")
                            + "&sort=" + URLEncoder.encode("-releaseDate", "utf-8"));
        } catch (UnsupportedEncodingException e) {
            DebugLog.logError(getClass().getSimpleName(), e.toString());
            return null;
        } catch (MalformedURLException e) {
            DebugLog.logError(getClass().getSimpleName(), e.toString());
            return null;
        }

        // URLにアクセスして結果取得
        json = fetchText(url);

        if (json == null) {
            return null;
        }

        String mediumImageUrl = null;
        String affiliateUrl = null;
        // The requested values are normalized once, and each item's fields the same way, so
        // comparisons ignore whatever differences normalize removes.
        normalizedArtistName = normalize(artistName);
        normalizedAlbumTitle =normalize(albumTitle);

        try {
            JSONObject rakutenResopnse = new JSONObject(json);
            JSONArray items = rakutenResopnse.getJSONArray("Items");

            // The first item whose normalized artist matches becomes the fallback; an item whose
            // normalized title also matches replaces it and stops the scan. Example: items (artist
            // X, title Best) then (X, Live) with a request for X and Live make the first the
            // fallback, then the second wins.
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i).getJSONObject("Item");
                if (normalize(item.getString("artistName")).equals(normalizedArtistName)) {
                    // アーティストは一致する
                    if (affiliateUrl == null && mediumImageUrl == null) {
                        // 一応第一候補にリンクと画像をセット
                        affiliateUrl = item.getString("affiliateUrl");
                        mediumImageUrl = item.getString("mediumImageUrl");
                    }
                    if (normalize(item.getString("title")).equals(normalizedAlbumTitle)) {
                        // アルバム名も一致、第二候補にリンクと画像をセット
                        affiliateUrl = item.getString("affiliateUrl");
                        mediumImageUrl = item.getString("mediumImageUrl");
                        break;
                    }
                }
            }
            // Both are set together, so this holds only when no item's artist matched, including
            // an empty Items list.
            if (affiliateUrl == null && mediumImageUrl == null) {
                // リンクが見つからなかった場合、nullを返却
                return null;
            }
            Drawable drawable;
            try {
                drawable = fetchImage(new URL(mediumImageUrl));
            } catch (MalformedURLException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                drawable = null;
            }


            return new DrawableEntry(drawable, appendTrackingId(affiliateUrl), null);

        } catch (JSONException e) {
            // A missing Items array or item field ends here, and the method returns null.
            DebugLog.logError(getClass().getSimpleName(), e.toString());
        }

        return null;
    }

    /**
 * 楽天ブックスから、アーティスト/アルバムタイトルをキーにCD情報を取得する.<br>
     * @param artistName アーティスト名
     * @param albumTitle アルバムタイトル
     * @return DrawableEntry 画像とアフィリエイトリンク
     */
    private DrawableEntry searchByArtistAndAlbumDetailed(String artistName, String albumTitle) {
        // Builds the same request and applies the same matching and fallback as
        // searchByArtistAndAlbum; search() calls it with the track title as the title so that a
        // release titled after the track can be found.
        String appId = RAKUTEN_APP_ID;
        String affiliateId = RAKUTEN_AFFILIATE_ID;
        String json;
        String normalizedArtistName;
        String normalizedAlbumTitle;

        // URL生成
        URL url;
        try {
            url = new URL(
                    ApiUrls.getCdSearchUrl() + "?applicationId=" + appId
                            + "&affiliateId=" + affiliateId
                            + "&format=json&outOfStockFlag=1&carrier=1"
                            + "&elements=page,pageCount,title,artistName,jan,playList,affiliateUrl,mediumImageUrl"
                            + "&artistName=" + URLEncoder.encode(artistName, "utf-8")
                            + "&title=" + URLEncoder.encode(albumTitle, "utf-8")
                            + "&sort=" + URLEncoder.encode("-releaseDate", "utf-8"));
        } catch (UnsupportedEncodingException e) {
            DebugLog.logError(getClass().getSimpleName(), e.toString());
            return null;
        } catch (MalformedURLException e) {
            DebugLog.logError(getClass().getSimpleName(), e.toString());
            return null;
        }

        // URLにアクセスして結果取得
        json = fetchText(url);

        if (json == null) {
            return null;
        }

        String mediumImageUrl = null;
        String affiliateUrl = null;
        normalizedArtistName = normalize(artistName);
        normalizedAlbumTitle =normalize(albumTitle);

        try {
            JSONObject rakutenResopnse = new JSONObject(json);
            JSONArray items = rakutenResopnse.getJSONArray("Items");

            // As above: the first artist match is the fallback, and a normalized title match
            // replaces it and ends the loop.
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i).getJSONObject("Item");
                if (normalize(item.getString("artistName")).equals(normalizedArtistName)) {
                    // アーティストは一致する
                    if (affiliateUrl == null && mediumImageUrl == null) {
                        // 一応第一候補にリンクと画像をセット
                        affiliateUrl = item.getString("affiliateUrl");
                        mediumImageUrl = item.getString("mediumImageUrl");
                    }
                    if (normalize(item.getString("title")).equals(normalizedAlbumTitle)) {
                        // アルバム名も一致、第二候補にリンクと画像をセット
                        affiliateUrl = item.getString("affiliateUrl");
                        mediumImageUrl = item.getString("mediumImageUrl");
                        break;
                    }
                }
            }
            if (affiliateUrl == null && mediumImageUrl == null) {
                // リンクが見つからなかった場合、nullを返却
                return null;
            }
            Drawable drawable;
            try {
                drawable = fetchImage(new URL(mediumImageUrl));
            } catch (MalformedURLException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                drawable = null;
            }


            return new DrawableEntry(drawable, appendTrackingId(affiliateUrl), null);

        } catch (JSONException e) {
            DebugLog.logError(getClass().getSimpleName(), e.toString());
        }

        return null;
    }

    /**
     * 楽天ブックスから、アーティスト/曲名をキーにCD情報を取得する.<br>
     * @param artistName アーティスト名
     * @param trackTitle 曲名
     * @return DrawableEntry 画像とアフィリエイトリンク
     */
    private DrawableEntry searchByArtistAndTrack(String artistName, String trackTitle) {
        String appId = RAKUTEN_APP_ID;
        String affiliateId = RAKUTEN_AFFILIATE_ID;
        String json;
        String normalizedArtistName;
        String normalizedTrackTitle;

        // URL生成
        URL url;
        try {
            // Filters by artist only; the track title is never sent and is matched locally against
            // each item's play list.
            url = new URL(
                    ApiUrls.getCdSearchUrl() + "?applicationId=" + appId
                            + "&affiliateId=" + affiliateId
                            + "&format=json&outOfStockFlag=1&carrier=1"
                            + "&elements=page,pageCount,title,artistName,jan,playList,affiliateUrl,mediumImageUrl"
                            + "&artistName=" + URLEncoder.encode(artistName, "utf-8")
                            + "&sort=" + URLEncoder.encode("-releaseDate", "utf-8"));
        } catch (UnsupportedEncodingException e) {
            DebugLog.logError(getClass().getSimpleName(), e.toString());
            return null;
        } catch (MalformedURLException e) {
            DebugLog.logError(getClass().getSimpleName(), e.toString());
            return null;
        }

        // URLにアクセスして結果取得
        json = fetchText(url);

        if (json == null) {
            return null;
        }

        String mediumImageUrl = null;
        String affiliateUrl = null;
        normalizedArtistName = normalize(artistName);
        normalizedTrackTitle = normalize(trackTitle);

        try {
            JSONObject rakutenResopnse = new JSONObject(json);
            // pageCount from the first response bounds the loop, and page 1 reuses this response,
            // so a scan costs at most pageCount requests. Example: with pageCount 3 and the track
            // on page 2, two requests are made. A pageCount of zero skips the loop, and the method
            // returns null.
            int pageCount = rakutenResopnse.getInt("pageCount");
            JSONArray items = rakutenResopnse.getJSONArray("Items");
            // Set when a play-list entry matches; it breaks the inner item loop and then the page
            // loop.
            boolean isMuchAlbum = false;
            String[] playList;
            // 有効ページを順に検索する
            for (int page = 1; page <= pageCount; page++) {
                // Later pages repeat the query with a page parameter and replace rakutenResopnse
                // and items.
                if (page > 1) {
                    // 2ページ目以降は該当ページを取得する
                    try {
                        url = new URL(
                                ApiUrls.getCdSearchUrl() + "?applicationId=" + appId
                                        + "&affiliateId=" + affiliateId
                                        + "&format=json&outOfStockFlag=1&carrier=1"
                                        + "&elements=page,pageCount,title,artistName,jan,playList,affiliateUrl,mediumImageUrl"
                                        + "&artistName=" + URLEncoder.encode(artistName, "utf-8")
                                        + "&page=" + page
                                        + "&sort=" + URLEncoder.encode("-releaseDate", "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        DebugLog.logError(getClass().getSimpleName(), e.toString());
                        return null;
                    } catch (MalformedURLException e) {
                        DebugLog.logError(getClass().getSimpleName(), e.toString());
                        return null;
                    }
                    json = fetchText(url);
                    if (json == null) {
                        // A failed page fetch returns null at once and drops any fallback found on
                        // earlier pages.
                        return null;
                    }
                    rakutenResopnse = new JSONObject(json);
                    items = rakutenResopnse.getJSONArray("Items");
                }

                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i).getJSONObject("Item");
                    // The fallback is the first artist match across all scanned pages, and it is
                    // set only once.
                    if (normalize(item.getString("artistName")).equals(normalizedArtistName)) {
                        // アーティストは一致する
                        if (affiliateUrl == null && mediumImageUrl == null) {
                            // 一応リンクと画像をセット
                            affiliateUrl = item.getString("affiliateUrl");
                            mediumImageUrl = item.getString("mediumImageUrl");
                        }

                        // The play list is normalized as one string and then split on ###; the
                        // limit of -1 keeps trailing empty entries, so A###B### gives A, B and an
                        // empty string, which can equal only an empty normalized track title.
                        playList = normalize(item.getString("playList")).split("###", -1);
                        for (String str: playList) {
                            // Exact equality after normalization is required; a partial track name
                            // does not match.
                            if (str.equals(normalizedTrackTitle)) {
                                //曲名が一致、リンクと画像をセット
                                affiliateUrl = item.getString("affiliateUrl");
                                mediumImageUrl = item.getString("mediumImageUrl");
                                isMuchAlbum = true;
                                break;
                            }
                        }
                        if (isMuchAlbum) {
                            break;
                        }
                    }
                }
                if (isMuchAlbum) {
                    break;
                }
            }


            // Both are set together, so this holds only when no item on any scanned page had a
            // matching artist.
            if (affiliateUrl == null || mediumImageUrl == null) {
                // リンクが見つからなかった場合、nullを返却
                return null;
            }
            Drawable drawable = null;
            try {
                drawable = fetchImage(new URL(mediumImageUrl));
            } catch (MalformedURLException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
            }

            return new DrawableEntry(drawable, appendTrackingId(affiliateUrl), null);

        } catch (JSONException e) {
            DebugLog.logError(getClass().getSimpleName(), e.toString());
        }

        return null;
    }

    /**
     * 指定のURLのテキストを取得する.<br>
     * @param url 取得元URL
     * @return url指定先のテキスト
     */
    private String fetchText(URL url) {
        // readLine strips line terminators and they are not added back, so the body comes back
        // joined into one line.
        StringBuffer sb = new StringBuffer();

        try {
            // getInputStream throws IOException on connection failures and on HTTP error statuses
            // of 400 and above, and both cases return null.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            is.close();
            conn.disconnect();
        } catch (IOException e) {
            DebugLog.logError(getClass().getSimpleName(), e.toString());
            return null;
        }
        String resultJson = sb.toString();
        // An empty body triggers exactly one retry after a one-second pause; a second empty body
        // is returned as is, and callers then fail to parse it.
        if (resultJson.equals("")) {
            // 返却値が空の場合、1秒待って再取得する
            DebugLog.logVerbose(getClass().getSimpleName(), "retry");
            try {
                // An interrupt only cuts the pause short; the retry still runs, and the
                // interrupted status, which the exception clears, is not set again.
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                DebugLog.logError(getClass().getSimpleName(), e1.toString());

            }

            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.connect();

                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                // Starts a fresh buffer for the retry's body.
                sb = new StringBuffer();

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                is.close();
                conn.disconnect();
            } catch (IOException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
                return null;
            }
            resultJson = sb.toString();
        }
        DebugLog.logVerbose(getClass().getSimpleName(), "Result:" + resultJson);
        return resultJson;
    }

    /**
     * Downloads and decodes the image at url; returns null when url is null, the read fails, or
     * Drawable.createFromStream cannot decode the bytes, and closes any opened stream in finally.
     */
    private Drawable fetchImage(URL url) {
        Drawable drawable = null;

        if (url != null) {
            InputStream is = null;
            try {
                is = url.openStream();
                drawable = Drawable.createFromStream(is, "");
            } catch (IOException e) {
                DebugLog.logError(getClass().getSimpleName(), e.toString());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        DebugLog.logError(getClass().getSimpleName(), e.toString());
                    }
                }
            }
        }
        return drawable;
    }

    /**
     * コンストラクタ.<br>
     * @param context コンテキスト
     * @param jan JANコード
     * @param trackTitle 曲名
     */
    public CdImageLoader(Context context, long jan, String artistName, String albumTitle, String trackTitle) {
        super(context);
        DebugLog.logVerbose(getClass().getSimpleName(), "JAN:" + jan + ", ARTIST:" + artistName
                + ", ALBUM:" + albumTitle + ", MUSIC:" + trackTitle);
        // The four request values are final; matchesRequest compares new request values against
        // them.
        this.jan = jan;
        this.artistName = artistName;
        this.albumTitle = albumTitle;
        this.trackTitle = trackTitle;
    }

    /**
     * 楽天ブックスの全角記号、スペースを半角記号に変換する.<br>
     * @param text 変換する文字列
     * @return 半角記号に変換した文字列
     */
    private String normalize(String text) {
        // Spaces are removed first, then brackets are stripped, then symbols are normalized; the
        // same chain is applied to requested and returned values so both sides compare alike.
        return TextNormalizer.normalizeSymbols(TextNormalizer.stripBrackets(TextNormalizer.removeSpaces(text)));
    }

    public void publishResult(DrawableEntry result) {
        // After a reset the result is dropped and is neither cached nor delivered.
        if (isReset()) {
            // 完了前にキャンセルされていた場合、データを破棄
            return;
        }

        // Cached before delivery so that onStartLoading skips reloading when a result already
        // exists.
        this.result = result;
        super.deliverResult(result);
    }

    @Override
    protected void onStartLoading() {
        // Reloads when content was flagged as changed or nothing is cached; takeContentChanged
        // also clears that flag. With a cached result and no change, nothing is delivered here.
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Cancels a running background load when the loader stops.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Stops any load and drops the cache so the next start fetches again.
        onStopLoading();
        result = null;
    }

    /**
     * 現在のローダのリクエスト内容と、リクエスト内容の比較(全てのフィールドが一致しているかをチェックする).<br>
     * @param jan JANコード
     * @param artistName アーティスト名
     * @param albumTitle アルバムタイトル
     * @param trackTitle 曲名
     * @return リクエスト内容がすべて一致する場合
     */
    public boolean matchesRequest(long jan, String artistName, String albumTitle, String trackTitle) {
        // A text field counts as equal when both values are null or equal by equals, and the JAN
        // is compared by value. Example: a stored null artist and a requested empty string do not
        // match.
        boolean matches = true;

        matches = matches && (this.jan == jan);
        matches = matches && ((this.artistName == null && artistName == null)
                || (this.artistName != null && this.artistName.equals(artistName)));
        matches = matches && ((this.albumTitle == null && albumTitle == null)
                || (this.albumTitle != null && this.albumTitle.equals(albumTitle)));
        matches = matches && ((this.trackTitle == null && trackTitle == null)
                || (this.trackTitle != null && this.trackTitle.equals(trackTitle)));

        return matches;
    }

    /**
     * 楽天URlに計測用IDを付与する.<br>
     * @param rakutenUrl URL
     * @return IDを付与した楽天URL
     */
    private String appendTrackingId(String rakutenUrl) {
        // A null link becomes an empty string, so DrawableEntry never receives null from here.
        if (rakutenUrl == null) {
            return "";
        }

        // Splits at the first ? only; the limit of 2 keeps any later ? inside the query.
        String[] urlAndQuery = rakutenUrl.split("\\?", 2);

        StringBuilder sb = new StringBuilder(urlAndQuery[0]);

        // The fixed suffix goes at the end of the path, right before the ?. Example: path?a=1
        // becomes path_RTYOUR_TRACKING_ID?a=1. A link without ? is returned unchanged.
        if (urlAndQuery.length > 1) {
            sb.append("_RTYOUR_TRACKING_ID").append("?").append(urlAndQuery[1]);
            DebugLog.logVerbose(getClass().getSimpleName(), "楽天URL(計測用IDあり):" + sb.toString());
        }
        return sb.toString();
    }


}
