/*
 * Static builders for small JSON payloads. One builds a lyric-link request: a one-element list
 * holding the sequence number as a string plus the song and artist names. The other builds a
 * location request with latitude and longitude passed through as strings.
 */
package jp.co.renbezo.jml.data;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RequestJsonFactory {

    public static JSONObject buildLyricLinkRequest(final int seq, final String songName, final String artistName) {

        JSONArray lyricLinkReqList = new JSONArray();
        Map<String, Object> map = new HashMap<String, Object>();
        // seq is stringified, so 3 gives
        // {"lyricLinkReqList":[{"seq":"3","songName":…,"artistName":…}]}. The list always holds
        // exactly one element.
        map.put("seq", "" + seq);
        map.put("songName", songName);
        map.put("artistName", artistName);
        lyricLinkReqList.put(new JSONObject(map));

        Map<String, Object> map2 = new HashMap<String, Object>();
        map2.put("lyricLinkReqList", lyricLinkReqList);
        JSONObject lyricLinkReq = new JSONObject(map2);
        return lyricLinkReq;
    }

    /**
     * Coordinates are stored as given, with no numeric check.
     */
    public static JSONObject buildLocationRequest(String latitude, String longitude) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("longitude", longitude);
        map.put("latitude", latitude);

        JSONObject locationRequest = new JSONObject(map);
        return locationRequest;
    }

}
