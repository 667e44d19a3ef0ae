/*
 * Two-step handling of staff pick-up settings. buildStaffPickUpJson takes a raw config document
 * and keeps only entries whose key starts with "RankingPickup". It parses each kept entry's value
 * string into a JSON object and emits {"staff_pickup_list":[…]} with key, value, start_date and
 * end_date, or returns null when no entry qualifies. parseStaffPickUpList reads that form back and
 * turns each entry into a SongInfo2 typed RANKING_TOP, LYRIC or BROWSER by which field its value
 * holds. Bad fields inside an entry are logged and the entry skipped; structural errors throw
 * JSONException.
 */
package jp.co.renbezo.jml.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renbezo.jml.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * StaffPickUp
 */
public class StaffPickUpJson {

    /**
     * Throws JSONException if data is not a JSON object or has no "config" array.
     */
    public static String buildStaffPickUpJson(String data) throws JSONException {
        String result = null;

        JSONObject jsonObj = new JSONObject(data);
        JSONArray config = jsonObj.getJSONArray("config");
        JSONArray pickUpList = new JSONArray();

        for (int i = 0; i < config.length(); i++) {
            // getJSONObject and getString("key") run outside the try, so a non-object element or a
            // missing key aborts the whole call with JSONException.
            JSONObject item = config.getJSONObject(i);
            String key = item.getString("key");
            if (key != null) {
                try {
                    // key の接頭辞を判定
                    if (key.startsWith("RankingPickup")) {
                        // value holds JSON text and is parsed here. A missing or unparseable value
                        // drops only this entry.
                        String strValue = item.getString("value");
                        DebugLog.logError("StaffPickUpJson", "value = " + strValue);
                        JSONObject value = new JSONObject(strValue);

                        // Missing dates become empty strings, so every output entry carries both
                        // date keys.
                        String startDate = "";
                        String endDate = "";
                        if (item.has("start_date")) {
                            startDate = item.getString("start_date");
                        }
                        if (item.has("end_date")) {
                            endDate = item.getString("end_date");
                        }

                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("key", key);
                        map.put("value", value);
                        map.put("start_date", startDate);
                        map.put("end_date", endDate);
                        pickUpList.put(new JSONObject(map));
                    }
                } catch (JSONException e) {
                    DebugLog.logError("StaffPickUpJson", e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        // If nothing qualified, for example when every config key has another prefix, the method
        // returns null instead of an empty list document.
        if (pickUpList.length() > 0) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("staff_pickup_list", pickUpList);
            JSONObject staffPickUpList = new JSONObject(map);
            result = staffPickUpList.toString();
        }

        return result;
    }

    public static List<SongInfo2> parseStaffPickUpList(String data) throws JSONException {
        List<SongInfo2> result = new ArrayList<SongInfo2>();
        // Null or empty input yields an empty list, which covers the null that
        // buildStaffPickUpJson returns. A present document without "staff_pickup_list" throws.
        if (data != null && data.length() > 0) {
            JSONObject jsonObj = new JSONObject(data);
            JSONArray pickUpList = jsonObj.getJSONArray("staff_pickup_list");
            for (int i = 0; i < pickUpList.length(); i++) {
                // This runs outside the try, so a non-object element throws out of the whole
                // parse.
                JSONObject pickUpItem = pickUpList.getJSONObject(i);
                SongInfo2 item = new SongInfo2();
                try {
                    JSONObject value = pickUpItem.getJSONObject("value");
                    // The type is chosen by the first field found, in the order list, selSongNo,
                    // url, so a value holding both list and url becomes RANKING_TOP. A value with
                    // none of them is still added, with its type left unset.
                    if (value.has("list")) {
                        // ランキングTOP
                        item.setList(value.getJSONArray("list"));
                        // Each branch requires a title, and a missing title throws, which skips
                        // this item.
                        item.setTitle(value.getString("title"));
                        if (value.has("listTitle")) {
                            item.setListTitle(value.getString("listTitle"));
                        }
                        if (value.has("listMessage")) {
                            item.setListMessage(value.getString("listMessage"));
                        }
                        if (value.has("imageUrl")) {
                            item.setImageUrl(value.getString("imageUrl"));
                        }
                        item.setType(PickUpItem.PickUpType.RANKING_TOP);
                    }
                    else if (value.has("selSongNo")) {
                        // 歌詞検索結果画面
                        item.setSongNo(value.getString("selSongNo"));
                        item.setTitle(value.getString("title"));
                        if (value.has("imageUrl")) {
                            item.setImageUrl(value.getString("imageUrl"));
                        }
                        item.setType(PickUpItem.PickUpType.LYRIC);
                    }
                    else if (value.has("url")) {
                        // ブラウザ画面
                        item.setUrl(value.getString("url"));
                        item.setTitle(value.getString("title"));
                        if (value.has("imageUrl")) {
                            item.setImageUrl(value.getString("imageUrl"));
                        }
                        item.setType(PickUpItem.PickUpType.BROWSER);
                    }

                    if (pickUpItem.has("start_date")) {
                        item.setStartDate(pickUpItem.getString("start_date"));
                    } else {
                        // The missing date is first written into pickUpItem and then read back, so
                        // the parsed input entry is changed and the item gets "".
                        pickUpItem.put("start_date", "");
                        item.setStartDate(pickUpItem.getString("start_date"));
                    }

                    if (pickUpItem.has("end_date")) {
                        item.setEndDate(pickUpItem.getString("end_date"));
                    } else {
                        pickUpItem.put("end_date", "");
                        item.setEndDate(pickUpItem.getString("end_date"));
                    }

                    // The key is read last, so if it is missing the item is dropped even though
                    // its other fields were already set.
                    item.setKey(pickUpItem.getString("key"));
                    result.add(item);
                } catch (JSONException e) {
                    DebugLog.logError("StaffPickUpJson", e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

}
