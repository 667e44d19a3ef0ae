package jp.co.renbezo.jml.data;

/**
 * コンテンツアイテムの詳細データを抱えるためのクラスです。
 */
public class SearchEntry extends ContentItem {
    private final SearchResultListScreenInfo type;
    private final String name;
    private final int minValue;
    private final int maxValue;
    private final String key;

    /**
     * ビルダーを指定するコンストラクタ
     *
     * @param type 画面種別
     * @param builder コンテンツアイテムビルダー
     * @param key キー
     */
    public SearchEntry(
            SearchResultListScreenInfo type,
            ContentItem.ContentItemBuilder builder,
            String key) {
        // Builder-based entries have no name, and -1 marks both values as absent.
        super(builder);
        this.type = type;
        this.name = null;
        this.minValue = -1;
        this.maxValue = -1;
        this.key = key;
    }

    /**
     * 名称と二つの値を指定するコンストラクタ
     *
     * @param type 画面種別
     * @param name 名称
     * @param minValue 一つ目の値
     * @param maxValue 二つ目の値
     * @param key キー
     */
    public SearchEntry(
            SearchResultListScreenInfo type,
            String name,
            int minValue,
            int maxValue,
            String key) {
        // The cast selects the builder overload of the super constructor for a null argument.
        super((ContentItem.ContentItemBuilder) null);
        this.type = type;
        this.name = name;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.key = key;
    }

    /**
     * 名称と一つの値を指定するコンストラクタ
     *
     * @param type 画面種別
     * @param name 名称
     * @param minValue 一つ目の値
     */
    public SearchEntry(
            SearchResultListScreenInfo type,
            String name,
            int minValue) {
        super((ContentItem.ContentItemBuilder) null);
        this.type = type;
        this.name = name;
        this.minValue = minValue;
        // Single-value entries have no second value (-1) and no key.
        this.maxValue = -1;
        this.key = null;
    }

    /**
     * 画面種別を取得
     *
     * @return {@link jp.co.renbezo.jml.data.SearchResultListScreenInfo}
     */
    public SearchResultListScreenInfo getType() {
        return type;
    }

    /**
     * 属性名を取得
     *
     * @return 属性名
     */
    public String getName() {
        return name;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public String getKey() {
        return key;
    }
}
