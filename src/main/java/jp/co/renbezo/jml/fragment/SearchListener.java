/*
 * Callbacks for changing a search query, checking whether search is active, and closing it.
 */
package jp.co.renbezo.jml.fragment;

public interface SearchListener {
	boolean onQueryChanged(String query);
	boolean isSearchActive();
	void closeSearch();
}
