/*
 * Manages the four sort-order radio buttons of the search results screen. bind() finds them under
 * the given view, sends their clicks to the results fragment and calls updateState().
 * updateState() enables or disables each button by search kind and resets the selection to
 * popularity order. release() removes the listeners and drops the references; after that,
 * updateState() does nothing, because every step checks for null.
 */
package jp.co.renbezo.jml.loader;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.fragment.SearchResultFragment;

/**
 * 検索結果のソート順選択ラジオボタンを管理する
 *
 */
public final class SortSelector {
	/** 選択肢のラジオボタンを持つラジオボタングループ */
	private RadioGroup sortGroup = null;
	/** 「人気順」ボタン */
	private RadioButton popularButton = null;
	/** 「新しい順」ボタン */
	private RadioButton newButton = null;
	/** 「タイトル順」ボタン */
	private RadioButton songButton = null;
	/** 「アーティスト順」ボタン */
	private RadioButton artistButton = null;

	/** ボタンのリスナ */
	private final SearchResultFragment listener;


	public SortSelector(SearchResultFragment listener) {
		this.listener = listener;
	}

	/**
	 * ラジオボタンを画面にバインドする
	 * @param contentView 必須。ボタンの親ビュー。
	 */
	public void bind(View contentView, int searchKind) {
		// ラジオボタングループ取得
		sortGroup = (RadioGroup) contentView.findViewById(R.id.btn_search_sort_group);
		// If the group is missing, no button is bound, and updateState() then skips every step.
		if (sortGroup != null) {
			// 人気順
			popularButton = (RadioButton) sortGroup.findViewById(R.id.btn_search_sort_popular);
			if (popularButton != null) {
				popularButton.setOnClickListener(listener);
			}
			// 新しい順
			newButton = (RadioButton) sortGroup.findViewById(R.id.btn_search_sort_new);
			if (newButton != null) {
				newButton.setOnClickListener(listener);
			}
			// タイトル順
			songButton = (RadioButton) sortGroup.findViewById(R.id.btn_search_sort_song);
			if (songButton != null) {
				songButton.setOnClickListener(listener);
			}
			// アーティスト順
			artistButton = (RadioButton) sortGroup.findViewById(R.id.btn_search_sort_artist_name);
			if (artistButton != null) {
				artistButton.setOnClickListener(listener);
			}
		}
		
		updateState(searchKind);
	}

	/**
	 * チェック状態、有効状態を更新する
	 */
	public void updateState(int searchKind) {
		// 人気順/新しい順は常に有効
		if (popularButton != null) {
			popularButton.setEnabled(true);
		}
		if (newButton != null) {
			newButton.setEnabled(true);
		}
		
		// タイプ別の有効無効状態を設定する。
		// 曲名順はアーティスト検索・タイアップ検索では無効
		if (songButton != null) {
			// Kinds follow the SearchOptions tab indexes: 2 is artist and 4 is tieup, and in both
			// of them sorting by song title is disabled.
			switch (searchKind) {
			case 2:
			case 4:
				songButton.setEnabled(false);
				break;
				
			default:
				songButton.setEnabled(true);
				break;
			}
		}

		// アーティスト順はタイアップ検索・グループアーティスト検索では無効
		if (artistButton != null) {
			// 4 is tieup and 5 is the group-artist tab, where sorting by artist name is disabled;
			// so kind 4 disables both name orders.
			switch (searchKind) {
			case 4:
			case 5:
				artistButton.setEnabled(false);
				break;

			default:
				artistButton.setEnabled(true);
				break;
			}
		}

		// 現在選択中のボタンを人気順に戻す。
		if (sortGroup != null) {
			// This runs on every update, so whenever the group is bound, a change of search kind
			// puts the selection back on popularity, which stays enabled for every kind.
			sortGroup.check(R.id.btn_search_sort_popular);
		}
	}

	/**
	 * ボタンを開放する
	 */
	public void release() {
		// ラジオボタングループ開放
		sortGroup = null;

		// 人気順
		if (popularButton != null) {
			// Once the listener is removed, the button no longer refers to the fragment after this
			// object drops it.
			popularButton.setOnClickListener(null);
			popularButton = null;
		}

		// 新しい順
		if (newButton != null) {
			newButton.setOnClickListener(null);
			newButton = null;
		}

		// タイトル順
		if (songButton != null) {
			songButton.setOnClickListener(null);
			songButton = null;
		}

		// アーティスト順
		if (artistButton != null) {
			artistButton.setOnClickListener(null);
			artistButton = null;
		}
	}
}
