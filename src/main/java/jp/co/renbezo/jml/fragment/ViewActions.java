/*
 * Declares attachView, detach, refresh and release for types that work with one View.
 */
package jp.co.renbezo.jml.fragment;

import android.view.View;

interface ViewActions {
	void attachView(View view);
	void detach();
	void refresh();
	void release();
}
