/*
 * Converts a list of RankedSong objects to and from JSON text whose root object holds a
 * ranking_list array with one object per song. toJson reads every field through the getters.
 * parseRankingList fills a new RankedSong through its set-once setters using the same twelve keys,
 * so text written by one method can be read by the other.
 */
package jp.co.renbezo.jml.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ランキングをJSON管理しているとして、JSON変換を行う。
 */
public class RankingJson {

    /**
     * {@link jp.co.renbezo.jml.data.RankedSong}リストからのJSONコード生成
     *
     * @param list {@link jp.co.renbezo.jml.data.RankedSong}リスト
     * @return JSONテキスト リストが null または空なら null
     */
    public static String toJson(List<RankedSong> list) {
        if (list == null || list.size() == 0) {
            return null;
        }

        JSONArray songs = new JSONArray();
        for (RankedSong song: list) {
            Map<String, Object> songRank = new HashMap<String, Object>();

            // getSongId, getRank, getPreRank and the three flag getters return primitives, so
            // every song passed in must have those values set.
            songRank.put("id", song.getSongId());
            songRank.put("title", song.getTitle());
            songRank.put("artist", song.getArtist());
            songRank.put("tieup", song.getTieup());
            songRank.put("album", song.getAlbum());
            songRank.put("rank", song.getRank());
            songRank.put("pre_rank", song.getPreRank());
            songRank.put("data", song.getDataPath());
            songRank.put("has_translation", song.getHasTranslation());
            songRank.put("has_ruby", song.getHasRuby());
            songRank.put("has_lyricsync", song.getHasLyricSync());
            songRank.put("thumbnail_url", song.getThumbnailUrl());
            // Each map becomes its own JSONObject, appended to the array in list order, and
            // parseRankingList keeps that order.
            songs.put(new JSONObject(songRank));
        }

        Map<String, Object> rankingList = new HashMap<String, Object>();
        rankingList.put("ranking_list", songs);

        JSONObject jsonObj = new JSONObject(rankingList);
        return jsonObj.toString();
    }

    /**
     * String型のJSONコードから{@link jp.co.renbezo.jml.data.RankedSong}のリストを生成します。
     * @param rankingString ランキングのJSON収録テキスト
     * @return ランキングのリスト
     * @throws JSONException
     */
    public static List<RankedSong> parseRankingList(String rankingString) throws JSONException {
        List<RankedSong> resultList = new ArrayList<>();

        // A missing key or a value of the wrong type makes the org.json getters throw
        // JSONException. One bad entry therefore fails the whole parse instead of being skipped.
        JSONObject jsonObj = new JSONObject(rankingString);
        JSONArray songs = jsonObj.getJSONArray("ranking_list");
        for (int i = 0; i < songs.length(); i++) {
            JSONObject item = songs.getJSONObject(i);
            // A new empty RankedSong is used for each entry, so each set-once setter finds its
            // field undefined and takes the value.
            RankedSong song = new RankedSong();
            song.setSongId(item.getLong("id"));
            song.setTitle(item.getString("title"));
            song.setArtist(item.getString("artist"));
            song.setTieup(item.getString("tieup"));
            song.setAlbum(item.getString("album"));
            song.setRank(item.getInt("rank"));
            song.setPreRank(item.getInt("pre_rank"));
            song.setDataPath(item.getString("data"));
            song.setHasTranslation(item.getBoolean("has_translation"));
            song.setHasRuby(item.getBoolean("has_ruby"));
            song.setHasLyricSync(item.getBoolean("has_lyricsync"));
            song.setThumbnailUrl(item.getString("thumbnail_url"));

            resultList.add(song);
        }
        return resultList;
    }
}
