/*
 * Callbacks for pages selected or removed by position, opened links and removed URLs.
 */
package jp.co.renbezo.jml.activity;

public interface PageEventListener {
	void onPageSelected(int pos);
	void onLinkOpened(String title, String currentUrl, String nextUrl);
	void onUrlRemoved(String removingUrl);
	void onPageRemoved(int pos);
}
