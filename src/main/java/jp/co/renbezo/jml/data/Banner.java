/*
 * Immutable promotional banner, built through BannerBuilder. The builder rejects a negative ID and
 * empty image or page URLs, and defaults the optional fields to empty strings. isStarted and
 * isEnded parse the start and end strings as "yyyy/MM/dd HH:mm:ss" and compare them with the
 * current clock to decide whether the banner is inside its display window. An empty string means
 * that side of the window has no bound.
 */
package jp.co.renbezo.jml.data;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Banner {

    private final int id;
    private final String imageUrl;
    private final String webUrl;
    private final String label;
    private final String startDate;
    private final String endDate;
    private final String linkUrl;

    /**
     * コンストラクタ(private)
     * 
     * @param builder ビルダー
     */
    private Banner(final BannerBuilder builder) {
        id = builder.id;
        imageUrl = builder.imageUrl;
        webUrl = builder.webUrl;
        label = builder.label;
        startDate = builder.startDate;
        endDate = builder.endDate;
        linkUrl = builder.linkUrl;
    }

    public int getId() {
        return id;
    }

    /**
     * Prefixes the numeric ID, so ID 12 yields "Banner_12".
     */
    public String getKey() {
        return "Banner_" + getId();
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public String getLabel() {
        return label;
    }

    public String getStartDate() {
        return startDate;
    }

    /**
     * Defaults to true, so an empty start date means the banner is live at once. The start date
     * must not be null, because isEmpty is called on it.
     */
    public boolean isStarted() {
        boolean started = true;
        final String startDateString = getStartDate();
        if (!startDateString.isEmpty()) {
            try {
                // Only a negative comparison means not yet started. When now is exactly equal to
                // the start instant, the banner already counts as started.
                started = new Date().compareTo(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(startDateString)) < 0 ? false
                        : true;
            }
            catch (ParseException pe) {
                Log.e(getClass().getSimpleName(), pe.getMessage());
                pe.printStackTrace();
                // An unparseable start date hides the banner instead of showing it.
                started = false;
            }
        }
        return started;
    }

    public String getEndDate() {
        return endDate;
    }

    public boolean isEnded() {
        // The initial true survives only when parsing fails, so a malformed end date counts as
        // ended.
        boolean ended = true;
        final String endDateString = getEndDate();
        // An empty end date means the banner never expires.
        if (endDateString.isEmpty()) {
            ended = false;
        }
        else {
            try {
                // Ended only strictly after the end instant. At exactly the end time compareTo
                // returns 0, so the banner still counts as running.
                ended = new Date().compareTo(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(endDateString)) <= 0 ? false
                        : true;
            }
            catch (ParseException pe) {
                Log.e(getClass().getSimpleName(), pe.getMessage());
                pe.printStackTrace();
            }
        }
        return ended;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public static class BannerBuilder {

        private final int id;
        private final String imageUrl;
        private final String webUrl;
        private String label;
        private String startDate;
        private String endDate;
        private String linkUrl;

        /**
         * コンストラクタ
         * 
         * @param id バナーID
         * @param imageUrl 画像URL
         * @param webUrl WebページURL
         */
        public BannerBuilder(final int id, final String imageUrl, final String webUrl) {
            // An id of 0 is accepted and only negative ids throw. imageUrl and webUrl must be
            // non-null, because isEmpty is called on them.
            if (id < 0) {
                throw new IllegalArgumentException("インデックスは0以上の値を指定して下さい。");
            }
            if (imageUrl.isEmpty()) {
                throw new IllegalArgumentException("画像URLが指定されておりません。");
            }
            if (webUrl.isEmpty()) {
                throw new IllegalArgumentException("WebページURLが指定されておりません。");
            }

            this.id = id;
            this.imageUrl = imageUrl;
            this.webUrl = webUrl;
            // Optional fields start as empty strings, so isStarted and isEnded see no bound unless
            // a date is set.
            this.label = "";
            this.startDate = "";
            this.endDate = "";
            this.linkUrl = "";
        }

        /**
         * ラベルの設定
         * 
         * @param label ラベル
         * @return BannerBuilder
         */
        public BannerBuilder withLabel(final String label) {
            this.label = label;
            return this;
        }

        /**
         * 掲載開始日時の設定
         * 
         * @param startDate 掲載開始日時
         * @return BannerBuilder
         */
        public BannerBuilder withStartDate(final String startDate) {
            // Nothing is validated here. The format is checked only when isStarted parses the
            // string, and a bad value then makes the banner not started.
            this.startDate = startDate;
            return this;
        }

        /**
         * 掲載終了日時の設定
         * 
         * @param endDate 掲載終了日時
         * @return BannerBuilder
         */
        public BannerBuilder withEndDate(final String endDate) {
            this.endDate = endDate;
            return this;
        }

        /**
         * クリックリンク名
         * 
         * @param linkUrl クリックリンク
         * @return BannerBuilder
         */
        public BannerBuilder withLinkUrl(final String linkUrl) {
            this.linkUrl = linkUrl;
            return this;
        }

        /**
         * {@link Banner}の生成
         * 
         * @return {@link Banner}
         */
        public Banner build() {
            // The builder's values are copied into final fields, so changing the builder
            // afterwards does not affect banners already built.
            return new Banner(this);
        }

    }

}
