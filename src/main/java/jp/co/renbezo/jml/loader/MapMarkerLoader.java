/*
 * Loader for map markers. getUrl names the endpoint, buildParams adds the API version and the map
 * ID taken from the arguments, and decodeResult turns the JSON response into MarkerOptions. Every
 * response field name comes from a string resource.
 */
package jp.co.renbezo.jml.loader;

import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.endpoint.ApiUrls;
import jp.co.renbezo.jml.fragment.BaseScreenFragment;
import jp.co.renbezo.jml.net.HttpParam;
import jp.co.renbezo.jml.net.TextParam;
import jp.co.renbezo.jml.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地図のマーカーのAPIを呼び出すローダー
 */
public class MapMarkerLoader extends ApiLoader<List<MarkerOptions>> {

    public MapMarkerLoader(final BaseScreenFragment fr) {
        super(fr);
    }

    @Override
    public String getUrl(int id) {
        // The id argument is ignored; every request goes to the same proxy path.
        return ApiUrls.getProxyUrl() + super.getString(R.string.api_url_map_markers);
    }

    @Override
    public List<HttpParam> buildParams(final int id, final Bundle args) {
        // ・API バージョン
        // ・選曲番号（利用者マップは -1）
        final List<HttpParam> httpParams = new ArrayList<>();
        httpParams.add(new TextParam(super.getString(R.string.api_request_key_api_ver), "1.0"));
        // Absent arguments and a missing KEY_ARGUMENT_MAP_ID both send -1.
        httpParams.add(new TextParam(super.getString(R.string.api_request_key_map_markers_sel_song_no),
                (args != null) ? args.getLong("KEY_ARGUMENT_MAP_ID", -1L) : -1L));
        return httpParams;
    }

    /**
     * マーカー一覧（緯度・経度・タイトル・説明）を解析する。解析できない場合は null。
     */
    @Override
    public List<MarkerOptions> decodeResult(int id, Bundle args, String result) {
        if (result == null) {
            return null;
        }
        try {
            // A response without the marker-list key throws JSONException, and the whole result
            // becomes null.
            final JSONArray markers = new JSONObject(result).getJSONArray(super.getString(R.string.api_response_key_map_markers_marker_list));
            final List<MarkerOptions> list = new ArrayList<>();
            for (int i = 0; i < markers.length(); i++) {
                final JSONObject marker = markers.getJSONObject(i);
                // Latitude and longitude use getDouble, so a single marker missing either one
                // turns the whole list into null; title and snippet use optString and become empty
                // strings when absent.
                list.add(new MarkerOptions()
                        .position(new LatLng(marker.getDouble(super.getString(R.string.api_response_key_map_markers_latitude)),
                                marker.getDouble(super.getString(R.string.api_response_key_map_markers_longitude))))
                        .title(marker.optString(super.getString(R.string.api_response_key_map_markers_title)))
                        .snippet(marker.optString(super.getString(R.string.api_response_key_map_markers_snippet))));
            }
            // An empty marker array yields an empty list, not null.
            return list;
        } catch (JSONException e) {
            DebugLog.logError(getClass().getSimpleName(), e.getMessage());
            return null;
        }
    }
}
