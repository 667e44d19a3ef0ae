/*
 * Mutable bean for one pick-up entry. Every field starts null and is filled only through setters.
 * StaffPickUpJson pairs each PickUpType with the fields it uses: list, list title and message for
 * RANKING_TOP, the song number for LYRIC, and the URL for BROWSER. Title, image URL, key and the
 * start and end dates are common to all types. Dates stay raw strings and are never parsed here.
 */
package jp.co.renbezo.jml.data;

import org.json.JSONArray;

/**
 * PickUpData
 */
public class PickUpItem {

    /**
     * Stays null until setType is called. Parsed entries whose value matches none of the known
     * shapes keep a null type.
     */
    private PickUpType type = null;
    private String key = null;
    private String title = null;
    private String imageUrl = null;
    private String url = null;
    private String startDate = null;
    private String endDate = null;
    private String songNo = null;
    /**
     * Raw JSON array of list entries, kept unparsed. StaffPickUpJson sets it only for ranking-type
     * entries.
     */
    private JSONArray list = null;
    private String listTitle = null;
    private String listMessage = null;

    public String getSongNo() {
        return songNo;
    }

    public void setSongNo(String songNo) {
        this.songNo = songNo;
    }

    public JSONArray getList() {
        return list;
    }

    public void setList(JSONArray list) {
        this.list = list;
    }

    public String getListTitle() {
        return listTitle;
    }

    public void setListTitle(String listTitle) {
        this.listTitle = listTitle;
    }

    public String getListMessage() {
        return listMessage;
    }

    public void setListMessage(String listMessage) {
        this.listMessage = listMessage;
    }

    /**
     * Leaves every field null, and nothing has to be set before the getters are used.
     */
    public PickUpItem() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setImageUrl(String url) {
        this.imageUrl = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public PickUpType getType() {
        return type;
    }

    public void setType(PickUpType type) {
        this.type = type;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * 
     * Type
     */
    public enum PickUpType {

        /**
         * ランキングTOP
         */
        RANKING_TOP,

        /**
         * 歌詞検索
         */
        LYRIC,

        /**
         * ブラウザ
         */
        BROWSER
    }

}
