/*
 * Turns JSON responses from the lyric APIs into app objects, and holds a few small helpers.
 * parseLyricData reads a content-detail JSON string and a lyric-list JSON string from a map and
 * folds them into a SongInfo wrapped in a MessageContent. parseTieupResponse turns a tie-up
 * response into a sequence number and a list of LyricSegment. Every JSON key is looked up through
 * string resources on the application context from JmlApplication, so that context must be
 * available before any parser runs. The remaining methods format list fields as text, pick a
 * screen orientation from preferences, and test single bits of a status value.
 */
package jp.co.renbezo.jml.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.text.Html;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.MessageContent;
import jp.co.renbezo.jml.data.SongInfo;
import jp.co.renbezo.jml.db.LyricSegment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; nothing here keeps state between calls.
 */
public final class LyricUtil {

    private static final String TAG = "LyricUtil";

    /**
     * データを取得する。
     *
     * @param lyricData API通信結果のJSONデータ
     * @return データ部分
     */
    public static MessageContent parseLyricData(HashMap<Integer, String> lyricData) {
        // Stays null unless every step below succeeds. Any exception in the try block, including a
        // missing required JSON key or a null map, is caught at the end, and the method then
        // returns null.
        MessageContent messageContent = null;
        try {
            // All JSON key names are resolved from string resources through this context rather
            // than written inline.
            final Context context = JmlApplication.getAppContext();
            byte[] imageBytes = null;
            String serviceType;
            String statusCode;

            // タイトル情報
            String songName = "";
            String songNameRuby = "";
            String artistName = "";
            String artistNameRuby = "";
            // -1 remains as the song number when the map has no content-detail entry at key 0.
            long songNo = -1;

            // 詳細情報
            String packageName = "";
            String packageNameRuby = "";
            String janCode = "";
            String tieupName = "";
            String lyricist = "";
            String composer = "";
            String genreName = "";

            // Navi情報
            String naviGroupId = "";
            String interactionSongNoB = "";
            String interactionSongNoC = "";
            // 歌詞あり
            boolean hasPlainLyrics = false;
            // タイムシンク歌詞あり
            boolean hasSyncLyrics = false;
            // カラオケ歌詞あり
            boolean hasRubiLyrics = false;
            // 歌詞テロップ非表示
            boolean lyricTelopHide = true;
            // Youtubeの動画ID
            String youtubeMovieId = null;
            // ずらし時間
            int lyricSyncShiftTime = 0;
            // Sタイトル
            String sLyrics = "";
            // Aタイトル
            String aLyrics = "";
            // タイムシンク歌詞
            String bLyrics = "";
            // Key 0 of the map carries the content-detail JSON; when it is null or empty this
            // block is skipped and the title and detail fields keep their defaults (empty strings,
            // song number -1, telop hidden). Each getString, getLong, getJSONObject and
            // getJSONArray here throws JSONException for a missing key, which aborts the whole
            // parse.
            if (lyricData.get(0) != null && !lyricData.get(0).isEmpty()) {
                JSONObject jsonObject = new JSONObject(lyricData.get(0));

                // 楽曲番号
                songNo = jsonObject.getLong(
                        context.getString(R.string.api_response_key_contents_detail_sel_song_no));
                // 楽曲名
                songName = jsonObject.getString(
                        context.getString(R.string.api_response_key_contents_detail_song_name));
                // 楽曲名カナ
                songNameRuby = jsonObject.getString(
                        context.getString(R.string.api_response_key_contents_detail_song_name_ruby));

                // Artist name and its reading come from a nested object, not from the top level.
                JSONObject artistInfoObject = jsonObject.getJSONObject(
                        context.getString(R.string.api_response_key_contents_detail_artist_info));
                // アーティスト名
                artistName = artistInfoObject.getString(
                        context.getString(R.string.api_response_key_contents_detail_artist_name));
                // アーティスト名(カナ)
                artistNameRuby = artistInfoObject.getString(
                        context.getString(R.string.api_response_key_contents_detail_artist_name_ruby));

                JSONArray albumListArray = jsonObject.getJSONArray(
                        context.getString(R.string.api_response_key_contents_detail_album_list));
                // Album fields are joined with tabs, and the three builders advance together, so
                // the n-th tab-separated item of each string belongs to the same album. For albums
                // named A and B the package name becomes A, a tab, then B; an empty album list
                // gives empty strings.
                StringBuilder packageNameBuilder = new StringBuilder();
                StringBuilder packageNameRubyBuilder = new StringBuilder();
                StringBuilder janCodeBuilder = new StringBuilder();
                JSONObject album;
                for (int i = 0; i < albumListArray.length(); i++) {
                    album = albumListArray.getJSONObject(i);
                    // パッケージ名
                    packageNameBuilder.append(album.getString(
                            context.getString(R.string.api_response_key_contents_detail_package_name)));
                    // パッケージ名(カナ)
                    packageNameRubyBuilder.append(album.getString(
                            context.getString(R.string.api_response_key_contents_detail_package_name_ruby)));
                    // アルバム情報
                    janCodeBuilder.append(album.getString(
                            context.getString(R.string.api_response_key_contents_detail_jan_cd)));
                    // アルバム一覧の最後のデータでない場合
                    if (i != albumListArray.length() - 1) {
                        packageNameBuilder.append("\t");
                        packageNameRubyBuilder.append("\t");
                        janCodeBuilder.append("\t");
                    }
                }

                // パッケージ
                packageName = packageNameBuilder.toString();
                // パッケージ名(カナ)
                packageNameRuby = packageNameRubyBuilder.toString();
                // アルバム情報
                janCode = janCodeBuilder.toString();

                // Tie-up names, unlike album fields, are joined with a comma and a space: names X
                // and Y give "X, Y".
                JSONArray tieupListArray = jsonObject.getJSONArray(
                        context.getString(R.string.api_response_key_contents_detail_tieup_list));
                StringBuilder tieupNameBuilder = new StringBuilder();
                JSONObject tieup;
                for (int i = 0; i < tieupListArray.length(); i++) {
                    tieup = tieupListArray.getJSONObject(i);
                    // タイアップ情報
                    tieupNameBuilder.append(tieup.getString(
                            context.getString(R.string.api_response_key_contents_detail_tieup_name)));
                    // タイアップ情報の最後のデータでない場合
                    if (i != tieupListArray.length() - 1) {
                        tieupNameBuilder.append(", ");
                    }
                }

                // タイアップ情報
                tieupName = tieupNameBuilder.toString();
                // 作詞者情報
                lyricist = jsonObject.getString(
                        context.getString(R.string.api_response_key_contents_detail_lyricist));
                // 作曲者情報
                composer = jsonObject.getString(
                        context.getString(R.string.api_response_key_contents_detail_composer));

                // Genres are joined the same way as tie-ups; an empty genre list leaves genreName
                // empty.
                JSONArray genreListArray = jsonObject.getJSONArray(
                        context.getString(R.string.api_response_key_contents_detail_genre_list));
                StringBuilder genreNameBuilder = new StringBuilder();
                JSONObject genre;
                for (int i = 0; i < genreListArray.length(); i++) {
                    genre = genreListArray.getJSONObject(i);
                    // ジャンル情報
                    genreNameBuilder.append(genre.getString(
                            context.getString(R.string.api_response_key_contents_detail_genre_name)));
                    // ジャンル情報の最後のデータでない場合
                    if (i != genreListArray.length() - 1) {
                        genreNameBuilder.append(", ");
                    }
                }
                // ジャンル情報
                genreName = genreNameBuilder.toString();

                // Each interaction entry is routed by its app ID; entries with any other ID are
                // ignored.
                JSONArray interactionListArray = jsonObject.getJSONArray(
                        context.getString(R.string.api_response_key_contents_detail_interaction_list));
                JSONObject interaction;
                for (int i = 0; i < interactionListArray.length(); i++) {
                    interaction = interactionListArray.getJSONObject(i);

                    String currentApId = interaction.getString(
                            context.getString(R.string.api_response_key_contents_detail_app_id));

                    // The emptiness checks make the first non-empty value per app ID win: if two
                    // entries carry ID 0000300 with song numbers 11 and 22, interactionSongNoB
                    // stays 11. An earlier empty value can still be replaced by a later one.
                    if (currentApId.equals("0000200")
                            && (naviGroupId == null || naviGroupId.isEmpty())) {
                        naviGroupId = interaction.getString(
                                context.getString(R.string.api_response_key_contents_detail_interaction_navi_group_id));
                    } else if (currentApId.equals("0000300")
                            && (interactionSongNoB == null || interactionSongNoB.isEmpty())) {
                        interactionSongNoB = interaction.getString(
                                context.getString(R.string.api_response_key_contents_detail_interaction_sel_song_no));
                    } else if (currentApId.equals("0000400")
                            && (interactionSongNoC == null || interactionSongNoC.isEmpty())) {
                        interactionSongNoC = interaction.getString(
                                context.getString(R.string.api_response_key_contents_detail_interaction_sel_song_no));
                    }
                }

                // 外部リンク情報
                if (jsonObject.has(
                        context.getString(R.string.api_response_key_lyric_outside_url_info))) {
                    JSONObject outsideUrlInfoObject = jsonObject.getJSONObject(
                            context.getString(R.string.api_response_key_lyric_outside_url_info));
                    // Youtube情報
                    if (outsideUrlInfoObject.has(
                            context.getString(R.string.api_response_key_lyric_youtube_info))) {
                        JSONObject youtubeInfoObject = outsideUrlInfoObject.getJSONObject(
                                context.getString(R.string.api_response_key_lyric_youtube_info));
                        // The telop stays hidden unless the display flag is exactly the string 1;
                        // a flag of 0, any other text, or no flag at all keeps lyricTelopHide
                        // true.
                        if (youtubeInfoObject.has(
                                context.getString(R.string.api_response_key_lyric_disp_flg))) {
                            // 表示フラグ
                            lyricTelopHide = !"1".equals(youtubeInfoObject.getString(
                                    context.getString(R.string.api_response_key_lyric_disp_flg)));
                        }
                        // Movie ID and shift time are read only when the telop is shown, so with a
                        // hidden telop youtubeMovieId stays null and lyricSyncShiftTime stays 0
                        // even when the response carries them.
                        if (!lyricTelopHide) {
                            // Youtube
                            if (youtubeInfoObject.has(
                                    context.getString(R.string.api_response_key_lyric_movie_id))) {
                                youtubeMovieId = youtubeInfoObject.getString(
                                        context.getString(R.string.api_response_key_lyric_movie_id));
                            }
                            // ずらし時間
                            if (youtubeInfoObject.has(context.getString(R.string.api_response_key_lyric_lyricsync_shift_time))) {
                                // The shift time arrives as a string; text that is not an integer
                                // is logged and the value stays 0 instead of aborting the parse,
                                // so "-150" gives -150 while "abc" gives 0.
                                try {
                                    lyricSyncShiftTime = Integer.parseInt(youtubeInfoObject.getString(
                                            context.getString(R.string.api_response_key_lyric_lyricsync_shift_time)));
                                } catch (NumberFormatException e) {
                                    Log.e(TAG, e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }

            // Key 1 carries the lyric-list JSON. It is processed independently of key 0, so lyrics
            // can be filled while the song fields keep their defaults.
            if (lyricData.get(1) != null && !lyricData.get(1).isEmpty()) {
                JSONObject jsonObject = new JSONObject(lyricData.get(1));
                JSONArray lyricListArray = jsonObject.getJSONArray(
                        context.getString(R.string.api_response_key_lyric_lyric_list));
                JSONObject lyricObject;
                // Each entry must carry a service type and a status code. Entries are processed in
                // list order, and that order decides which text and flags survive.
                for (int i = 0; i < lyricListArray.length(); i++) {
                    lyricObject = lyricListArray.getJSONObject(i);

                    // サービスタイプを取得
                    serviceType = lyricObject.getString(
                            context.getString(R.string.api_response_key_lyric_service_type));
                    // ステータスコードを取得
                    statusCode = lyricObject.getString(
                            context.getString(R.string.api_response_key_lyric_status_code));
                    // ステータスコードが1の場合
                    if (statusCode.equals("1")) {
                        switch (serviceType) {
                            case "003000101":
                                // For 003000101 only the first non-empty value is kept, while a
                                // non-empty 003000901 entry overwrites. Whether the 003000901
                                // entry comes before or after, its text therefore ends up in
                                // sLyrics.
                                if (sLyrics == null || sLyrics.isEmpty()) {
                                    String currentSLyrics = lyricObject.getString(
                                            context.getString(R.string.api_response_key_lyric_lyric));
                                    // 取得したレコードがnull,もしくは空でない時
                                    if (currentSLyrics != null && !currentSLyrics.isEmpty()) {
                                        sLyrics = currentSLyrics;
                                    }
                                }
                                break;
                            case "003000902":
                                // 003000902 follows the same first-wins rule for aLyrics and marks
                                // plain lyrics as present; a 003000905 entry below can still
                                // replace it.
                                if (aLyrics == null || aLyrics.isEmpty()) {
                                    String currentALyrics = lyricObject.getString(
                                            context.getString(R.string.api_response_key_lyric_lyric));
                                    // 取得したレコードがnull,もしくは空でない時
                                    if (currentALyrics != null && !currentALyrics.isEmpty()) {
                                        aLyrics = currentALyrics;
                                        hasPlainLyrics = true;
                                    }
                                }
                                break;
                            case "003000903":
                                // Unlike the first-wins cases, 003000903 keeps the last non-empty
                                // value in the list.
                                String currentBLyrics = lyricObject.getString(
                                        context.getString(R.string.api_response_key_lyric_lyric));
                                if (currentBLyrics != null && !currentBLyrics.isEmpty()) {
                                    bLyrics = currentBLyrics;
                                    hasSyncLyrics = true;
                                }
                                break;
                            case "003000904":
                                String currentLyricLyrics = lyricObject.getString(
                                        context.getString(R.string.api_response_key_lyric_lyric));
                                // An empty entry continues the enclosing for loop, not just the
                                // switch, so imageBytes and hasRubiLyrics keep whatever earlier
                                // entries set.
                                if (currentLyricLyrics == null || currentLyricLyrics.length() == 0) {
                                    continue;
                                }
                                // The lyric field here is Base64 text, decoded with Apache Commons
                                // Codec into the raw bytes that become the message image; the last
                                // non-empty 003000904 entry wins.
                                imageBytes = org.apache.commons.codec.binary.Base64.decodeBase64(currentLyricLyrics);
                                hasRubiLyrics = true;
                                break;
                            case "003000901":
                                // 進化版Sタイトルの場合、取得済みのSタイトルを上書きする
                                String currentEvolutionSLyrics = lyricObject.getString(
                                        context.getString(R.string.api_response_key_lyric_lyric));
                                // 取得したレコードがnull,もしくは空でない時
                                if (currentEvolutionSLyrics != null
                                        && currentEvolutionSLyrics.length() != 0) {
                                    sLyrics = currentEvolutionSLyrics;
                                }
                                break;
                            case "003000905":
                                // 進化版Aタイトルの場合、取得済みのAタイトルを上書きする
                                String currentEvolutionALyrics = lyricObject.getString(
                                        context.getString(R.string.api_response_key_lyric_lyric));
                                // 取得したレコードがnull,もしくは空でない時
                                if (currentEvolutionALyrics != null
                                        && currentEvolutionALyrics.length() != 0) {
                                    // Like 003000901 for sLyrics, a non-empty 003000905 entry
                                    // replaces aLyrics whatever came first.
                                    aLyrics = currentEvolutionALyrics;
                                    hasPlainLyrics = true;
                                }
                                break;
                            default:
                                // NOP
                                break;
                        }
                    } else if (statusCode.equals("2")) {
                        // ステータスコードが2の場合
                        switch (serviceType) {
                            // Status 2 only clears the presence flag for the service type and
                            // leaves any text already collected. Flags follow list order, so a
                            // 003000902 entry with status 1 followed by a 003000905 entry with
                            // status 2 ends with hasPlainLyrics false while aLyrics still holds
                            // the text.
                            case "003000902":
                            case "003000905":
                                hasPlainLyrics = false;
                                break;
                            case "003000903":
                                hasSyncLyrics = false;
                                break;
                            case "003000904":
                                hasRubiLyrics = false;
                                break;
                            default:
                                break;
                        }

                    } else if (statusCode.equals("3")) {
                        // ステータスコードが3の場合
                        switch (serviceType) {
                            // Status 3 sets the presence flag without reading any text, so a flag
                            // can be true while the matching string is still empty. Any status
                            // code other than 1, 2 or 3 is ignored.
                            case "003000902":
                            case "003000905":
                                hasPlainLyrics = true;
                                break;
                            case "003000903":
                                hasSyncLyrics = true;
                                break;
                            case "003000904":
                                hasRubiLyrics = true;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            // All collected values go into the builder even when a block was skipped, so an empty
            // map yields a SongInfo with song number -1, empty strings and a hidden telop rather
            // than null.
            SongInfo songInfo = new SongInfo.SongInfoBuilder(songNo)
                    .setSongName(songName)
                    .setSongNameRuby(songNameRuby)
                    .setArtistName(artistName)
                    .setArtistNameRuby(artistNameRuby)
                    .setPackageName(packageName)
                    .setPackageNameRuby(packageNameRuby)
                    .setJanCode(janCode)
                    .setTieupName(tieupName)
                    .setGenreName(genreName)
                    .setLyricist(lyricist)
                    .setComposer(composer)
                    .setNaviGroupId(naviGroupId)
                    .setInteractionSongNoB(interactionSongNoB)
                    .setInteractionSongNoC(interactionSongNoC)
                    .setHasPlainLyrics(hasPlainLyrics)
                    .setHasSyncLyrics(hasSyncLyrics)
                    .setHasRubiLyrics(hasRubiLyrics)
                    .setLyricTelopHide(lyricTelopHide)
                    .setYoutubeMovieId(youtubeMovieId)
                    .setLyricSyncShiftTime(lyricSyncShiftTime)
                    .build();

            // Lyric strings are parsed as HTML, so markup in the response becomes styled text and
            // the empty-string defaults give empty Spanned values. The image stays null when no
            // 003000904 entry had data.
            messageContent = new MessageContent.MessageContentBuilder(songInfo)
                    .setTitle(Html.fromHtml(sLyrics))
                    .setBody(Html.fromHtml(aLyrics))
                    .setFooter(Html.fromHtml(bLyrics))
                    .setImage(imageBytes)
                    .build();

        } catch (Exception e) {
            // Any failure, including a JSONException from a missing key, is only logged, and the
            // method returns null, so callers must handle a null result.
            DebugLog.logDebug(TAG, e.getMessage());
            e.printStackTrace();
        }
        return messageContent;
    }

    /**
     * パッケージ情報をフォーマットする。
     *
     * @param jsonObject 歌詞APIのjsonObject
     * @return フォーマットされたStringオブジェクト
     */
    public static String getPackageNames(JSONObject jsonObject) {
        // Returns an empty string for a null object, a missing album-list key or a JSON error, and
        // also when the album list is empty.
        if (jsonObject != null) {
            try {
                final Context context = JmlApplication.getAppContext();
                // This uses different key resources from parseLyricData and joins names with a
                // comma and a space instead of tabs: albums A and B give "A, B".
                String packageKey = context.getString(R.string.api_response_key_album_list);
                if (jsonObject.has(packageKey)) {
                    StringBuilder packageNameBuilder = new StringBuilder();
                    JSONArray albumListArray = jsonObject.getJSONArray(packageKey);
                    JSONObject album;
                    for (int i = 0; i < albumListArray.length(); i++) {
                        album = albumListArray.getJSONObject(i);

                        // An album lacking the package-name key throws, which drops the names
                        // already gathered and returns an empty string.
                        packageNameBuilder.append(album.getString(
                                context.getString(R.string.api_response_key_package_name)));

                        // アルバム一覧の最後のデータでない場合
                        if (i != albumListArray.length() - 1) {
                            packageNameBuilder.append(", ");
                        }
                    }
                    return packageNameBuilder.toString();
                }
            } catch (JSONException e) {
                DebugLog.logDebug(TAG, e.getMessage());
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * タイアップ情報をフォーマットする。
     *
     * @param jsonObject 歌詞APIのjsonObject
     * @return フォーマットされたStringオブジェクト
     */
    public static String getTieupNames(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                final Context context = JmlApplication.getAppContext();
                // Same rules as getPackageNames: the list key is optional, but each entry must
                // carry a tie-up name, or the whole result falls back to an empty string.
                String tieupKey = context.getString(R.string.api_response_key_tieup_list);
                if (jsonObject.has(tieupKey)) {
                    StringBuilder tieupNameBuilder = new StringBuilder();
                    JSONArray tieupListArray = jsonObject.getJSONArray(tieupKey);
                    JSONObject tieup;
                    for (int i = 0; i < tieupListArray.length(); i++) {
                        tieup = tieupListArray.getJSONObject(i);

                        tieupNameBuilder.append(tieup.getString(
                                context.getString(R.string.api_response_key_tieup_name)));
                        // タイアップ一覧の最後のデータでない場合
                        if (i != tieupListArray.length() - 1) {
                            tieupNameBuilder.append(", ");
                        }
                    }
                    return tieupNameBuilder.toString();
                }
            } catch (JSONException e) {
                DebugLog.logDebug(TAG, e.getMessage());
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * サムネイルURLをフォーマットする。
     *
     * @param jsonObject 歌詞APIのjsonObject
     * @return フォーマットされたStringオブジェクト
     */
    public static String getThumbnailUrl(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                final Context context = JmlApplication.getAppContext();
                String commonYoutubeInfoKey = context.getString(R.string.api_response_key_lyric_common_youtube_info);
                // Only the outer YouTube info object is optional; if it exists without a thumbnail
                // URL key, getString throws and the method returns an empty string after logging.
                if (jsonObject.has(commonYoutubeInfoKey)) {
                    JSONObject commonYoutubeInfoObject = jsonObject.getJSONObject(commonYoutubeInfoKey);
                    return commonYoutubeInfoObject.getString(
                            context.getString(R.string.api_response_key_lyric_common_thumbnail_url));
                }
            } catch (JSONException e) {
                DebugLog.logDebug(TAG, e.getMessage());
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * タイアップAPIのレスポンスから歌詞情報を取得する。
     *
     * @param response タイアップAPIのレスポンス
     */
    public static Pair<Integer, List<LyricSegment>> parseTieupResponse(Context context,
            String response) {
        // Segments are appended in the order of the song-number list.
        List<LyricSegment> segments = new ArrayList<>();
        int music;

        try {
            // Malformed response text throws JSONException here, and the method then returns null.
            JSONArray tieupArray = new JSONObject(response).getJSONArray(JmlApplication.getAppContext().getString(R.string.api_response_key_lyric_link_res_list));
            // Only the first element of the response list is read; an empty list makes
            // getJSONObject(0) throw, which returns null like any other JSON error.
            JSONObject tieupObject = tieupArray.getJSONObject(0);
            // The seq value of that first element becomes the first half of the returned pair; it
            // is required, so a missing key returns null.
            music = tieupObject.getInt(JmlApplication.getAppContext().getString(R.string.api_response_key_seq));
            JSONArray tieupArr = tieupObject.getJSONArray(JmlApplication.getAppContext().getString(R.string.api_response_key_sel_song_no_list));
            for (int i = 0; i < tieupArr.length(); i++) {
                JSONObject lyricObject = tieupArr.getJSONObject(i);
                // Entries without a song number are skipped; entries that have one must also carry
                // name, reading, artist and artist reading, or the whole parse returns null.
                if (lyricObject.has(JmlApplication.getAppContext().getString(R.string.api_response_key_sel_song_no))) {
                    int lyric = lyricObject.getInt(JmlApplication.getAppContext().getString(R.string.api_response_key_sel_song_no));
                    String songName = lyricObject.getString(JmlApplication.getAppContext().getString(R.string.api_response_key_song_name));
                    String songNameRuby = lyricObject.getString(JmlApplication.getAppContext().getString(R.string.api_response_key_song_name_ruby));
                    String artistName = lyricObject.getString(JmlApplication.getAppContext().getString(R.string.api_response_key_artist_name));
                    String artistNameRuby = lyricObject.getString(JmlApplication.getAppContext().getString(R.string.api_response_key_artist_name_ruby));
                    // Song numbers of zero or below are skipped after their fields have been read.
                    if (lyric > 0) {
                        // A builder is made for each qualifying entry with its song number and
                        // four name fields before the flags are added.
                        LyricSegment.LyricSongBuilder builder = new LyricSegment.LyricSongBuilder(lyric).setTitle(songName).setTitleKana(songNameRuby).setArtist(artistName).setArtistKana(artistNameRuby);
                        JSONArray lyricArray = lyricObject.getJSONArray(JmlApplication.getAppContext().getString(R.string.api_response_key_service_type_list));
                        for (int j = 0; j < lyricArray.length(); j++) {
                            JSONObject typeObject = lyricArray.getJSONObject(j);
                            String type = typeObject.getString(JmlApplication.getAppContext().getString(R.string.api_response_key_service_type));
                            // Service types map to builder flags: 003000902 or 003000905 set
                            // setHasRuby, 003000903 sets setHasTrans, 003000904 sets setHasSync.
                            // Other types are ignored, and duplicates just set the same flag
                            // again.
                            if (type.equals("003000902")
                                    || type.equals("003000905")) {
                                builder.setHasRuby(true);
                            } else if (type.equals("003000903")) {
                                builder.setHasTrans(true);
                            } else if (type.equals("003000904")) {
                                builder.setHasSync(true);
                            }
                        }
                        segments.add(builder.build());
                        DebugLog.logError("setTieupResponse", "music = " + music + "  lyric = " + lyric);
                    }
                }
            }
        } catch (JSONException e) {
            DebugLog.logError("setTieupResponse", e.toString());
            return null;
        }
        // The pair holds seq and the segments; the list may be empty when no entry qualified,
        // while a null result signals a JSON error.
        return Pair.create(music, segments);
    }

    /**
     * 歌詞表示設定の値を取得する。
     *
     * @param context {@link Context}
     * @return 設定画面から変更された現在のアプリ全体の設定
     */
    public static int getSettingValue(Context context) {
        int appSetting;
        final int lsSetting = AppPreferences.getLsOrientationSetting(context);
        // A stored orientation setting of 0 maps to SCREEN_ORIENTATION_UNSPECIFIED, leaving
        // orientation to the system; any other value defers to the separately stored app setting,
        // which is returned as is.
        if (lsSetting == 0) {
            appSetting = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        } else {
            appSetting = AppPreferences.getLsOrientationAppliSetting(context);
        }
        return appSetting;
    }

    /**
     * 指定したbitがONか判定。
     *
     * @param status ステータス
     * @return ONの場合はtrue、それ以外はfalse
     */
    public static boolean isBit4Set(int status) {
        // Masks with 0x04, so the name counts the bit by its value, not its position: status 6
        // (binary 110) returns true, status 8 returns false.
        return (status & 0x04) == 0x04;
    }

    /**
     * 指定したbitがONか判定
     *
     * @param status ステータス
     * @return ONの場合はtrue、それ以外はfalse
     */
    public static boolean isBit8Set(int status) {
        // Mask 0x08: status 12 (binary 1100) returns true, status 7 returns false.
        return (status & 0x08) == 0x08;
    }

    /**
     * 指定したbitがONか判定
     *
     * @param status ステータス
     * @return ONの場合はtrue、それ以外はfalse
     */
    public static boolean isBit16Set(int status) {
        // Mask 0x10, value 16: status 48 returns true, status 15 returns false.
        return (status & 0x10) == 0x10;
    }
}
