/*
 * Immutable content entry holding an ID, title, description, two URLs and three boolean flags,
 * assembled through ContentItemBuilder. The builder starts every string empty and turns null
 * arguments into empty strings, so an item built from it never holds null text. The protected
 * constructor also accepts a null builder and then produces a blank item. Construction goes
 * through that protected constructor, so only subclasses and same-package code can create items.
 */
package jp.co.renbezo.jml.data;

public class ContentItem {

    private final long id;
    private final String title;
    private final String description;
    private final String imageUrl;
    private final String linkUrl;
    private final boolean firstFlag;
    private final boolean secondFlag;
    private final boolean thirdFlag;

    /**
     * A null builder yields id -1, empty strings and false flags, so the getters never return null
     * for this blank item either.
     */
    protected ContentItem(final ContentItemBuilder builder) {
        if (builder != null) {
            id = builder.id;
            title = builder.title;
            description = builder.description;
            imageUrl = builder.imageUrl;
            linkUrl = builder.linkUrl;
            firstFlag = builder.firstFlag;
            secondFlag = builder.secondFlag;
            thirdFlag = builder.thirdFlag;
        }
        else {
            id = -1;
            title = "";
            description = "";
            imageUrl = "";
            linkUrl = "";
            firstFlag = false;
            secondFlag = false;
            thirdFlag = false;
        }
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public boolean isFirstFlag() {
        return firstFlag;
    }

    public boolean isSecondFlag() {
        return secondFlag;
    }

    public boolean isThirdFlag() {
        return thirdFlag;
    }

    /**
     * There is no build method. A configured builder is passed to ContentItem's protected
     * constructor instead.
     */
    public static class ContentItemBuilder {

        private final long id;
        private String title;
        private String description;
        private String imageUrl;
        private String linkUrl;
        private boolean firstFlag;
        private boolean secondFlag;
        private boolean thirdFlag;

        /**
         * Any long is accepted as id, including -1, which then cannot be told apart from the blank
         * item made from a null builder.
         */
        public ContentItemBuilder(final long id) {
            this.id = id;
            this.title = "";
            this.description = "";
            this.imageUrl = "";
            this.linkUrl = "";
            this.firstFlag = false;
            this.secondFlag = false;
            this.thirdFlag = false;
        }

        public ContentItemBuilder withTitle(final String title) {
            // Null becomes "", so withTitle(null) leaves getTitle() returning "". The other text
            // setters below follow the same rule.
            this.title = title == null ? "" : title;
            return this;
        }

        public ContentItemBuilder withDescription(final String desc) {
            this.description = desc == null ? "" : desc;
            return this;
        }

        public ContentItemBuilder withImageUrl(final String url) {
            this.imageUrl = url == null ? "" : url;
            return this;
        }

        public ContentItemBuilder withLinkUrl(final String url) {
            this.linkUrl = url == null ? "" : url;
            return this;
        }

        /**
         * Flag setters store the value as given, and flags that are never set stay false.
         */
        public ContentItemBuilder withFirstFlag(final boolean firstFlag) {
            this.firstFlag = firstFlag;
            return this;
        }

        public ContentItemBuilder withSecondFlag(final boolean secondFlag) {
            this.secondFlag = secondFlag;
            return this;
        }

        public ContentItemBuilder withThirdFlag(final boolean thirdFlag) {
            this.thirdFlag = thirdFlag;
            return this;
        }

    }

}
