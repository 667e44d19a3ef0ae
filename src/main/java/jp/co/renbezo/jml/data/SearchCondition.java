/*
 * Holds the parameters of the current search and the previous one: kind, word, match mode, option,
 * sort and genre ids. They are fixed in the constructor and read-only afterwards. Each value comes
 * from a constructor argument, where -1, null or empty means unspecified, and otherwise falls back
 * to a saved Bundle, which may be nested under KEY_SEARCH_RESULT_LIST_SCREEN_INFO. Label and
 * resource lookups go through SearchOptions, and toBundle writes the values back under the keys
 * the constructor reads, so a saved condition can be rebuilt.
 */
package jp.co.renbezo.jml.data;

import android.os.Bundle;

import jp.co.renbezo.jml.loader.SearchOptions;
import jp.co.renbezo.jml.util.JmlApplication;

public class SearchCondition {
    private final int searchKind;
    private final int oldSearchKind;
    private final String searchWord;
    private final String oldSearchWord;
    private final int searchMatch;
    private final int oldSearchMatch;
    private final String searchOption;
    private final int searchSort;
    private final int[] genreIds;
    private final int[] oldGenreIds;
    private final boolean autoSearch;

    public SearchCondition(Bundle searchInfo, int searchKind, int oldSearchKind, String searchWord, String oldSearchWord, int searchMatch, int oldSearchMatch, String searchOption, int searchSort, int[] genreIds, int[] oldGenreIds, boolean autoSearch) {

        // An empty Bundle is treated like null. A Bundle holding the nested key is replaced by the
        // inner Bundle, which may itself be null and then sends control to the argument-only
        // branch.
        if (searchInfo != null && !searchInfo.isEmpty()) {
            if (searchInfo.containsKey("KEY_SEARCH_RESULT_LIST_SCREEN_INFO")) {
                searchInfo = searchInfo.getBundle("KEY_SEARCH_RESULT_LIST_SCREEN_INFO");
            }
        } else {
            searchInfo = null;
        }

        // Without a Bundle, unspecified current values get defaults: kind 0, match 1 and sort 0.
        // Old values are kept as passed, so -1 may remain.
        if (searchInfo == null) {
            this.searchKind = searchKind != -1 ? searchKind : 0;
            this.oldSearchKind = oldSearchKind;
            this.searchWord = searchWord;
            this.oldSearchWord = oldSearchWord;
            this.searchMatch = searchMatch != -1 ? searchMatch : 1;
            this.oldSearchMatch = oldSearchMatch;
            this.searchOption = searchOption;
            this.searchSort = searchSort != -1 ? searchSort : 0;
            this.genreIds = genreIds;
            this.oldGenreIds = oldGenreIds;
            this.autoSearch = autoSearch;
            return;
        }

        // 引き数の指定が有った場合は優先採用
        this.searchKind = searchKind != -1 ? searchKind : searchInfo.getInt("KEY_SEARCH_KIND", 0);
        this.oldSearchKind = oldSearchKind != -1 ? oldSearchKind : searchInfo.getInt("KEY_SEARCH_KIND_OLD", -1);
        // Strings and arrays count as given only when they are non-null and non-empty. An empty
        // argument therefore falls back to the stored value.
        this.searchWord = (searchWord != null && !searchWord.isEmpty()) ? searchWord : searchInfo.getString("KEY_SEARCH_WORD", null);
        this.oldSearchWord = (oldSearchWord != null && !oldSearchWord.isEmpty()) ? oldSearchWord : searchInfo.getString("KEY_SEARCH_WORD_OLD", null);
        // For example, searchMatch -1 with KEY_SEARCH_MATCH 2 in the Bundle gives 2, and with that
        // key absent gives the default 1.
        this.searchMatch = searchMatch != -1 ? searchMatch : searchInfo.getInt("KEY_SEARCH_MATCH", 1);
        this.oldSearchMatch = oldSearchMatch != -1 ? oldSearchMatch : searchInfo.getInt("KEY_SEARCH_MATCH_OLD", -1);
        this.searchOption = (searchOption != null && !searchOption.isEmpty()) ? searchOption : searchInfo.getString("KEY_SEARCH_OPTION", null);
        this.searchSort = searchSort != -1 ? searchSort: searchInfo.getInt("KEY_SEARCH_SORT", 0);
        this.genreIds = (genreIds != null && genreIds.length > 0) ? genreIds : searchInfo.getIntArray("KEY_GENRE_IDS");
        this.oldGenreIds = (oldGenreIds != null && oldGenreIds.length > 0) ? oldGenreIds : searchInfo.getIntArray("KEY_GENRE_IDS_OLD");
        // autoSearch always comes from the argument. The KEY_AUTO_SEARCH_FLG value that toBundle
        // writes is not read back here.
        this.autoSearch = autoSearch;
    }

    public int getSearchKind() {
        return searchKind;
    }

    public int getSearchKindCode(int curSearchKind) {
        // An argument of -1 means the stored kind is used. SearchOptions.tabViewId then turns the
        // resulting kind into a view id.
        return SearchOptions.tabViewId(curSearchKind != -1 ? curSearchKind : this.getSearchKind());
    }

    public int getSearchKindCodeChecked(int curSearchKind) {
        curSearchKind = curSearchKind != -1 ? curSearchKind : this.getSearchKind();
        // Kind 0 returns -1 without a lookup, and any other kind goes to SearchOptions.tabTitleId.
        return curSearchKind != 0 ? SearchOptions.tabTitleId(curSearchKind) : -1;
    }

    public String getSearchKindLabel() {
        return SearchOptions.tabKey(getSearchKind());
    }

    public int getOldSearchKind() {
        return oldSearchKind;
    }

    public int getOldSearchKindCode() {
        // Applies the same rule to the old kind, but an old kind of -1 is not 0 and so is passed
        // on to tabTitleId.
        return oldSearchKind != 0 ? SearchOptions.tabTitleId(oldSearchKind) : -1;
    }

    public String getOldSearchKindLabel() {
        return SearchOptions.tabKey(oldSearchKind);
    }

    public String getSearchWord() {
        // 種別 7 ではジャンルIDの末尾を検索語とする
        if (getSearchKind() == 7) {
            int[] wGenreIds = getGenreIds();
            if (wGenreIds != null) {
                int wLength = wGenreIds.length;
                if (wLength > 0) {
                    // With genre ids {12, 34} the word is "34". With no ids, the method falls back
                    // to the stored word.
                    return String.valueOf(wGenreIds[wLength - 1]);
                }
            }
        }
        // A null word is returned as an empty string, so this method never returns null.
        return searchWord != null ? searchWord : "";
    }

    public String getOldSearchWord() {
        // Mirrors getSearchWord for the previous search, keyed on the old kind and the old genre
        // ids.
        if (oldSearchKind == 7) {
            int[] wGenreIds = getOldGenreIds();
            if (wGenreIds != null) {
                int wLength = wGenreIds.length;
                if (wLength > 0) {
                    return String.valueOf(wGenreIds[wLength - 1]);
                }
            }
        }
        return oldSearchWord != null ? oldSearchWord : "";
    }

    public int getSearchMatch() {
        return searchMatch;
    }

    public String getSearchMatchLabel() {
        return SearchOptions.matchKey(getSearchMatch());
    }

    public int getOldSearchMatch() {
        return oldSearchMatch;
    }

    public String getOldSearchMatchLabel() {
        return SearchOptions.matchKey(oldSearchMatch);
    }

    public String getSearchOption() {
        return searchOption;
    }

    public String getSearchKindName() {
        // Collapses kinds to a query scope. Kind 2 gives artist and 4 gives tieup; kinds 0, 1, 3,
        // 5, 6 and 7 give all; any other value, including -1, gives null.
        switch (getSearchKind()) {
            case 0:
            case 1:
            case 3:
            case 5:
            case 6:
            case 7:
                return "all";
            case 2:
                return "artist";
            case 4:
                return "tieup";
        }
        return null;
    }

    public int getSearchSort() {
        return searchSort;
    }

    public String getSortLabel() {
        return SearchOptions.sortKey(getSearchSort());
    }

    public String getSortDescription() {
        return SearchOptions.sortOrder(getSearchSort());
    }

    public String getStoredVersion() {
        return String.valueOf(AppPreferences.getDebugFutureService(JmlApplication.getAppContext()));
    }

    public int[] getGenreIds() {
        return genreIds;
    }

    public int[] getOldGenreIds() {
        return oldGenreIds;
    }

    public boolean isAutoSearch() {
        return autoSearch;
    }

    public Bundle toBundle() {
        Bundle searchInfo = new Bundle();
        // Nothing is saved unless a word or genre ids exist; otherwise the result is an empty
        // Bundle. The values are written flat, without the nested key, which the constructor also
        // accepts.
        if (searchWord != null || genreIds != null) {
            searchInfo.putInt("KEY_SEARCH_KIND", getSearchKind());
            // Old values are written only when set, so a rebuilt condition gets the constructor's
            // -1 or null for the ones left out.
            if (oldSearchKind != -1) {
                searchInfo.putInt("KEY_SEARCH_KIND_OLD", getOldSearchKind());
            }
            // The word is written through getSearchWord, so for kind 7 it is the last genre id,
            // and a null word becomes an empty string.
            searchInfo.putString("KEY_SEARCH_WORD", getSearchWord());
            if (oldSearchWord != null) {
                searchInfo.putString("KEY_SEARCH_WORD_OLD", getOldSearchWord());
            }
            searchInfo.putInt("KEY_SEARCH_MATCH", getSearchMatch());
            if (oldSearchMatch != -1) {
                searchInfo.putInt("KEY_SEARCH_MATCH_OLD", getOldSearchMatch());
            }
            // The option is saved only for kind 5.
            if (searchOption != null && getSearchKind() == 5) {
                searchInfo.putString("KEY_SEARCH_OPTION", getSearchOption());
            }
            searchInfo.putInt("KEY_SEARCH_SORT", getSearchSort());
            if (genreIds != null) {
                searchInfo.putIntArray("KEY_GENRE_IDS", getGenreIds());
            }
            if (oldGenreIds != null) {
                searchInfo.putIntArray("KEY_GENRE_IDS_OLD", getOldGenreIds());
            }
            searchInfo.putBoolean("KEY_AUTO_SEARCH_FLG", isAutoSearch());
        }
        return searchInfo;
    }
}
