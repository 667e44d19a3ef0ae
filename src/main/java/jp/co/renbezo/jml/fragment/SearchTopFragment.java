/*
 * Runs the search top screen: a text field that asks for suggestions as the user types, a looping
 * strip of hot-trend words, menu entries that open favorite, genre and new or added song lists,
 * and, in refine mode, a panel for choosing search kind and match type. Loaders are started with
 * id 0 for suggestions and 1 for hot trends, and their results come back through onVisibilityEvent
 * with the same numbers. The fields searchWord, suggestPending and lastHotTrendTime link typing,
 * focus and loader results. Every search ends in startSearchResult, which stores the search in the
 * arguments bundle and adds a SearchResultFragment child; it also sets resultListState to 0, which
 * changes focus and keyboard behaviour when the user comes back.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.SearchResultListScreenInfo;
import jp.co.renbezo.jml.fragment.ListFragmentFactory.ListType;
import jp.co.renbezo.jml.loader.HotTrendsLoader;
import jp.co.renbezo.jml.loader.MatchModeSelector;
import jp.co.renbezo.jml.loader.SearchOptions;
import jp.co.renbezo.jml.loader.SuggestListView;
import jp.co.renbezo.jml.loader.SuggestRequest;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.AndroidUtil.NetworkType;
import jp.co.renbezo.jml.util.ApiResult;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.SoftInputHelper;
import jp.co.renbezo.jml.util.TextNormalizer;
import jp.co.renbezo.jml.util.FlurryUtil.SearchTracker;
import jp.co.renbezo.jml.view.LoopHorizontalScrollView;

/**
 * 検索画面[トップ]フラグメントクラス
 */
public class SearchTopFragment extends BaseScreenFragment implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener, LoopHorizontalScrollView.OnSetViewGroupListener {

	/** 検索種別ボタン */
	private static final int[] searchKindIds = {
			R.id.btn_search_kind_artist,	// アーティスト
			R.id.btn_search_kind_song,		// 楽曲
			R.id.btn_search_kind_lyric,		// 歌詞
			R.id.btn_search_kind_tieup		// タイアップ
	};

	/** メニュー */
	private static final int[] menuIds = {
			R.id.layout_favorite,
			R.id.layout_genre,
			R.id.layout_update_new,
			R.id.layout_update_add
	};

	/** サジェストローダ */
	private SuggestRequest suggestLoader = null;

	/** 急上昇ワードローダ */
	private HotTrendsLoader historyLoader = null;

	/** サジェストエリア */
	private SuggestListView suggestAdapter = null;

	/** 詳細検索パネル */
	private MatchModeSelector searchKindPanel = null;

	/** 最終急上昇ワード取得時刻 */
	private long lastHotTrendTime = 0l;

	/** 急上昇ワード保存 */
	private List<String> hotTrendWords = null;

	/** 検索ワード */
	private String searchWord = null;

	/** 検索種別インデックス */
	private int searchKind = 1;

	/** 一致条件インデックス */
	private int matchType = 1;

	/** 復元スクロール位置 */
	private int scrollPosition = -1;

	/** サジェスト取得保留フラグ */
	private boolean suggestPending = false;

	/** 絞り込み検索フラグ */
	private boolean refineSearch = false;

	/** 検索結果画面状態 */
	private int resultListState = -1;

	/** 検索結果画面保持情報 */
	private SearchResultListScreenInfo searchResultInfo = null;


	/** 検索欄 */
	private EditText searchEditText = null;

	/** 検索欄クリアボタン */
	private Button clearButton = null;

	/** ホットワードエリア */
	private View hotTrendArea = null;

	/** ホットワードスクロールView */
	private LoopHorizontalScrollView hotTrendScrollView = null;

	/** サジェストエリア共通コンテナ */
	private View suggestScrollArea = null;

	/** 検索画面下部 */
	private View windowBottom = null;

	/**
	 * 急上昇ワード保持用タグ
	 */
	private class HotTrendTag {
		/**
		 * Word carried as the tag of each hot-trend item view; onClick recognises a clicked word
		 * by this tag type and searches for the word.
		 */
		private final String word;

		public HotTrendTag(String word) {
			this.word = word;
		}

		public String getWord() {
			return word;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are optional; without them the screen runs as a normal search with nothing to
		// restore.
		Bundle args = getArguments();
		if(args == null) {
			refineSearch = false;
		}
		else {
			refineSearch = args.getBoolean("KEY_REFINE_SEARCH_FLG");

			// Present when coming back from a result screen; its screen id becomes
			// resultListState, where 0 is the value startSearchResult sets when it opens the
			// result list.
			Bundle resultInfo = args.getBundle("KEY_SEARCH_RESULT_LIST_SCREEN_INFO");
			if(resultInfo != null) {
				searchResultInfo = new SearchResultListScreenInfo(resultInfo);
				resultListState = searchResultInfo.getScreenId();
			}
		}

		int titleResId = refineSearch ?
				R.string.title_refine_search :	// 絞り込み検索
				R.string.title_search;			// 検索

		setTitle(JmlApplication.getAppContext().getString(titleResId));
		// The helpers are created once per fragment instance, before any view exists, so they
		// outlive view recreation; onDestroy releases them.
		suggestLoader = new SuggestRequest(this);
		historyLoader = new HotTrendsLoader(this);
		suggestAdapter = new SuggestListView(this);
		searchKindPanel = new MatchModeSelector(this);
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.search_top, null);

		windowBottom = v.findViewById(R.id.search_window_bottom);

		// メニュー
		for(int menuId : menuIds) {
			View menu = v.findViewById(menuId);
			if(menu != null) {
				menu.setOnClickListener(this);
			}
		}

		// サジェストエリア
		clearButton = (Button)v.findViewById(R.id.search_word_clear_button);
		if(clearButton != null) {
			clearButton.setOnClickListener(this);
		}

		if(suggestAdapter != null) {
			suggestAdapter.setContainer((LinearLayout)v.findViewById(R.id.suggest_area));
		}

		suggestScrollArea = v.findViewById(R.id.suggest_scroll_area);

		// ホットワードエリア
		hotTrendArea = v.findViewById(R.id.hot_trend_area);
		if(hotTrendArea != null) {
			// In refine mode hotTrendScrollView stays null, so showHotTrend never pushes views and
			// onSettedViewGroup is never registered.
			if(refineSearch) {
				//絞り込み検索
				hotTrendArea.setVisibility(View.GONE);
			}
			else {
				hotTrendArea.setVisibility(View.VISIBLE);

				// ループスクローラー
				hotTrendScrollView = (LoopHorizontalScrollView)hotTrendArea.findViewById(R.id.hot_trend_loop_horizontal_scroll_view);
				if(hotTrendScrollView != null) {
					hotTrendScrollView.setOnSetViewGroupListener(this);
				}
			}
		}

		searchEditText = (EditText)v.findViewById(R.id.search_word_edit_text);

		if(searchEditText != null) {
			if(refineSearch) {
				searchEditText.setHint(R.string.refine_search_word_edit_text_hint);
			}
			else {
				searchEditText.setHint(R.string.search_word_edit_text_hint);
			}

			searchEditText.setOnClickListener(this);
			searchEditText.setOnEditorActionListener(this);
			searchEditText.addTextChangedListener(this);
			searchEditText.setOnFocusChangeListener(this);

			// 以前の検索結果から戻ってきたときの処理
			if(searchResultInfo != null) {
				searchWord = searchResultInfo.getSearchWord();
				if(searchWord == null) {
				}
				else if(searchWord.isEmpty()) {
				}
				else {
					searchEditText.setText(searchWord);

					// Focusing fires onFocusChange, which shows suggestions and the soft keyboard;
					// when the result list was the last screen (state 0), the field is filled but
					// left unfocused.
					if(resultListState != 0) {
						// 検索結果以外はフォーカスを当てる
						searchEditText.requestFocus();
					}
				}
			}
		}

		// 絞り込み用詳細検索エリア
		View detailSearchArea = v.findViewById(R.id.detail_search_area);
		if(detailSearchArea != null) {
			if(refineSearch) {
				//絞り込み検索
				detailSearchArea.setVisibility(View.VISIBLE);

				// 検索種別ボタン
				RadioGroup kindGroup = (RadioGroup)detailSearchArea.findViewById(R.id.btn_group_search_kind);
				if(kindGroup != null) {
					// tabButtonId returns -1 when no button matches the current kind; then no
					// radio button is pre-checked.
					int btnId = SearchOptions.tabButtonId(searchKind);
					if(btnId != -1) {
						kindGroup.check(btnId);
					}

					// Clicks on the kind buttons update searchKind in onClick and refresh the
					// panel through updateState.
					for(int btnId2 : searchKindIds) {
						View btn = kindGroup.findViewById(btnId2);
						if(btn != null) {
							btn.setOnClickListener(this);
						}
					}
				}

				if(searchKindPanel != null) {
					searchKindPanel.bind(v, searchKind, matchType);
				}
			} else {
				//通常検索
				detailSearchArea.setVisibility(View.GONE);
			}
		}

		// お気に入り・更新はない
		if(refineSearch) {
			View favoriteLayout = v.findViewById(R.id.layout_favorite);
			if(favoriteLayout != null) {
				favoriteLayout.setVisibility(View.GONE);
			}
			View favoriteLine = v.findViewById(R.id.layout_favorite_line);
			if(favoriteLine != null) {
				favoriteLine.setVisibility(View.GONE);
			}
			View updateLayout = v.findViewById(R.id.layout_update);
			if(updateLayout != null) {
				updateLayout.setVisibility(View.GONE);
			}
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// 急上昇ワードを更新
		if(!refineSearch) {
			// Only normal mode shows hot trends; refreshHotTrend decides whether to fetch or to
			// redraw the cache.
			refreshHotTrend();
		}

		if(searchEditText != null) {
			if(clearButton != null) {
				Editable editable = searchEditText.getText();
				if(editable != null) {
					String text = TextNormalizer.removeSpaces(editable.toString());
					if(text == null) {
					}
					else if(text.isEmpty()) {
					}
					else {
						// Restores the clear button after resume, because the field may hold
						// restored text that was never typed in this view.
						if(clearButton.getVisibility() == View.GONE) {
							clearButton.setVisibility(View.VISIBLE);
						}

						// 前回が結果表示のときは検索ワードをクリア
						if(resultListState == 0) {
							// Dropping searchWord makes onSearchEditFocused request fresh
							// suggestions instead of redisplaying cached ones, and stops a late
							// suggestion result from opening the area.
							searchWord = null;
						}
					}
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if(suggestLoader != null) {
			suggestLoader.destroyLoaders();
		}

		if(historyLoader != null) {
			historyLoader.destroyLoaders();
		}

		// A value of -1 means a hot-trend fetch was in flight; once the loaders are torn down
		// here, resetting to 0 lets refreshHotTrend fetch again on the next resume, since it does
		// nothing while the value is -1.
		if(lastHotTrendTime == -1) {
			lastHotTrendTime = 0l;
		}

		// 急上昇ワードスクロールの横位置を記録
		if(hotTrendScrollView != null) {
			// Stores the index of the visible item so onSettedViewGroup can scroll back to it when
			// the strip is rebuilt.
			scrollPosition = hotTrendScrollView.getTargetViewPosition();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if(searchEditText != null) {
			searchEditText.setOnClickListener(null);
			searchEditText.setOnEditorActionListener(null);
			searchEditText.addTextChangedListener(null);
			searchEditText.setOnFocusChangeListener(null);
			searchEditText = null;
		}

		if(clearButton != null) {
			clearButton.setOnClickListener(null);
			clearButton = null;
		}

		hotTrendArea = null;

		if(hotTrendScrollView != null) {
			// Removes the word views, which hold this fragment as their click listener.
			hotTrendScrollView.removeAllViews();
			hotTrendScrollView.setOnSetViewGroupListener(null);
			hotTrendScrollView = null;
		}

		if(searchKindPanel != null) {
			searchKindPanel.release();
		}

		windowBottom = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		suggestLoader = null;
		historyLoader = null;
		hotTrendWords = null;

		if(suggestAdapter != null) {
			suggestAdapter.release();
			suggestAdapter = null;
		}

		searchWord = null;

		searchKindPanel = null;

		// Resets state to its unset values; -1 for searchKind is the same value doSearch treats as
		// falling back to 1.
		searchKind = -1;
		matchType = -1;
		scrollPosition = -1;

		searchResultInfo = null;
		resultListState = -1;
		suggestPending = false;
	}

	@Override
	public void onVisibilityEvent(int event, boolean cancel) {
		super.onVisibilityEvent(event, cancel);

		// Event 0 is the suggestion loader started in requestSuggest with id 0.
		if(event == 0) {
			if(!cancel) {
				if(suggestLoader != null) {
					ApiResult<List<String>> result = suggestLoader.getResult(event);
					if(result == null) {
					}
					else if(result.getStatusCode() == 200) {
						// サジェスト表示
						if(suggestAdapter != null) {
							suggestAdapter.clear();

							// searchWord is checked as well, so if the user cleared the field
							// while the request was running (searchWord set to null), the result
							// is filled in but the area stays hidden.
							if(suggestAdapter.showSuggestions(suggestLoader.getSearchWord(), result.getBody()) && (searchWord != null) && !searchWord.isEmpty()) {
								showSuggestArea(true);
							}
							else {
								showSuggestArea(false);
							}
						}
					}
					else {
						// On a non-200 status the server message, if any, is shown as a toast and
						// the area is hidden.
						String message = result.getMessage();
						if(message != null && !message.isEmpty()) {
							Toast.makeText(JmlApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
						}

						showSuggestArea(false);
					}

					suggestLoader.clearSearchWord();
				}
			}
			else {
				showSuggestArea(false);

				if(suggestLoader != null) {
					suggestLoader.clearSearchWord();
				}
			}

			// Cleared on every event 0 path, including cancel, so requestSuggest can start the
			// next request.
			suggestPending = false;
		}
		else if(event == 1) {
			// Event 1 is the hot-trend load started with id 1; starting from 0 means any path
			// other than success leaves the time at 0 so the next refreshHotTrend fetches again.
			lastHotTrendTime = 0l;
			if(!cancel) {
				if(historyLoader != null) {
					ApiResult<List<String>> result = historyLoader.getResult(event);
					if(result != null) {
						if(result.getStatusCode() == 200) {
							lastHotTrendTime = System.currentTimeMillis();
							// A new word list starts the strip at its first position instead of
							// the index saved for the old list.
							scrollPosition = 0;

							// 急上昇ワード表示
							showHotTrend(result.getBody());
						}
						else {
							lastHotTrendTime = 0l;
						}
					}
				}
				else {
					lastHotTrendTime = 0l;
				}
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
		// NOP
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		DebugLog.logDebug(getClass().getSimpleName(), "onTextChanged");

		// Spaces are removed before checking, so a field of only spaces, for example "  ", counts
		// as empty: suggestions hide, searchWord clears and the clear button disappears.
		String text = TextNormalizer.removeSpaces(s.toString());
		if(text == null) {
		}
		else if(text.isEmpty()) {
			// 検索パネルが展開していたら閉じる
			if(suggestAdapter != null) {
				suggestAdapter.clear();
				showSuggestArea(false);

				searchWord = null;
			}

			if(clearButton != null) {
				clearButton.setVisibility(View.GONE);
			}
		}
		else {
			if(suggestAdapter != null) {
				String lastWord = suggestAdapter.getLastWord();
				// Skips the request when the normalized text equals the adapter's last word; for
				// example adding a trailing space to "abc" gives "abc" again, and then nothing is
				// requested and searchWord is left unchanged.
				if((lastWord == null) || !lastWord.equals(text)) {

					// requestSuggest does nothing while an earlier request is pending, but
					// searchWord below still records the newest text.
					requestSuggest(text);

					// 最終検索ワードを保存
					searchWord = text;

					// クリアボタンを表示
					if(clearButton != null) {
						if(clearButton.getVisibility() == View.GONE) {
							clearButton.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// NOP
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the IME search action is consumed; true is returned even when a toast replaces the
		// search.
		if(actionId == EditorInfo.IME_ACTION_SEARCH) {
			Context context = JmlApplication.getAppContext();

			if(!AndroidUtil.isNetworkConnected(context, NetworkType.NETWORK_ALL)) {
				Toast.makeText(context, R.string.other_no_connect, Toast.LENGTH_LONG).show();
			}
			else if(searchEditText != null) {
				String text = searchEditText.getText().toString();
				// This check is on the raw text, without space removal, unlike the checks in
				// onTextChanged.
				if(text.isEmpty()) {
					Toast.makeText(context, R.string.msg_no_lyric_search_word, Toast.LENGTH_LONG).show();
				}
				else {
					// ソフトキーボードを隠す
					SoftInputHelper.hideSoftInput(v);

					// サジェスト表示中なら削除
					showSuggestArea(false);
					suggestAdapter.clear();

					DebugLog.logDebug(getClass().getSimpleName(), "FlurryUtil.Search.search(検索ワード, " + text + ")");
					SearchTracker.logSearchItem("検索ワード", text);

					// The search kind and match type depend on refineSearch; see doSearch.
					doSearch(text);
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		Context context = JmlApplication.getAppContext();

		int id = v.getId();
		// The cases before default need no network; every entry under default first passes a
		// network check.
		switch(id) {
		case R.id.btn_search_kind_artist:
		case R.id.btn_search_kind_song:
		case R.id.btn_search_kind_lyric:
		case R.id.btn_search_kind_tieup:
			// tabIndexOfButton may give -1; then the panel is not updated and doSearch later falls
			// back to kind 1.
			searchKind = SearchOptions.tabIndexOfButton(id);
			if(searchKind != -1) {
				if(searchKindPanel != null) {
					searchKindPanel.updateState(searchKind, matchType);
				}
			}
			break;

		case R.id.btn_search_match_exact_conform:
		case R.id.btn_search_match_front_conform:
		case R.id.btn_search_match_partial_conform:
			matchType = SearchOptions.matchIndexOfButton(id);
			break;

		case R.id.search_word_edit_text:
			// Reruns the focus logic, so tapping the field while it already has focus still shows
			// the suggestions again.
			onSearchEditFocused(v);
			break;

		case R.id.layout_favorite:	// お気に入り(ボタン)
			DebugLog.logDebug(getClass().getSimpleName(), "FlurryUtil.Search.topItem(お気に入り)");
			SearchTracker.logSearchTopItem("お気に入り");

			Fragment favoriteFrag = Fragment.instantiate(context, FavoriteFragment.class.getName());
			addChildFragment(FavoriteFragment.class.getSimpleName(), favoriteFrag);
			break;

		case R.id.search_word_clear_button:
			// 検索欄をクリア
			if(searchEditText != null) {
				// Setting empty text runs onTextChanged's empty branch, which hides the
				// suggestions and the clear button.
				searchEditText.setText("");
			}
			searchWord = null;
			break;

		default:
			// ネットワークチェック
			if(!AndroidUtil.isNetworkConnected(context, NetworkType.NETWORK_ALL)) {
				Toast.makeText(context, R.string.other_no_connect, Toast.LENGTH_LONG).show();
			}
			else {
				switch(id) {
				case R.id.layout_genre:
					DebugLog.logDebug(getClass().getSimpleName(), "FlurryUtil.Search.topItem(ジャンル)");
					SearchTracker.logSearchTopItem("ジャンル");

					// The genre list receives this fragment's own arguments, refine flag and
					// result info included; the refine suffix keeps its tag apart from the normal
					// one.
					Bundle arg = getArguments();
					if(arg == null) {
						arg = new Bundle();
					}

					Fragment frag = Fragment.instantiate(JmlApplication.getAppContext(), GenreListFragment.class.getName());
					frag.setArguments(arg);

					if(refineSearch) {
						addChildFragment(GenreListFragment.class.getSimpleName() + "_refine_0", frag);
					}
					else {
						addChildFragment(GenreListFragment.class.getSimpleName() + "_0", frag);
					}
					break;

				case R.id.layout_update_new:	// 更新(新曲)
					DebugLog.logDebug(getClass().getSimpleName(), "FlurryUtil.Search.topItem(新曲)");
					SearchTracker.logSearchTopItem("新曲");

					Bundle bundleNewMusic = new Bundle();
					// TARGET_NUM tells NewMusicListFragment which list to show; the added-songs
					// case below differs only in this value.
					bundleNewMusic.putInt("TARGET_NUM", ListType.MUSIC_NEW.getValue());

					Fragment frag2 = Fragment.instantiate(JmlApplication.getAppContext(), NewMusicListFragment.class.getName());
					frag2.setArguments(bundleNewMusic);
					addChildFragment(NewMusicListFragment.class.getSimpleName(), frag2);
					break;

				case R.id.layout_update_add:	// 更新(追加曲)
					DebugLog.logDebug(getClass().getSimpleName(), "FlurryUtil.Search.topItem(追加曲)");
					SearchTracker.logSearchTopItem("追加曲");

					Bundle bundleAddMusic = new Bundle();
					bundleAddMusic.putInt("TARGET_NUM", ListType.MUSIC_ADD.getValue());

					Fragment frag3 = Fragment.instantiate(JmlApplication.getAppContext(), NewMusicListFragment.class.getName());
					frag3.setArguments(bundleAddMusic);
					addChildFragment(NewMusicListFragment.class.getSimpleName(), frag3);
					break;

				default:
					// Hot-trend item views carry a HotTrendTag; they search with type -1, match -1
					// and the hot-word flag set.
					Object tag = v.getTag();
					if((tag != null) && (tag instanceof HotTrendTag)) {
						String word = ((HotTrendTag)tag).getWord();
						if((word != null) && !word.isEmpty()) {
							DebugLog.logDebug(getClass().getSimpleName(), "FlurryUtil.Search.search(急上昇ワード, " + word + ")");
							SearchTracker.logSearchItem("急上昇ワード", word);

							startSearchResult(-1, word, -1, true);
						}
					}
					break;
				}
			}
			break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(v.getId() == R.id.search_word_edit_text) {
			if(hasFocus) {
				onSearchEditFocused(v);

				// フォーカス後ソフトキーボードを表示
				if(resultListState != 0) {
					// 検索結果以外はソフトキーボードを表示
					SoftInputHelper.showSoftInput(v);
				}
			}
		}
	}

	@Override
	public void onSettedViewGroup(LoopHorizontalScrollView view, List<Integer> positions) {
		// 急上昇ワードスクロール位置復元
		if((view != null) && (positions != null)) {
			// positions is indexed by the saved item index; for example scrollPosition 2 with five
			// positions scrolls to the x offset positions.get(2). The initial -1, or an index past
			// the list, skips the restore.
			if((scrollPosition >= 0) && (positions.size() > scrollPosition)) {
				Integer position = positions.get(scrollPosition);
				if((position != null) && (position >= 0)) {
					view.scrollTo(positions.get(scrollPosition), 0);
				}
			}
		}
	}

	/**
	 * 検索ワードを外部から受け取る
	 * @param word
	 */
	public void setSearchWord(String word) {
		if(searchEditText != null) {
			// setText runs onTextChanged like typing, and the caret is then moved to the end of
			// the new word.
			searchEditText.setText(word);
			searchEditText.setSelection(word.length());
		}
	}

	/**
	 * 検索開始
	 * @param word
	 */
	public void doSearch(String word) {
		if(refineSearch) {
			// 絞り込み検索
			searchKind = (searchKind != -1) ? searchKind : 1;
			int match = 1;

			if(searchKindPanel != null) {
				int m = searchKindPanel.getSelectedMatch();
				if(m != -1) {
					match = m;
				}
			}

			startSearchResult(searchKind, word, match, false);
		}
		else {
			// 通常検索
			startSearchResult(0, word, -1, false);
		}
	}

	/**
	 * 検索結果表示画面を遷移
	 * @param type
	 * @param word
	 * @param match
	 */
	private void startSearchResult(int type, String word, int match, boolean hotWord) {
		// When this fragment has arguments, the same Bundle is updated and handed to the result
		// fragment, so both see the new result info.
		Bundle arg = getArguments();
		if(arg == null) {
			arg = new Bundle();
		}

		// 以前の状態を取得して上書き
		Bundle resultInfo = arg.getBundle("KEY_SEARCH_RESULT_LIST_SCREEN_INFO");
		// The previous result info is passed in with the new type, word, match and hot-word flag,
		// and the combined info replaces the stored bundle.
		Bundle saveInfo = new SearchResultListScreenInfo(
				0,
				resultInfo, type, word, match, hotWord).toBundle();
		// 更新
		arg.putBundle("KEY_SEARCH_RESULT_LIST_SCREEN_INFO", saveInfo);
		// Marks the result list as the last screen; onResume and onFocusChange read this on
		// return.
		resultListState = 0;

		Fragment nextFrag = Fragment.instantiate(JmlApplication.getAppContext(), SearchResultFragment.class.getName());
		nextFrag.setArguments(arg);

		if(refineSearch) {
			addChildFragment(SearchResultFragment.class.getSimpleName() + "_refine", nextFrag);
		}
		else {
			addChildFragment(SearchResultFragment.class.getSimpleName(), nextFrag);
		}
	}

	/**
	 * 検索欄選択時にサジェストを表示する
	 * @param v
	 */
	private void onSearchEditFocused(View v) {
		if((v.getId() == R.id.search_word_edit_text) && (v instanceof EditText)) {
			Editable editable = ((EditText)v).getText();
			if(editable != null) {
				String text = TextNormalizer.removeSpaces(editable.toString());
				// An empty normalized text hides any suggestions and forgets searchWord, so the
				// next non-empty text asks for a new request.
				if(text.isEmpty()) {
					if(suggestAdapter != null) {
						suggestAdapter.clear();
					}
					showSuggestArea(false);

					searchWord = null;
				}
				else if(AndroidUtil.isNetworkConnected(JmlApplication.getAppContext(), NetworkType.NETWORK_ALL) && (suggestAdapter != null)) {
					// Cached suggestions are reused only while searchWord is set and the adapter
					// still holds some; otherwise the text becomes searchWord and a request is
					// sent.
					if((searchWord != null) && !searchWord.isEmpty() && (suggestAdapter.getSuggestionCount() > 0)) {
						// 取得済みのサジェストを再表示
						showSuggestArea(true);
					}
					else {
						searchWord = text;
						requestSuggest(text);
					}
				}
			}
		}
	}

	/**
	 * サジェスト要求
	 * @param searchWord
	 */
	private void requestSuggest(String searchWord) {
		// Only one suggestion request runs at a time; text typed while one is pending is not
		// queued, and only the next change after event 0 sends a request.
		if(!suggestPending) {
			String keyword = TextNormalizer.removeSpaces(searchWord);
			if(keyword == null) {
			}
			else if(keyword.isEmpty()) {
			}
			else if(AndroidUtil.isNetworkConnected(JmlApplication.getAppContext(), NetworkType.NETWORK_ALL)) {
				if(suggestAdapter != null) {
					suggestAdapter.clearSuggestions();
				}

				Bundle args = new Bundle();
				args.putString("KEY_ARGUMENT_SUGGEST_SEARCH_WORD", keyword);

				if(suggestLoader != null) {
					// The pending flag is set only when the loader actually started, so a refused
					// start does not block later requests.
					if(suggestLoader.startLoader(0, args)) {
						suggestPending = true;
					}
				}
			}
		}
	}

	/**
	 * サジェストエリアを表示/非表示にする
	 * @param visible
	 */
	private void showSuggestArea(boolean visible) {
		if(suggestAdapter != null) {
			if(visible) {
				// 非表示→表示
				if(!suggestAdapter.isContainerVisible()) {
					suggestAdapter.showContainer();
					suggestScrollArea.setVisibility(View.VISIBLE);

					if(!refineSearch && (hotTrendArea != null)) {
						hotTrendArea.setVisibility(View.GONE);
					}

					if(windowBottom != null) {
						windowBottom.setVisibility(View.GONE);
					}
				}
			}
			else {
				// 表示→非表示
				if(suggestAdapter.isContainerVisible()) {
					suggestAdapter.hideContainer();
					suggestScrollArea.setVisibility(View.GONE);

					if(!refineSearch && (hotTrendArea != null)) {
						hotTrendArea.setVisibility(View.VISIBLE);
					}

					if(windowBottom != null) {
						windowBottom.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * 急上昇ワード再取得
	 */
	private void refreshHotTrend() {
		// For example, after a fetch at time T with cached words, a resume at T+30 minutes only
		// redraws the cache, while one at T+61 minutes fetches. A time of 0 always counts as
		// stale, and an empty cache forces a fetch at any time.
		if(isResumed() && (lastHotTrendTime != -1)) {
			boolean load = true;
			long current = System.currentTimeMillis();

			if((lastHotTrendTime + DateUtils.HOUR_IN_MILLIS) < current) {
				load = true;
			}
			else if((hotTrendWords == null) || (hotTrendWords.size() == 0)) {
				load = true;
			}
			else {
				load = false;
			}

			// If the loader is missing or refuses to start, the method falls back to redrawing
			// whatever is cached.
			if(load && ((historyLoader == null) || !historyLoader.start(1))) {
				load = false;
			}

			// Setting -1 marks a hot-trend fetch as in flight, and refreshHotTrend does nothing
			// while it stays -1. Event 1 in onVisibilityEvent, or a pause, puts the time back:
			// the current time on success, 0 otherwise.
			if(load) {
				// 更新中
				lastHotTrendTime = -1;
			}
			else {
				// 更新不要
				showHotTrend(hotTrendWords);
			}
		}
	}

	/**
	 * 急上昇ワードを表示
	 * @param hotTrends
	 */
	private void showHotTrend(List<String> hotTrends) {
		// Builds two identical rows, from the normal and copy item layouts, for the looping scroll
		// view, with the heading "注目ワード：" first and then one item per word. A missing view at any
		// step returns before setViewGroup, so the strip keeps its old content.
		if((hotTrends != null) && (hotTrends.size() > 0)) {
			Context context = JmlApplication.getAppContext();

			// 急上昇ワード表示キャッシュ更新
			this.hotTrendWords = hotTrends;

			LayoutInflater inflater = LayoutInflater.from(getActivity());
			LinearLayout viewGroup = new LinearLayout(context);
			LinearLayout viewGroupCopy = new LinearLayout(context);

			// 注目ワード見出し
			View titleView = inflater.inflate(R.layout.hot_trend_item_view, null);
			View titleViewCopy = inflater.inflate(R.layout.hot_trend_item_copy_view, null);
			if((titleView != null) && (titleViewCopy != null)) {
				TextView titleText = (TextView)titleView.findViewById(R.id.hottrend_textview);
				TextView titleTextCopy = (TextView)titleViewCopy.findViewById(R.id.hottrend_textview);
				if((titleText != null) && (titleTextCopy != null)) {
					titleText.setText("注目ワード：");
					titleTextCopy.setText("注目ワード：");
					titleText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
					titleTextCopy.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
				}
				else {
					return;
				}
				viewGroup.addView(titleView);
				viewGroupCopy.addView(titleViewCopy);
			}
			else {
				return;
			}

			// 急上昇ワード
			for(String word : hotTrends) {
				View itemView = inflater.inflate(R.layout.hot_trend_item_view, null);
				View itemViewCopy = inflater.inflate(R.layout.hot_trend_item_copy_view, null);
				if((itemView != null) && (itemViewCopy != null)) {
					View itemLayout = itemView.findViewById(R.id.hottrend_view);
					View itemLayoutCopy = itemViewCopy.findViewById(R.id.hottrend_view);
					if((itemLayout != null) && (itemLayoutCopy != null)) {
						Resources resources = context.getResources();

						int margin = resources.getDimensionPixelSize(R.dimen.hot_trend_margin);
						ViewGroup.LayoutParams params = itemLayout.getLayoutParams();
						// The right margin is set on the item's own layout params, and each item's
						// margin is read from resources.
						if(params instanceof ViewGroup.MarginLayoutParams) {
							((ViewGroup.MarginLayoutParams)params).rightMargin = margin;
						}
						ViewGroup.LayoutParams paramsCopy = itemLayoutCopy.getLayoutParams();
						if(paramsCopy instanceof ViewGroup.MarginLayoutParams) {
							((ViewGroup.MarginLayoutParams)paramsCopy).rightMargin = margin;
						}

						TextView itemText = (TextView)itemLayout.findViewById(R.id.hottrend_textview);
						TextView itemTextCopy = (TextView)itemLayoutCopy.findViewById(R.id.hottrend_textview);
						if((itemText != null) && (itemTextCopy != null)) {
							int paddingLeft = resources.getDimensionPixelSize(R.dimen.hot_trend_padding);
							int paddingRight = resources.getDimensionPixelSize(R.dimen.hot_trend_padding);

							// Both paddings read the same dimension, so the order of the left and
							// right arguments makes no difference.
							itemText.setPadding(paddingRight, 0, paddingLeft, 0);
							itemTextCopy.setPadding(paddingRight, 0, paddingLeft, 0);

							itemText.setBackgroundResource(R.drawable.bg_hot_trend_item_view);
							itemTextCopy.setBackgroundResource(R.drawable.bg_hot_trend_item_view);

							itemText.setText(word);
							itemTextCopy.setText(word);

							// Both copies are tagged and clickable, so a click on either row
							// reaches onClick's hot-word branch.
							itemView.setTag(new HotTrendTag(word));
							itemViewCopy.setTag(new HotTrendTag(word));

							itemView.setOnClickListener(this);
							itemViewCopy.setOnClickListener(this);

							viewGroup.addView(itemView);
							viewGroupCopy.addView(itemViewCopy);
						}
						else {
							return;
						}

					}
					else {
						return;
					}
				}
				else {
					return;
				}
			}

			if(hotTrendScrollView != null) {
				// The scroll view gets both rows; its set-view-group callback, onSettedViewGroup,
				// then restores scrollPosition, which is 0 after a fresh fetch.
				hotTrendScrollView.setViewGroup(viewGroup, viewGroupCopy);
			}
		}
	}
}
