/*
 * Keeps the three match-mode radio buttons (front, partial, exact) in step with the search kind
 * and the match index. bind() finds the group and buttons under the given view, sends their clicks
 * to the search fragment, then calls updateState(). getSelectedMatch() turns the checked button
 * back into an index through SearchOptions. release() removes the listeners and drops the
 * references, so bind() must run before the other methods can have any effect.
 */
package jp.co.renbezo.jml.loader;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.fragment.SearchTopFragment;

/**
 * 検索結果のマッチ対象選択ラジオボタンを管理する
 *
 */
public final class MatchModeSelector {
	/** 選択肢のラジオボタンを持つラジオボタングループ */
	private RadioGroup matchGroup = null;
	/** 「前方一致」ボタン */
	private RadioButton frontButton = null;
	/** 「部分一致」ボタン */
	private RadioButton partialButton = null;
	/** 「完全一致」ボタン */
	private RadioButton exactButton = null;

	/** ボタンのリスナ */
	private final SearchTopFragment listener;

	public MatchModeSelector(final SearchTopFragment listener) {
		this.listener = listener;
	}

	/**
	 * ラジオボタンを画面にバインドする
	 * @param contentView 必須。ボタンの親ビュー。
	 */
	public void bind(View contentView, int searchKind, int match) {
		// ラジオボタングループ取得
		matchGroup = (RadioGroup) contentView.findViewById(R.id.btn_search_match_group);
		// If the group is missing from the layout, no button is looked up, so updateState() below
		// changes nothing.
		if (matchGroup != null) {
			// 前方一致
			frontButton = (RadioButton)matchGroup.findViewById(R.id.btn_search_match_front_conform);
			if (frontButton != null) {
				frontButton.setOnClickListener(listener);
			}
			// 部分一致
			partialButton = (RadioButton)matchGroup.findViewById(R.id.btn_search_match_partial_conform);
			if (partialButton != null) {
				partialButton.setOnClickListener(listener);
			}
			// 完全一致
			exactButton = (RadioButton)matchGroup.findViewById(R.id.btn_search_match_exact_conform);
			if (exactButton != null) {
				exactButton.setOnClickListener(listener);
			}
		}
		
		updateState(searchKind, match);
	}

	/**
	 * チェック状態、有効状態を更新する
	 */
	public void updateState(int searchKind, int match) {
		// If any of the three lookups failed, neither the enabled state nor the checked state is
		// touched.
		if (frontButton == null || partialButton == null || exactButton == null) {
			return;
		}

		// 部分一致は常に有効
		partialButton.setEnabled(true);
		
		// 歌詞の場合は前方一致・完全一致は無効
		if (searchKind == 3) {
			// Kind 3 is the tab index whose key is "lyric" in SearchOptions; for it the match
			// argument is ignored and partial match is forced.
			frontButton.setEnabled(false);
			exactButton.setEnabled(false);
			
			// 部分一致に固定
			matchGroup.check(R.id.btn_search_match_partial_conform);
		} else {
			frontButton.setEnabled(true);
			exactButton.setEnabled(true);

			// 状態を更新する。
			int btnId = SearchOptions.matchButtonId(match);
			// An index outside 0..2, such as 5, maps to -1, and the previous check is then left as
			// it was.
			if (btnId != -1) {
				matchGroup.check(btnId);
			}
		}
	}

	/**
	 * ボタンを開放する
	 */
	public void release() {
		// ラジオボタングループ開放
		matchGroup = null;

		// 前方一致
		if (frontButton != null) {
			frontButton.setOnClickListener(null);
			frontButton = null;
		}

		// 部分一致
		if (partialButton != null) {
			partialButton.setOnClickListener(null);
			partialButton = null;
		}
		
		// 完全一致
		if (exactButton != null) {
			exactButton.setOnClickListener(null);
			exactButton = null;
		}
	}
	
	/** インデックスを取得する */
	public int getSelectedMatch() {
		// -1 means unbound or nothing checked; otherwise the result is 0, 1 or 2, so the exact
		// button gives 2.
		int match = -1;
		
		if (matchGroup != null) {
			// どのボタンにもチェックがない場合がある。
			// チェックがないとgetCheckedRadioButtonId()が-1を返す。
			int checkedId = matchGroup.getCheckedRadioButtonId();
			
			if (checkedId != -1) {
				match = SearchOptions.matchIndexOfButton(checkedId);
			}
		}
		
		return match;	
	}
}
