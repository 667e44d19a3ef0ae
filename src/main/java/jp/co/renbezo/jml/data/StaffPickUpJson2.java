/*
 * Converts a configuration response into the staff pick-up list in two steps. buildStaffPickUpJson
 * reads the "config" array and keeps entries whose key starts with "InfoTop", except exactly
 * "InfoTopBanner". It parses each kept entry's value string into an object and returns a
 * {"staff_pickup_list":[...]} string, or null when nothing matched. parseStaffPickUpList takes
 * that string and turns each element into a StaffPickup typed as ranking, lyric or browser by the
 * fields its value holds. Entries that fail to parse are logged and skipped inside the loops,
 * while a malformed top level ends the call with JSONException.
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

public class StaffPickUpJson2 {

    // 入力JSON
    // JSONObject
    //  ├ JSONArray "config"
    //  │  ├ key
    //  │  ├ value ...JSON文字列
    //  │  │    ├ JSONArray "list"
    //  │  │    ├ title
    //  │  │    ├ listTitle
    //  │  │    ├ listMessage
    //  │  │    ├ imageUrl
    //  │  │    ├ selSongNo
    //  │  │    ├ url
    //  │  ├ start_date
    //  │  ├ end_date
    public static String buildStaffPickUpJson(String response) throws JSONException {
        JSONObject jsonObj = new JSONObject(response);
        // A response without a "config" array throws JSONException out of the method, because this
        // read is outside the try.
        JSONArray jsonArray = jsonObj.getJSONArray("config");

        // パース後JSON
        // {"staff_pickup_list":[{},{}, ...]}
        JSONArray conPickUpJsonArray = new JSONArray();

        for (int i = 0; i < jsonArray.length(); ++i) {
            JSONObject tempObj = jsonArray.getJSONObject(i);

            // This read is also outside the try, so a config entry without "key" aborts the whole
            // conversion instead of being skipped.
            String key = tempObj.getString("key");

            if (key != null) {
                // The prefix test keeps "InfoTop1" and "InfoTopBanner2" but drops "InfoTopBanner"
                // itself and anything like "TopInfo1". An entry whose value is not valid JSON is
                // logged and left out.
                try {
                    // "InfoTop"で始まるキーのみ対象とし、「InfoTopBanner」は対象としない
                    if (key.startsWith("InfoTop") && !key.equals("InfoTopBanner")) {
                        String stringVal = tempObj.getString("value");
                        DebugLog.logDebug("StaffPickUpJson", "value = " + stringVal);
                        JSONObject valueObj = null;

                        // The value arrives as a JSON string and is stored as a nested object, so
                        // the output needs no second parse of it.
                        valueObj = new JSONObject(stringVal);

                        // 日付取得
                        String startDate = "";
                        String endDate = "";
                        // Missing dates become empty strings, so every output element has
                        // start_date and end_date.
                        if (tempObj.has("start_date")) {
                            startDate = tempObj.getString("start_date");
                        }
                        if (tempObj.has("end_date")) {
                            endDate = tempObj.getString("end_date");
                        }

                        // パース後JSON構築
                        Map<String, Object> conPickMap = new HashMap<String, Object>();
                        conPickMap.put("key", key);
                        conPickMap.put("value", valueObj);
                        conPickMap.put("start_date", startDate);
                        conPickMap.put("end_date", endDate);
                        JSONObject conPickUpJsonObj = new JSONObject(conPickMap);
                        conPickUpJsonArray.put(conPickUpJsonObj);
                    }
                } catch (JSONException e) {
                    DebugLog.logError("StaffPickUpJson", e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        // When no entry matched, the result is null rather than an empty list;
        // parseStaffPickUpList returns an empty list for null input.
        String staffPickUpJson = null;
        if (conPickUpJsonArray.length() > 0) {
            Map<String, Object> staffPickUpMap = new HashMap<String, Object>();
            staffPickUpMap.put("staff_pickup_list", conPickUpJsonArray);
            staffPickUpJson = new JSONObject(staffPickUpMap).toString();
        }

        return staffPickUpJson;
    }

    public static List<StaffPickup> parseStaffPickUpList(String json) throws JSONException {
        List<StaffPickup> staffPickupList = new ArrayList<StaffPickup>();
        // Null or empty input gives an empty list. Otherwise, a missing "staff_pickup_list" array
        // throws JSONException.
        if (json != null && json.length() > 0) {

            JSONObject pickUpJsonObj = new JSONObject(json);
            JSONArray pickUpJsonArray = pickUpJsonObj.getJSONArray("staff_pickup_list");

            // スタッフピックアップ情報のJSONを1つずつ取り出し
            for (int i = 0; i < pickUpJsonArray.length(); i++) {
                JSONObject jsonObj = pickUpJsonArray.getJSONObject(i);

                StaffPickup staffPickupItem = new StaffPickup();

                // Any JSONException inside this block, such as from a missing "value", "title" or
                // "key", drops only this element, which is logged and not added.
                try {
                    // 内容部分("value")はJSONオブジェクト
                    JSONObject valueObj = jsonObj.getJSONObject("value");
                    // The checks run in the order list, selSongNo, url, and the first field
                    // present decides the type, so a value with both list and url is a ranking. A
                    // value with none of them is still added, without a type.
                    DebugLog.logDebug("DEBUG","value : " + valueObj);

                    // "list"を持つものを最初に判定する
                    if (valueObj.has("list")) {
                        // ランキング
                        staffPickupItem.setList(valueObj.getJSONArray("list"));
                        staffPickupItem.setTitle(valueObj.getString("title"));

                        // listTitle, listMessageはない場合もあるのでチェックする
                        if (valueObj.has("listTitle")) {
                            staffPickupItem.setListTitle(valueObj.getString("listTitle"));
                        }

                        if (valueObj.has("listMessage")) {
                            staffPickupItem.setListMessage(valueObj.getString("listMessage"));
                        }

                        // 画像URLはない場合もあるのでチェックする
                        if (valueObj.has("imageUrl")) {
                            staffPickupItem.setImageUrl(valueObj.getString("imageUrl"));
                        }

                        staffPickupItem.setType(PickUpItem.PickUpType.RANKING_TOP);

                    } else if (valueObj.has("selSongNo")) {
                        // 歌詞
                        staffPickupItem.setSongNo(valueObj.getString("selSongNo"));
                        staffPickupItem.setTitle(valueObj.getString("title"));

                        // 画像URLはない場合もあるのでチェックする
                        if (valueObj.has("imageUrl")) {
                            staffPickupItem.setImageUrl(valueObj.getString("imageUrl"));
                        }

                        staffPickupItem.setType(PickUpItem.PickUpType.LYRIC);

                    } else if (valueObj.has("url")) {
                        // ブラウザ
                        staffPickupItem.setUrl(valueObj.getString("url"));
                        staffPickupItem.setTitle(valueObj.getString("title"));

                        // 画像URLはない場合もあるのでチェックする
                        if (valueObj.has("imageUrl")) {
                            staffPickupItem.setImageUrl(valueObj.getString("imageUrl"));
                        }

                        staffPickupItem.setType(PickUpItem.PickUpType.BROWSER);
                    }

                    // For a missing date, an empty string is first written into the element and
                    // then read back, so the item gets "" as that date.
                    if (jsonObj.has("start_date")) {
                        staffPickupItem.setStartDate(jsonObj.getString("start_date"));
                    } else {
                        jsonObj.put("start_date", "");
                        staffPickupItem.setStartDate(jsonObj.getString("start_date"));
                    }
                    if (jsonObj.has("end_date")) {
                        staffPickupItem.setEndDate(jsonObj.getString("end_date"));
                    } else {
                        jsonObj.put("end_date", "");
                        staffPickupItem.setEndDate(jsonObj.getString("end_date"));
                    }

                    staffPickupItem.setKey(jsonObj.getString("key"));

                    staffPickupList.add(staffPickupItem);

                } catch (JSONException e) {
                    DebugLog.logError("StaffPickUpJson", e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        return staffPickupList;
    }
}
