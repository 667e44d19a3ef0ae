/*
 * Screen state for a search-result list. It extends SearchCondition with a screen ID, title search
 * words, a hot-trend flag and its own copy of the search kind and word, each with a previous
 * value. Every public constructor fills a fixed subset of values and forwards to one private
 * constructor, passing -1 or null for values it does not have. That constructor hands the
 * condition arguments to SearchCondition. It then sets this class's fields from the arguments, or,
 * when a non-empty Bundle is given, fills each missing one from it. toBundle writes the same keys
 * back, so its output, or a Bundle holding it under KEY_SEARCH_RESULT_LIST_SCREEN_INFO, restores
 * the object.
 */
package jp.co.renbezo.jml.data;

import android.os.Bundle;

/**
 * 検索結果一覧画面情報
 */
public final class SearchResultListScreenInfo extends SearchCondition {
    /**
     * -1 means no screen ID was given, and the constructor then reads it from the Bundle.
     */
    private final int screenId;
    private final String titleSearchWord;
    private final String titleSearchWordOld;
    /**
     * When a Bundle is present, this flag is taken from the Bundle whenever it has the key, even
     * over an explicit argument.
     */
    private final boolean searchHotTrendFlag;
    /**
     * Every public constructor passes the same kind here as it passes to SearchCondition. The
     * search word, by contrast, can differ between the two.
     */
    private final int googleSearchKind;
    private final int googleSearchKindOld;
    private final String googleSearchWord;
    private final String googleSearchWordOld;

    /**
     * Pure restore: screen ID, kind and title search type are all -1, so with a non-empty Bundle
     * every field of this class comes from it.
     */
    public SearchResultListScreenInfo(final Bundle bundleIn) {
        this(bundleIn, -1);
    }

    public SearchResultListScreenInfo(final Bundle bundleIn, final int titleSearchType) {
        this(bundleIn, -1, titleSearchType);
    }

    /**
     * titleSearchType ends up in the private constructor's sordType position. The screen ID stays
     * -1, so it is read from the Bundle when one is given.
     */
    public SearchResultListScreenInfo(final Bundle bundleIn, final int googleSearchKind,
            final int titleSearchType) {
        this(-1, bundleIn, googleSearchKind, -1, null,
                null, -1, -1, null,
                titleSearchType, null, null, false, null, null, false, googleSearchKind, -1, null,
                null);
    }

    /**
     * searchType serves both as SearchCondition's kind and as this class's googleSearchKind.
     * conditionFlag goes only to SearchCondition.
     */
    public SearchResultListScreenInfo(final int screenId, final Bundle bundleIn, final int searchType,
            final int titleSearchType, final boolean conditionFlag) {
        this(screenId, bundleIn, searchType, -1, null, null,
                -1, -1, null, titleSearchType, null, null,
                conditionFlag, null, null, false, searchType, -1, null, null);
    }

    /**
     * With no Bundle, every value comes from the arguments. The word becomes SearchCondition's
     * word, the title search word and this class's search word, and the match type goes to
     * wordMatchType.
     */
    public SearchResultListScreenInfo(final int screenId, final int googleSearchKind,
            final String googleSearchWord, final int googleSearchMatchType) {
        this(screenId, null, googleSearchKind, -1, googleSearchWord, null,
                googleSearchMatchType, -1, null, -1, null,
                null, false, googleSearchWord, null, false, googleSearchKind, -1, googleSearchWord,
                null);
    }

    /**
     * Same as the previous constructor, but a Bundle can fill the gaps, and a Bundle value for the
     * hot-trend flag overrides the argument.
     */
    public SearchResultListScreenInfo(final int screenId, final Bundle bundleIn, final int googleSearchKind,
            final String googleSearchWord, final int googleSearchMatchType, final boolean searchHotTrendFlag) {
        this(screenId, bundleIn, googleSearchKind, -1, googleSearchWord, null,
                googleSearchMatchType, -1, null, -1, null, null, false,
                googleSearchWord, null, searchHotTrendFlag, googleSearchKind, -1, googleSearchWord, null);
    }

    /**
     * genreArray goes to SearchCondition's idArray, and SearchCondition's word stays null. title
     * becomes both the title search word and this class's search word.
     */
    public SearchResultListScreenInfo(final int screenId, final Bundle bundleIn, final int googleSearchKind,
            final int[] genreArray, final String title) {
        this(screenId, bundleIn, googleSearchKind, -1, null,
                null, -1, -1, null,
                -1, genreArray, null, false, title, null, false, googleSearchKind,
                -1, title, null);
    }

    /**
     * option becomes SearchCondition's word and strGoo becomes its articleNumber. titleSearchWord
     * fills both this class's title word and its search word.
     */
    public SearchResultListScreenInfo(final int screenId, final Bundle bundleIn, final int googleSearchKind,
            final String option, final String strGoo, final String titleSearchWord) {
        this(screenId, bundleIn, googleSearchKind, -1, option, null,
                -1, -1, strGoo, -1,
                null,
                null, false, titleSearchWord, null, false, googleSearchKind, -1, titleSearchWord, null);
    }

    /**
     * The second set of kind and word parameters (the …In and …In2 names) are this class's own
     * copies and are independent of the ones given to super.
     */
    private SearchResultListScreenInfo(final int screenIdIn, final Bundle bundleIn, final int googleSearchKind,
            final int googleSearchKindOld, final String googleSearchWordIn, final String googleSearchWordOldIn,
            final int wordMatchType, final int wordMatchTypeOld, final String articleNumber,
            final int sordType, final int[] idArray, final int[] idArrayOld, final boolean conditionFlag,
            final String titleSearchWordIn, final String titleSearchWordOldIn, final boolean searchHotTrendFlagIn,
            final int googleSearchKindIn, final int googleSearchKindOldIn,
            final String googleSearchWordIn2, final String googleSearchWordOldIn2) {
        super(bundleIn, googleSearchKind, googleSearchKindOld, googleSearchWordIn, googleSearchWordOldIn, wordMatchType,
                wordMatchTypeOld, articleNumber, sordType, idArray, idArrayOld, conditionFlag);

        // 画面情報のサブBundleがあればそれを、なければ渡されたBundleを読み込む
        Bundle savedBundle = null;
        // An empty Bundle is treated like null, so the explicit arguments are used as they are.
        if (bundleIn != null && !bundleIn.isEmpty()) {
            savedBundle = bundleIn;
            // If the sub-Bundle key is present, values are read only from that sub-Bundle. If
            // getBundle yields null there, the argument-only branch below is taken.
            if (bundleIn.containsKey("KEY_SEARCH_RESULT_LIST_SCREEN_INFO")) {
                savedBundle = bundleIn.getBundle("KEY_SEARCH_RESULT_LIST_SCREEN_INFO");
            }
        }
        if (savedBundle == null) {
            this.screenId = screenIdIn;
            this.titleSearchWord = titleSearchWordIn;
            this.titleSearchWordOld = titleSearchWordOldIn;
            this.searchHotTrendFlag = searchHotTrendFlagIn;
            this.googleSearchKind = googleSearchKindIn;
            this.googleSearchKindOld = googleSearchKindOldIn;
            this.googleSearchWord = googleSearchWordIn2;
            this.googleSearchWordOld = googleSearchWordOldIn2;
        }
        else {
            // Arguments win when given, and -1 for ints or null/empty for strings means not given.
            // For example, screenIdIn 5 with a saved 7 gives 5, while screenIdIn -1 gives 7, or -1
            // if the key is absent.
            this.screenId = screenIdIn == -1 ? savedBundle.getInt("KEY_SCREEN_ID", -1) : screenIdIn;
            this.titleSearchWord = titleSearchWordIn == null || titleSearchWordIn.isEmpty() ? savedBundle.getString(
                    "KEY_TITLE_SEARCH_WORD", null) : titleSearchWordIn;
            this.titleSearchWordOld = titleSearchWordOldIn == null || titleSearchWordOldIn.isEmpty()
                    ? savedBundle.getString("KEY_TITLE_SEARCH_WORD_OLD", null) : titleSearchWordOldIn;
            // Unlike the neighbouring fields, the Bundle value wins here, and the argument serves
            // only as the default when the key is missing.
            this.searchHotTrendFlag = savedBundle.getBoolean("KEY_SEARCH_HOT_TREND_FLG", searchHotTrendFlagIn);
            this.googleSearchKind = googleSearchKindIn == -1
                    ? savedBundle.getInt("KEY_GOOGLE_SEARCH_KIND", -1) : googleSearchKindIn;
            this.googleSearchKindOld = googleSearchKindOldIn == -1
                    ? savedBundle.getInt("KEY_GOOGLE_SEARCH_KIND_OLD", -1) : googleSearchKindOldIn;
            this.googleSearchWord = googleSearchWordIn2 == null || googleSearchWordIn2.isEmpty()
                    ? savedBundle.getString("KEY_GOOGLE_SEARCH_WORD", null) : googleSearchWordIn2;
            this.googleSearchWordOld = googleSearchWordOldIn2 == null || googleSearchWordOldIn2.isEmpty()
                    ? savedBundle.getString("KEY_GOOGLE_SEARCH_WORD_OLD", null) : googleSearchWordOldIn2;
        }
    }

    public int getScreenId() {
        return screenId;
    }

    public String getTitleSearchWord() {
        return titleSearchWord;
    }

    public String getTitleSearchWordOld() {
        return titleSearchWordOld;
    }

    public boolean isSearchHotTrendFlag() {
        return searchHotTrendFlag;
    }

    public int getGoogleSearchKind() {
        // -1 is reported as 0, so a kind that was never set and never restored comes back as 0
        // from this getter and from toBundle.
        return googleSearchKind != -1 ? googleSearchKind : 0;
    }

    public int getGoogleSearchKindOld() {
        return googleSearchKindOld;
    }

    public String getGoogleSearchWord() {
        return googleSearchWord;
    }

    public String getGoogleSearchWordOld() {
        return googleSearchWordOld;
    }

    @Override
    public Bundle toBundle() {
        // Returns a flat Bundle that starts with SearchCondition's entries and then adds this
        // class's fields on top.
        final Bundle subBundle = new Bundle();
        subBundle.putAll(super.toBundle());
        subBundle.putInt("KEY_SCREEN_ID", getScreenId());
        subBundle.putString("KEY_TITLE_SEARCH_WORD", getTitleSearchWord());
        // Previous values are written only when set. On restore, a missing key then falls back to
        // the null or -1 defaults.
        if (titleSearchWordOld != null) {
            subBundle.putString("KEY_TITLE_SEARCH_WORD_OLD", getTitleSearchWordOld());
        }
        subBundle.putBoolean("KEY_SEARCH_HOT_TREND_FLG", isSearchHotTrendFlag());
        // Written through the getter, so a stored -1 round-trips as 0.
        subBundle.putInt("KEY_GOOGLE_SEARCH_KIND", getGoogleSearchKind());
        if (googleSearchKindOld != -1) {
            subBundle.putInt("KEY_GOOGLE_SEARCH_KIND_OLD", getGoogleSearchKindOld());
        }
        subBundle.putString("KEY_GOOGLE_SEARCH_WORD", getGoogleSearchWord());
        if (googleSearchWordOld != null) {
            subBundle.putString("KEY_GOOGLE_SEARCH_WORD_OLD", getGoogleSearchWordOld());
        }
        return subBundle;
    }
}
