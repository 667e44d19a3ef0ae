/*
 * Builds the request parameters for the contents search API and turns its JSON response into
 * SearchEntry lists. The screen state comes from the Bundle through SearchResultListScreenInfo.
 * buildParams reads that state for the query, and parseContents reads its search kind to pick one
 * of three parsers, because singer and tie-up results use different response structures. Each
 * parser pushes the hit count to the listener when it is a SearchResultFragment, and shows a toast
 * on the main thread when the JSON cannot be read. dualSearch decides whether one or two condition
 * sets are sent.
 */
package jp.co.renbezo.jml.loader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.ContentItem;
import jp.co.renbezo.jml.data.SearchEntry;
import jp.co.renbezo.jml.data.SearchResultListScreenInfo;
import jp.co.renbezo.jml.endpoint.ApiUrls;
import jp.co.renbezo.jml.fragment.BaseScreenFragment;
import jp.co.renbezo.jml.fragment.SearchResultFragment;
import jp.co.renbezo.jml.net.HttpParam;
import jp.co.renbezo.jml.net.TextParam;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.LyricUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * コンテンツ検索のAPIを呼び出すローダー
 *
 */
public class ContentsSearchLoader extends ApiLoader {

    /** Dual Search indicator */
    private final boolean dualSearch;

    /**
     * dualSearch is fixed for this loader's lifetime and only affects buildParams.
     */
    public ContentsSearchLoader(final BaseScreenFragment fr, boolean dualSearch) {
        super(fr);
        this.dualSearch = dualSearch;
    }

    @Override
    public String getUrl(int id) {
        // The endpoint is the proxy base URL with the contents-list path resource appended.
        return ApiUrls.getProxyUrl() + super.getString(R.string.api_url_contents_list);
    }

    @Override
    public List<HttpParam> buildParams(final int id, final Bundle args) {
        // Without arguments there is no screen state to read, so null is returned instead of a
        // parameter list.
        if (args == null) {
            return null;
        }

        final List<HttpParam> httpParams = new ArrayList<>();
        final SearchResultListScreenInfo si0 = new SearchResultListScreenInfo(args);

        // 以下のパラメータを付加する.
        // ・API バージョン
        httpParams.add(new TextParam(
                super.getString(R.string.api_request_key_api_ver),
                "1.0"));

        // Dual search sends the previous search as condition 1 and the current search as condition
        // 2, with each key name suffixed by 1 or 2. For example, the kind key resource plus 2
        // carries the current search kind.
        if (dualSearch) {

            // ・コンテンツ種別 - 1
            httpParams.add(new TextParam(
                    super.getString(R.string.api_request_key_contents_kind) + "1",
                    si0.getOldSearchKindLabel()));

            // ・検索条件 - 1
            httpParams.add(new TextParam(
                    super.getString(R.string.api_request_key_contents_word) + "1",
                    si0.getOldSearchWord()));

            // ・検索方法 - 1
            httpParams.add(new TextParam(
                    super.getString(R.string.api_request_key_contents_match) + "1",
                    si0.getOldSearchMatchLabel()));

            // ・コンテンツ種別 - 2
            httpParams.add(new TextParam(
                    super.getString(R.string.api_request_key_contents_kind) + "2",
                    si0.getSearchKindLabel()));

            // ・検索条件 - 2
            httpParams.add(new TextParam(
                    super.getString(R.string.api_request_key_contents_word) + "2",
                    si0.getSearchWord()));

            // ・検索方法 - 2
            httpParams.add(new TextParam(
                    super.getString(R.string.api_request_key_contents_match) + "2",
                    si0.getSearchMatchLabel()));

            // ・絞り込み - 2
            String option2 = si0.getSearchOption();
            // Only the current search's narrowing option is sent, only when present, and the kind
            // count that follows is 2.
            if (option2 != null) {
                httpParams.add(new TextParam(
                        super.getString(R.string.api_request_key_contents_option) + "2",
                        option2));
            }

            // ・コンテンツ種別数
            httpParams.add(new TextParam(
                    super.getString(R.string.api_request_key_contents_kind_cnt),
                    2));

        } else {

            // ・コンテンツ種別 - 1
            httpParams.add(new TextParam(
                    super.getString(R.string.api_request_key_contents_kind) + "1",
                    si0.getSearchKindLabel()));

            // ・検索条件 - 1
            httpParams.add(new TextParam(
                    super.getString(R.string.api_request_key_contents_word) + "1",
                    si0.getSearchWord()));

            // ・検索方法 - 1
            httpParams.add(new TextParam(
                    super.getString(R.string.api_request_key_contents_match) + "1",
                    si0.getSearchMatchLabel()));

            // ・絞り込み - 1
            String option1 = si0.getSearchOption();
            // In single mode the current search fills slot 1, its option goes under the slot-1
            // key, and the kind count sent afterwards is 1.
            if (option1 != null) {
                httpParams.add(new TextParam(
                        super.getString(R.string.api_request_key_contents_option) + "1",
                        option1));
            }

            // ・コンテンツ種別数
            httpParams.add(new TextParam(
                    super.getString(R.string.api_request_key_contents_kind_cnt),
                    1));
        }

        // ・ソート項目
        httpParams.add(new TextParam(
                super.getString(R.string.api_request_key_contents_sort),
                si0.getSortLabel()));

        // ・順序
        httpParams.add(new TextParam(
                super.getString(R.string.api_request_key_contents_order),
                si0.getSortDescription()));

        // ・レスポンスフォーマット
        String format = si0.getSearchKindName();
        // The response format is the search kind's name and is omitted when null.
        if (format != null) {
            httpParams.add(new TextParam(
                    super.getString(R.string.api_request_key_contents_format),
                    format));
        }

        // ・開始
        httpParams.add(new TextParam(
                super.getString(R.string.api_request_key_contents_start),
                args.getInt("KEY_ARGUMENT_START")));

        // ・データ件数
        httpParams.add(new TextParam(
                super.getString(R.string.api_request_key_contents_count),
                100));

        // ・pre パラメータ
        httpParams.add(new TextParam(
                super.getString(R.string.api_request_key_contents_pre),
                si0.getStoredVersion()));

        // The start offset comes from KEY_ARGUMENT_START, which Bundle.getInt reads as 0 when
        // absent, and each request asks for 100 items; successive pages need a larger start value
        // in the Bundle.
        return httpParams;
    }

    @Override
    public Object decodeResult(int id, Bundle args, String result) {
        // Whatever parseContents returns, possibly null, becomes the load result.
        return parseContents(id, args, result);
    }

    /**
     * コンテンツ一覧を取得する.<BR>
     * @param id ローダーID
     * @return
     */
    public List<SearchEntry> parseContents(final int id, final Bundle args, final String data) {
        // Null args yield null rather than an empty list.
        if (args == null) {
            return null;
        }

        // パラメータを作成する.
        final SearchResultListScreenInfo si0 = new SearchResultListScreenInfo(args);
        // Kinds 2 and 4 go to their own parsers; 0, 1, 3, 5, 6 and 7 share the generic contents
        // parser; any other kind returns null.
        switch (si0.getSearchKind()) {
        case 0:
            return parseContentsList(data, si0);

        case 2: // 歌手一覧
            return parseArtistList(data, si0); // 歌手リストのレスポンス構造が異なる

        case 4: // タイアップ一覧
            return parseTieupList(data, si0); // タイアップリストのレスポンス構造が異なる

        case 1:
        case 3:
        case 5:
        case 6:
        case 7:
            return parseContentsList(data, si0);

        default:
            break;
        }

        return null;
    }

    // コンテンツ一覧を解析する
    private List<SearchEntry> parseContentsList(final String data, final SearchResultListScreenInfo si0) {
        // Missing or empty response text gives null, which differs from the empty list returned
        // for zero hits.
        if (data == null || data.isEmpty() || si0 == null) {
            return null;
        }

        // JSON形式のレスポンステキストを解析する.
        final List<SearchEntry> searchEntryList = new ArrayList<>();
        try {
            // レスポンステキストを JSON オブジェクトとして評価する
            final JSONObject jo = new JSONObject(data);

            // コンテンツ総数を取得する
            final int cntHitContents = jo.getInt(super.getString(R.string.api_response_key_contents_hit_count));

            // A missing hit-count key throws JSONException and ends parsing with an empty list and
            // no title update. A count of zero skips the list but still updates the title below.
            if (cntHitContents > 0) {
                // コンテンツ情報が存在する場合のみ処理する
                if (jo.has(super.getString(R.string.api_response_key_contents_contents_list))) {
                    // 歌詞情報のJSON配列を取得する
                    final JSONArray jaContentsList = jo.getJSONArray(super.getString(R.string.api_response_key_contents_contents_list));

                    // 取り出した歌詞情報の数だけループする
                    for (int i = 0; i < jaContentsList.length(); i++) {
                        // JSON形式から歌詞・アーティスト情報を取り出す.
                        final JSONObject joContent = jaContentsList.getJSONObject(i);
                        // Each of these getters throws if its key is missing, which stops the loop
                        // and keeps only the entries already added.
                        long contentId = joContent.getLong(super.getString(R.string.api_response_key_contents_sel_song_no));
                        final String title = joContent.getString(super.getString(R.string.api_response_key_contents_song_name));
                        final String artist = joContent.getString(super.getString(R.string.api_response_key_contents_artist_name));
                        final String tieupName = LyricUtil.getTieupNames(joContent);
                        final String packageName = LyricUtil.getPackageNames(joContent);

                        // サービスの種類の配列を取得する.
                        final JSONArray jaSvcType = joContent.getJSONArray(super.getString(R.string.api_response_key_contents_service_type_list));
                        // A flag turns true when any element of the service type list carries one
                        // of its codes. Unknown codes and repeats change nothing, and all three
                        // flags stay false for an empty list.
                        boolean flag1 = false;
                        boolean flag2 = false;
                        boolean flag3 = false;

                        for (int j = 0; j < jaSvcType.length(); j++) {
                            final JSONObject joSvc = jaSvcType.getJSONObject(j);
                            final String svc = joSvc.getString(super.getString(R.string.api_response_key_contents_service_type));

                            switch (svc) {
                            case "003000902":
                            case "003000905":
                                flag2 = true;
                                break;

                            case "003000903":
                                flag3 = true;
                                break;

                            case "003000904":
                                flag1 = true;
                                break;

                            default:
                                break;
                            }
                        }

                        // 楽曲・アーティスト画像URLを取得する.
                        final JSONObject joImage = joContent.getJSONObject(super.getString(R.string.api_response_key_contents_outside_url_info));
                        // The thumbnail URL comes from the outside URL info object, which must be
                        // present or parsing ends at this entry.
                        final String image = LyricUtil.getThumbnailUrl(joImage);

                        // パラメータを設定する.
                        final ContentItem.ContentItemBuilder contentItemBuilder = new ContentItem.ContentItemBuilder(contentId)
                                .withTitle(title)
                                .withDescription(artist)
                                .withImageUrl(tieupName)
                                .withLinkUrl(packageName)
                                .withFirstFlag(flag3)
                                .withSecondFlag(flag2)
                                .withThirdFlag(flag1);

                        // コンテンツ情報＋種別情報を作成する.
                        SearchEntry se = new SearchEntry(si0, contentItemBuilder, image);

                        // The builder gets flag3 as its first flag, flag2 as its second and flag1
                        // as its third; entries are appended in response order.
                        searchEntryList.add(se);
                    }
                }
            }

            // 受信コンテンツ一覧画面のタイトルにヒット件数を反映する
            final SearchResultFragment fr = getResultReceiver();
            // The title, alert check and total count use the server's hit count, not the number of
            // parsed entries; for example, a hit count of 250 with 100 returned entries shows 250.
            if (fr != null) {
                final String format = super.getString(R.string.title_lyric_search_result_number);
                fr.appendTitleSuffix(String.format(format, cntHitContents));
                fr.maybeShowGoogleSearchAlert(cntHitContents, si0);
                fr.setTotalCount(cntHitContents);
            }

        } catch (JSONException e) {
            // On a parse error the entries added so far are still returned, so the result can be a
            // partial list.
            DebugLog.logError(getClass().getSimpleName(), e.getMessage());
            e.printStackTrace();

            // The toast is posted to the main thread's Looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Posting to the main Looper lets the toast be shown even when parsing runs on
                    // a background thread.
                    Toast.makeText(ContentsSearchLoader.this.getContext(), R.string.msg_receive_data_err, Toast.LENGTH_LONG).show();
                }
            });
        }


        return searchEntryList;
    }

    // 歌手一覧を解析する
    private List<SearchEntry> parseArtistList(final String data, final SearchResultListScreenInfo si0) {
        // Same null and empty checks as the contents parser.
        if (data == null || data.isEmpty() || si0 == null) {
            return null;
        }

        // JSON形式のレスポンステキストを解析する.
        final List<SearchEntry> searchEntryList = new ArrayList<>();
        try {
            // レスポンステキストを JSON オブジェクトとして評価する
            final JSONObject jo = new JSONObject(data);

            // コンテンツ総数を取得する
            final int cntHitContents = jo.getInt(super.getString(R.string.api_response_key_contents_hit_count));

            // Hit-count rules match the contents parser: zero skips the artist list, and a missing
            // key ends parsing with an empty list.
            if (cntHitContents > 0) {
                // コンテンツ情報が存在する場合のみ処理する
                if (jo.has(super.getString(R.string.api_response_key_contents_artist_list))) {
                    // 歌手情報のJSON配列を取得する
                    final JSONArray jaArtistList = jo.getJSONArray(super.getString(R.string.api_response_key_contents_artist_list));

                    // 取り出した歌手情報の数だけループする
                    for (int i = 0; i < jaArtistList.length(); i++) {
                        // JSON形式から歌手情報を取り出す.
                        final JSONObject joContent = jaArtistList.getJSONObject(i);
                        // Name, group artist ID and artist sequence are all required; a missing
                        // one ends the loop with the entries gathered so far.
                        final String artist = joContent.getString(super.getString(R.string.api_response_key_contents_artist_name));
                        final int groupArtistId = joContent.getInt(super.getString(R.string.api_response_key_contents_group_artist_id));
                        final int artistSeq = joContent.getInt(super.getString(R.string.api_response_key_contents_artist_seq));

                        // アーティスト画像URLを取得する.
                        final JSONObject joImage = joContent.getJSONObject(super.getString(R.string.api_response_key_contents_outside_url_info));
                        final String image = LyricUtil.getThumbnailUrl(joImage);

                        // コンテンツ情報＋種別情報を作成する.
                        SearchEntry se = new SearchEntry(si0, artist, groupArtistId, artistSeq, image);

                        searchEntryList.add(se);
                    }
                }
            }

            // 受信コンテンツ一覧画面のタイトルにヒット件数を反映する
            final SearchResultFragment fr = getResultReceiver();
            // Same title, alert and total-count update as the other parsers.
            if (fr != null) {
                final String format = super.getString(R.string.title_lyric_search_result_number);
                fr.appendTitleSuffix(String.format(format, cntHitContents));
                fr.maybeShowGoogleSearchAlert(cntHitContents, si0);
                fr.setTotalCount(cntHitContents);
            }

        } catch (JSONException e) {
            DebugLog.logError(getClass().getSimpleName(), e.getMessage());
            e.printStackTrace();

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ContentsSearchLoader.this.getContext(), R.string.msg_receive_data_err, Toast.LENGTH_LONG).show();
                }
            });
        }

        return searchEntryList;
    }

    // タイアップ一覧を解析する
    private List<SearchEntry> parseTieupList(final String data, final SearchResultListScreenInfo si0) {
        if (data == null || data.isEmpty() || si0 == null) {
            return null;
        }

        // JSON形式のレスポンステキストを解析する.
        final List<SearchEntry> searchEntryList = new ArrayList<>();
        try {
            // レスポンステキストを JSON オブジェクトとして評価する
            final JSONObject jo = new JSONObject(data);

            // コンテンツ総数を取得する
            final int cntHitContents = jo.getInt(super.getString(R.string.api_response_key_contents_hit_count));

            if (cntHitContents > 0) {
                // コンテンツ情報が存在する場合のみ処理する
                if (jo.has(super.getString(R.string.api_response_key_contents_tieup_list))) {
                    // タイアップ情報のJSON配列を取得する
                    final JSONArray jaTieupList = jo.getJSONArray(super.getString(R.string.api_response_key_contents_tieup_list));

                    // 取り出したタイアップ情報の数だけループする
                    for (int i = 0; i < jaTieupList.length(); i++) {
                        // JSON形式からタイアップ情報を取り出す.
                        final JSONObject joContent = jaTieupList.getJSONObject(i);
                        // Tie-up entries carry only a name and an ID, with no image.
                        final String title = joContent.getString(super.getString(R.string.api_response_key_contents_tieup_name));
                        // getInt throws for a missing or non-numeric ID, ending parsing with the
                        // entries already added.
                        final int tieupId = joContent.getInt(super.getString(R.string.api_response_key_contents_tieup_id));

                        // コンテンツ情報＋種別情報を作成する.
                        SearchEntry se = new SearchEntry(si0, title, tieupId);

                        searchEntryList.add(se);
                    }
                }
            }

            // 受信コンテンツ一覧画面のタイトルにヒット件数を反映する
            final SearchResultFragment fr = getResultReceiver();
            if (fr != null) {
                final String format = super.getString(R.string.title_lyric_search_result_number);
                fr.appendTitleSuffix(String.format(format, cntHitContents));
                fr.maybeShowGoogleSearchAlert(cntHitContents, si0);
                fr.setTotalCount(cntHitContents);
            }

        } catch (JSONException e) {
            DebugLog.logError(getClass().getSimpleName(), e.getMessage());
            e.printStackTrace();

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ContentsSearchLoader.this.getContext(), R.string.msg_receive_data_err, Toast.LENGTH_LONG).show();
                }
            });
        }

        // An empty list comes back when the hit count is zero or the tie-up list key is absent.
        return searchEntryList;
    }

    /**
     * Returns the listener only when it is a SearchResultFragment. Otherwise, including when no
     * listener is set, it returns null, which the parsers treat as nothing to update.
     */
    private SearchResultFragment getResultReceiver() {
        SearchResultFragment fr = null;
        BaseScreenFragment self = super.getListener();
        if (self != null) {
            if (self instanceof SearchResultFragment) {
                fr = (SearchResultFragment) self;
            }
        }
        return fr;
    }
}
