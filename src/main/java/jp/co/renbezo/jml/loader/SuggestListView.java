/*
 * Shows suggestion words as rows inside a LinearLayout and handles clicks on them.
 * showSuggestions() adds one inflated row per word, with one-pixel dividers between rows, and
 * stores the word as the row's tag. onClick() reads that tag back, and either fills in the search
 * word (arrow button) or runs a search (row body) through the fragment. setContainer() must be
 * called before anything can be shown. clear() removes the rows, the kept word and the list, and
 * release() also drops the container.
 */
package jp.co.renbezo.jml.loader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.fragment.SearchTopFragment;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.FlurryUtil;
import jp.co.renbezo.jml.util.JmlApplication;

/**
 * リストをViewとして表示する
 */
public final class SuggestListView implements View.OnClickListener {
	/** 最後に要求したワード */
	private String lastWord = null;
	/** APIから受信したサジェストリスト */
	private List<String> suggestions = null;

	/** サジェストリストのコンテナとなるViewGroup */
	private LinearLayout container = null;

	/** クリックのリスナ */
	private final SearchTopFragment listener;


	public SuggestListView(SearchTopFragment listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View view) {
		// クリックされたViewのIDを取得
		int id = view.getId();

		// The arrow button is handled first and needs no network, since it only copies the word;
		// every other id goes to the default branch, which checks the connection first.
		switch(id)
		{
			case R.id.btn_suggest_entry:
				// 親ビューを取得
				ViewParent parent = view.getParent();
				// The arrow sits inside the row layout, so the word is read from the parent's tag;
				// if the parent is not that row, the click is ignored.
				if ((parent instanceof LinearLayout) && ((LinearLayout)parent).getId() == R.id.layout_suggest_item) {
					// 親のリスト項目のタグからサジェストワードを取得
					String word = (String)((LinearLayout)parent).getTag();
					if (word != null && !word.isEmpty()) {
						DebugLog.logDebug(getClass().getSimpleName(), "FlurryUtil.Search.search(サジェストワード入力, " + word + ")");
						FlurryUtil.SearchTracker.logSearchItem("サジェストワード入力", word);
				
						// 矢印ボタンを押したときはサジェストワードを入力するだけ。
						// 直接検索しない。
						listener.setSearchWord(word);
					}
				}
				break;
			default:
				// With no connection, a toast is shown and no search runs, even for a valid row.
				if (AndroidUtil.isNetworkConnected(JmlApplication.getAppContext(), AndroidUtil.NetworkType.NETWORK_ALL) == false) {
					// 利用不可
					Toast.makeText(JmlApplication.getAppContext(), R.string.other_no_connect, Toast.LENGTH_LONG).show();
					break;
				}

				// Only the row id is handled here; other ids pass the network check and then have
				// no effect.
				switch (id) {
				case R.id.layout_suggest_item:
					// サジェストリスト項目をクリックした場合。
					// タグからサジェストワードを取得
					String word = (String)view.getTag();
					if (word != null && !word.isEmpty()) {
						// 検索を実行する。
						DebugLog.logDebug(getClass().getSimpleName(), "FlurryUtil.Search.search(サジェストワード, " + word + ")");
						FlurryUtil.SearchTracker.logSearchItem("サジェストワード", word);
		
						// サジェストリストをクリックしたときは検索を実行する。
						listener.doSearch(word);
					}
					break;
				} // end of switch(id) 2nd.
				break;
		} // end of switch(id) 1st.
	}

	/**
	 * リストを表示するViewGroupを設定する。
	 */
	public void setContainer(LinearLayout container) {
		this.container = container;
	}

	/**
	 * リストを表示する。
	 * @return リスト項目を表示した場合はtrue
	 */
	public boolean showSuggestions(String lastWord, List<String> suggestions) {
		// No rows are added, and false is returned, until a container is set.
		if (container == null) return false;

		boolean result = false;

		// 検索ワードを更新する。
		if (lastWord != null && !lastWord.isEmpty()) {
			this.lastWord = lastWord;
		}

		// A null or empty list adds nothing, keeps the previous list and returns false. Existing
		// rows are never removed here, so calling this twice without clear() appends a second set
		// of rows.
		if (suggestions != null && suggestions.size() > 0) {
			this.suggestions = suggestions;
			// UI要素に変換する。
			// Context取得
			Context context = JmlApplication.getAppContext();
			
			for (int index = 0; index < suggestions.size(); index++) {
				// 2行以降は区切り線を表示する。
				if (index > 0) {
					// For example, three words give row, divider, row, divider, row, which is five
					// children, each divider one pixel high.
					View divider = new View(context);
					divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
					divider.setBackgroundColor(context.getResources().getColor(R.color.suggest_line));
					container.addView(divider);
				}

				// サジェストひとつ分の項目を読み込む。
				View suggestItem = LayoutInflater.from(context).inflate(R.layout.suggest_item, null);
				// サジェストワードの取得
				String entry = suggestions.get(index);

				// サジェストワードを表示
				TextView suggestText = null;
				suggestText = (TextView)suggestItem.findViewById(R.id.suggerst_textview);
				if (suggestText != null) {
					suggestText.setText(entry);
				}

				// 矢印クリックリスナー
				Button suggestApply = null;
				suggestApply = (Button)suggestItem.findViewById(R.id.btn_suggest_entry);
				if (suggestApply != null) {
					suggestApply.setOnClickListener(this);
				}

				// リスト項目にタグを設定する。
				suggestItem.setTag(entry);
				// リスナーを設定する。
				suggestItem.setOnClickListener(this);

				// ViewGroupにリスト項目を表示する。
				container.addView(suggestItem);
			}

			result = true;
		}
		return result;
	}

	/**
	 * 検索ワード・サジェストリスト・UIを初期化する。
	 */
	public void clear() {
		if (container != null) {
			// ViewGroupに表示されているサジェストリスト項目をすべて消去する。
			container.removeAllViews();
		}
		// 検索ワードとサジェストリストもクリアする。
		lastWord = null;
		clearSuggestions();
	}

	/**
	 * 保持するサジェストリストをクリアする。
	 */
	public void clearSuggestions() {
		suggestions = null;
	}

	/**
	 * 画面を閉鎖し、データもクリアする。
	 */
	public void release() {
		clear();
		container = null;
	}

	/**
	 * 保持するサジェスト件数を取得する。
	 */
	public int getSuggestionCount() {
		// Returns 0 after clear() and before any non-empty list has been shown.
		return (suggestions == null) ? 0 : suggestions.size();
	}

	/**
	 * 検索ワードを取得する。<br>
	 * clear()の後はnullが返る。
	 */
	public String getLastWord() {
		return lastWord;
	}

	public void showContainer() {
		if (container != null && !isContainerVisible()) {
			container.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideContainer() {
		if (container != null && isContainerVisible()) {
			container.setVisibility(View.GONE);
		}
	}
	
	public boolean isContainerVisible() {
		return (container != null) && (container.getVisibility() == View.VISIBLE);
	}
}
