/*
 * Static lookup tables that tie the search screen's radio buttons, result tabs and tab titles to
 * an index and to the key strings sent to the API. In each table the index field equals the array
 * position. Lookups by index therefore read the array directly, while lookups by resource id scan
 * the table and return the first entry that matches. A failed lookup returns -1, or null for
 * strings, and callers such as MatchModeSelector test for -1 before using the result.
 */
package jp.co.renbezo.jml.loader;

import jp.co.renbezo.jml.R;

/**
 * 検索条件のUI要素とデータの対応を持つ。<br>
 * UIのIDとAPIパラメータの対応づけはここで取得する。
 */
public final class SearchOptions {
	/** 検索タブの情報 */
	private static final TabOption[] tabs = {
		new TabOption(0, -1,						R.id.tab_search_result_compound,	R.string.tab_search_result_compound,	"compound"),
		new TabOption(1, R.id.btn_search_kind_song,		R.id.tab_search_result_song,	R.string.tab_search_result_song,		"song"),
		new TabOption(2, R.id.btn_search_kind_artist,	R.id.tab_search_result_artist,	R.string.tab_search_result_artist,	"artist"),
		new TabOption(3, R.id.btn_search_kind_lyric,	R.id.tab_search_result_lyric,	R.string.tab_search_result_lyric,		"lyric"),
		new TabOption(4, R.id.btn_search_kind_tieup,	R.id.tab_search_result_tieup,	R.string.tab_search_result_tieup,		"tieup"),
		new TabOption(5, -1,						R.id.tab_search_result_artist,	R.string.tab_search_result_artist,	"selGroupArtist"),
		new TabOption(6, -1,						R.id.tab_search_result_tieup,	R.string.tab_search_result_tieup,		"selTieup"),
		new TabOption(7, -1,						-1,								R.string.list_genre,					"selGenre")
	};

	/** 検索マッチ対象の種類 */
	private static final MatchOption[] matchModes = {
		new MatchOption(0, R.id.btn_search_match_front_conform,		"front"),
		new MatchOption(1, R.id.btn_search_match_partial_conform,	"partial"),
		new MatchOption(2, R.id.btn_search_match_exact_conform,		"exact")
	};

	/** 検索結果のソート順変数 */
	private static final SortOption[] sortOrders = {
		new SortOption(0, R.id.btn_search_sort_popular,		"popular",		"desc"),
		new SortOption(1, R.id.btn_search_sort_new,			"new",			"desc"),
		new SortOption(2, R.id.btn_search_sort_song,		"songName",		"asc"),
		new SortOption(3, R.id.btn_search_sort_artist_name,	"artistName",	"asc")
	};

	// 各インデックスとリソースIDの対応を取得する。
	// 当てはまるものが一つも無い場合は-1を返す。
	public static int tabIndexOfButton(int btnResId) {
		// Entries 0, 5, 6 and 7 all store -1 as their button id, so a lookup of -1 returns 0, the
		// first of them.
		for (TabOption i : tabs) {
			if (i.buttonId == btnResId) {
				return i.index;
			}
		}
		return -1;
	}
	
	/**
	 * The artist and tieup view ids each appear twice (indexes 2 and 5, and 4 and 6), so the lower
	 * index wins: the artist view gives 2, not 5.
	 */
	public static int tabIndexOfView(int viewResId) {
		for (TabOption i : tabs) {
			if (i.viewId == viewResId) {
				return i.index;
			}
		}
		return -1;
	}

	/**
	 * Tabs without a button store -1 here, so -1 comes back both for those indexes and for indexes
	 * out of range.
	 */
	public static int tabButtonId(int index) {
		return ((index >= 0) && (index < tabs.length)) ? tabs[index].buttonId : -1;
	}

	/**
	 * Index 7 stores -1 as its view id, just like an index out of range.
	 */
	public static int tabViewId(int index) {
		return ((index >= 0) && (index < tabs.length)) ? tabs[index].viewId : -1;
	}

	public static int tabTitleId(int index) {
		return ((index >= 0) && (index < tabs.length)) ? tabs[index].titleId : -1;
	}

	/** 指定されたタブ種別のAPIキーワードを返す */
	public static String tabKey(int index) {
		// For example, index 3 gives "lyric" and index 8 gives null.
		return ((index >= 0) && (index < tabs.length)) ? tabs[index].key : null;
	}
	
	public static int matchIndexOfButton(int btnResId) {
		// This is the reverse of matchButtonId(); MatchModeSelector uses it to turn the checked
		// button back into 0, 1 or 2.
		for (MatchOption i : matchModes) {
			if (i.buttonId == btnResId) {
				return i.index;
			}
		}
		return -1;
	}

	public static int matchButtonId(int index) {
		 return ((index >= 0) && (index < matchModes.length)) ? matchModes[index].buttonId : -1;
	}

	public static String matchKey(int index) {
		return ((index >= 0) && (index < matchModes.length)) ? matchModes[index].key : null;
	}

	public static int sortIndexOfButton(int btnResId) {
		// A clicked sort button maps to 0..3, and any other id maps to -1.
		for (SortOption i : sortOrders) {
			if (i.buttonId == btnResId) {
				return i.index;
			}
		}
		return -1;
	}

	public static String sortKey(int index) {
		return ((index >= 0) && (index < sortOrders.length)) ? sortOrders[index].key : null;
	}

	public static String sortOrder(int index) {
		// Pairs with sortKey(): popularity and newest sort descending, while song and artist names
		// sort ascending.
		return ((index >= 0) && (index < sortOrders.length)) ? sortOrders[index].order : null;
	}

	/**
	 * One row of the tab table; buttonId or viewId is -1 where the tab has no such element.
	 */
	private static class TabOption {
		private final int index;
		private final int buttonId;
		private final int viewId;
		private final int titleId;
		private final String key;

		public TabOption(int index, int buttonId, int viewId, int titleId, String key) {
			this.index = index;
			this.buttonId = buttonId;
			this.viewId = viewId;
			this.titleId = titleId;
			this.key = key;
		}
	}

	private static class MatchOption {
		private final int index;
		private final int buttonId;
		private final String key;

		public MatchOption(int index, int buttonId, String key) {
			this.index = index;
			this.buttonId = buttonId;
			this.key = key;
		}
	}

	private static class SortOption {
		private final int index;
		private final int buttonId;
		private final String key;
		private final String order;

		public SortOption(int index, int buttonId, String key, String order) {
			this.index = index;
			this.buttonId = buttonId;
			this.key = key;
			this.order = order;
		}
	}
}
