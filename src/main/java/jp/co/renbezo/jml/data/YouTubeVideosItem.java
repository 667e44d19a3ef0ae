/*
 * Holds one video's details as strings, mostly through plain getters and setters. Two setters
 * derive display text: setViewCount inserts thousands separators, and setIsoDuration keeps the raw
 * ISO 8601 duration and stores clock-style text built by parseDuration. The Parcelable support
 * writes eight string fields in a fixed order, and the Parcel constructor reads them back in that
 * same order.
 */
package jp.co.renbezo.jml.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class YouTubeVideosItem implements Parcelable {

    //動画ID
    private String videoId = null;
    //動画タイトル
    private String title = null;
    //チャンネルID
    private String channelId = null;
    //チャンネルタイトル
    private String channelTitle = null;
    //サムネイルURL
    private String thumbnailUrl = null;
    //投稿日
    private String publishedAt = null;
    //説明文
    private String description = null;
    //動画再生数
    private String viewCount = null;
    //動画時間
    private String durationText = null;
    //動画時間(ISO)
    private String isoDuration = null;

    public YouTubeVideosItem() {
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(String publishedAt) {
        this.publishedAt = publishedAt;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    public String getViewCount() {
        return viewCount;
    }
    /**
     * Walks the characters from the end, prepending each one and adding a comma after every third
     * unless it was the first character; e.g. "1234567" becomes "1,234,567" and "123" stays "123".
     * The input must not be null, since length() is called on it.
     */
    public void setViewCount(String viewCount) {

        StringBuilder sb = new StringBuilder();

        for (int i = viewCount.length() -1, j = 0; i >= 0; i--, j++) {

            sb.insert(0, viewCount.substring(i, i + 1));

            // j counts characters taken from the right, so j % 3 == 2 marks the third, sixth and
            // so on; the i > 0 test stops a leading comma.
            if (j % 3 == 2 && i > 0) {
                sb.insert(0, ",");
            }
        }
        this.viewCount = sb.toString();
    }

    public String getDurationText() {
        return durationText;
    }

    public void setIsoDuration(String isoDuration) {
        this.isoDuration = isoDuration;
        // Storing the raw value and the derived text together keeps getDurationText matched to the
        // last duration set.
        durationText = parseDuration(isoDuration);
    }
    /**
     * Reads only the part after "T", collecting digits and assigning them when it meets H, M or S.
     * A null or empty input, a missing T, or any other character after T gives "--:--". E.g.
     * "PT1H2M3S" gives "1:02:03" and "PT4M5S" gives "4:05".
     */
    private String parseDuration(String isoDuration) {
        String result = "--:--";

        if (isoDuration != null && isoDuration.length() > 0) {

            int start = isoDuration.indexOf("T");
            if (start < 0) {
                return "--:--";
            }

            int h = 0;
            int m = 0;
            int s = 0;

            StringBuilder sb = new StringBuilder();

            for (int i = start + 1; i < isoDuration.length(); i++) {

                String chr = isoDuration.substring(i, i + 1);

                if ("0123456789".indexOf(chr) >= 0) {
                    sb.append(chr);
                } else if ("H".indexOf(chr) >= 0) {
                    h = Integer.parseInt(sb.toString());
                    sb = new StringBuilder();
                } else if ("M".indexOf(chr) >= 0) {
                    m = Integer.parseInt(sb.toString());
                    sb = new StringBuilder();
                } else if ("S".indexOf(chr) >= 0) {
                    s = Integer.parseInt(sb.toString());
                    sb = new StringBuilder();
                } else {
                    return "--:--";
                }
            }

            // Hours of zero are left out, so "PT45S" gives m=0, s=45 and the text "0:45".
            if (h > 0) {
                result = String.format(Locale.US, "%d:%02d:%02d", h, m, s);
            } else {
                result = String.format(Locale.US, "%d:%02d", m, s);
            }
        }
        return result;
    }

    /** タグ */
    private String tag;

    public String getTag() {
            return tag;
    }

    public  void setTag(String tag) {
        this.tag = tag;
    }


    /**
     * Fields are read in the order writeToParcel writes them, so any change on one side needs the
     * same change on the other.
     */
    private YouTubeVideosItem(Parcel source) {
        this.videoId = source.readString();
        this.title = source.readString();
        this.thumbnailUrl = source.readString();
        this.publishedAt = source.readString();
        this.description = source.readString();
        this.viewCount = source.readString();
        this.durationText = source.readString();
        this.isoDuration = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.videoId);
        dest.writeString(this.title);
        dest.writeString(this.thumbnailUrl);
        dest.writeString(this.publishedAt);
        dest.writeString(this.description);
        dest.writeString(this.viewCount);
        dest.writeString(this.durationText);
        dest.writeString(this.isoDuration);
    }

    public static final Parcelable.Creator<YouTubeVideosItem> CREATOR
		= new Parcelable.Creator<YouTubeVideosItem>() {
        public YouTubeVideosItem createFromParcel(Parcel in) {
            return new YouTubeVideosItem(in);
        }
        public YouTubeVideosItem[] newArray(int size) {
            return new YouTubeVideosItem[size];
        }
    };

}
