/*
 * Turns a JSON array of banner objects from an API response into Banner instances and keeps only
 * those inside their display period. parseBannerList takes the raw response string and turns a
 * JSONException into an empty list. parseBannerArray walks the array and reads required and
 * optional fields by keys held in string resources. It then builds each Banner and filters it with
 * isStarted and isEnded.
 */
package jp.co.renbezo.jml.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.Banner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * バナーを解析します。
 *
 */
public class BannerUtil {
    /**
     * バナーの情報をJSONから解析し、Bannerインスタンスを生成します。
     */
    public static class BannerParser {
        /**
         * バナーリストを解析し、バナーを作成します。
         *
         * @param response レスポンス
         * @return バナーリスト
         */
        public static List<Banner> parseBannerList(String response) {
            // A null or empty response yields an empty list instead of an exception.
            if ((response != null) && (!response.isEmpty())) {
                // HTTP通信後のレスポンスの解析をおこなう
                try {
                    JSONArray found = new JSONArray(response);
                    // A JSONException discards the whole response, so one bad entry empties the
                    // list. This happens when the text is not an array or when a banner lacks a
                    // required field.
                    return parseBannerArray(found);
                } catch (JSONException e) {
                    Log.e(BannerParser.class.getSimpleName(), e.getMessage());
                    e.printStackTrace();
                    return new ArrayList<Banner>();
                }
            } else {
                return new ArrayList<Banner>();
            }
        }

        /**
         * バナーリストを解析し、バナーを作成します。
         *
         * @param found 解析するJSON
         * @return バナーリスト
         */
        public static List<Banner> parseBannerArray(JSONArray found) throws JSONException {
            List<Banner> banners = new ArrayList<Banner>();
            try {
                String title;
                String startDate;
                String endDate;
                String linkUrl;

                for (int i = 0; i < found.length(); i++) {
                    JSONObject bannerJsonObj = found.getJSONObject(i);

                    // The image URL and the value under the top_banner_url key are required.
                    // getString throws a JSONException when either is missing, and the
                    // IllegalArgumentException handler below does not catch it, so it leaves this
                    // method.
                    String imageUrl = bannerJsonObj.getString(ResourceUtil.getString(R.string.api_response_key_get_config_info_top_banner_image_url));
                    String botUrl = bannerJsonObj.getString(ResourceUtil.getString(R.string.api_response_key_get_config_info_top_banner_url));

                    // The other four fields are optional and fall back to an empty string when
                    // their key is absent.
                    if (bannerJsonObj.has(ResourceUtil.getString(R.string.api_response_key_get_config_info_top_banner_title))) {
                        title = bannerJsonObj.getString(ResourceUtil.getString(R.string.api_response_key_get_config_info_top_banner_title));
                    } else {
                        title = "";
                    }
                    if (bannerJsonObj.has(ResourceUtil.getString(R.string.api_response_key_get_config_info_top_banner_start_date))) {
                        startDate = bannerJsonObj.getString(ResourceUtil.getString(R.string.api_response_key_get_config_info_top_banner_start_date));
                    } else {
                        startDate = "";
                    }
                    if (bannerJsonObj.has(ResourceUtil.getString(R.string.api_response_key_get_config_info_top_banner_end_date))) {
                        endDate = bannerJsonObj.getString(ResourceUtil.getString(R.string.api_response_key_get_config_info_top_banner_end_date));
                    } else {
                        endDate = "";
                    }
                    if (bannerJsonObj.has(ResourceUtil.getString(R.string.api_response_key_get_config_info_top_banner_id))) {
                        linkUrl = bannerJsonObj.getString(ResourceUtil.getString(R.string.api_response_key_get_config_info_top_banner_id));
                    } else {
                        linkUrl = "";
                    }

                    // The array index i is the banner's first builder argument, so the values
                    // follow array positions and skip numbers wherever entries are filtered out.
                    Banner banner = new Banner.BannerBuilder(i, imageUrl, botUrl)
                            .withLabel(title)
                            .withStartDate(startDate)
                            .withEndDate(endDate)
                            .withLinkUrl(linkUrl)
                            .build();
                    // Only banners whose start has passed and whose end has not are kept. An entry
                    // that has already ended is dropped, but its index is still used up.
                    if ((banner.isStarted()) && (!banner.isEnded())) {
                        banners.add(banner);
                    }
                }

            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException raised while building stops the loop, and the
                // banners collected before it are still returned.
                Log.e(BannerParser.class.getSimpleName(), e.getMessage());
                e.printStackTrace();
            }
            return banners;
        }

        private BannerParser() {
            // ユーティリティメソッドしかないので、インスタンスを作らせないようにします。
        }
    }

}
