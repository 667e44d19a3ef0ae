/*
 * Shows a paged list of lyric search results, with result-kind tabs, sort buttons, scrolling title
 * marquees and taps that open a lyric player or a nested result list. onCreate builds the search
 * loader, the row adapter and the sort selector and starts the first request, and
 * createContentView wires the views to that state. Each loader result arrives through
 * onVisibilityEvent, which applies the body to the adapter and advances pageIndex. Scrolling to
 * the end calls reloadSearch with appending set, so getStartIndex asks for the next block of 100
 * rows; tabs and sort buttons reload with appending cleared and restart at row 1. The shared flags
 * loading, appending, footerShown and totalCount keep these paths from overlapping.
 */
package jp.co.renbezo.jml.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.SearchEntry;
import jp.co.renbezo.jml.data.SearchResultListScreenInfo;
import jp.co.renbezo.jml.db.LinkInfoDBManager;
import jp.co.renbezo.jml.loader.ContentsSearchLoader;
import jp.co.renbezo.jml.loader.SearchOptions;
import jp.co.renbezo.jml.loader.SortSelector;
import jp.co.renbezo.jml.loader.ThumbnailController;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.ApiResult;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.FlurryUtil;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.view.MarqueeView;

public class SearchResultFragment extends BaseScreenFragment implements
		View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	/**
	 * The five tab radio buttons. createContentView makes this fragment their click listener, and
	 * onClick routes the same ids to selectTab.
	 */
	private static final int[] tabIds = { R.id.tab_search_result_compound,
			R.id.tab_search_result_song, R.id.tab_search_result_artist,
			R.id.tab_search_result_lyric, R.id.tab_search_result_tieup };

	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * the fragment; appendTitleSuffix and showGoogleSearchAlert use it to touch views from that
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Runs the search loaders; onPause and reloadSearch destroy them, and onVisibilityEvent reads
	 * their results by event type.
	 */
	private ContentsSearchLoader searchController = null;
	private ResultAdapter resultAdapter = null;
	/**
	 * Drives the sort buttons; it is bound to the view in createContentView, released in
	 * onDestroyView and dropped only in onDestroy, so a recreated view can bind it again.
	 */
	private SortSelector listController = null;

	/**
	 * The current search. reloadSearch replaces it with a copy carrying the new kind and sort, and
	 * writes that copy back into the fragment arguments.
	 */
	private SearchResultListScreenInfo searchInfo = null;
	/**
	 * Kept apart from the count text so appendTitleSuffix can rebuild the titles with a new
	 * suffix.
	 */
	private String titleText = null;
	private String subtitleText = null;
	/**
	 * Zero-based page of 100 rows. It goes up by one for each result with status 200 and returns
	 * to 0 on a failed result or, through getStartIndex, on any request that is not appending.
	 */
	private int pageIndex = 0;
	/**
	 * Total row count from setTotalCount; -1 means not yet known. reloadSearch and selectTab reset
	 * it, and it decides the footer, the scroll listener and the count text.
	 */
	private int totalCount = -1;
	/**
	 * Result kind of the selected tab; -1 until onCreate reads the screen info. onVisibilityEvent
	 * may switch it to 3 or 0, and the refine button hands it on as the old kind.
	 */
	private int searchKind = -1;
	private boolean refineSearch = false;
	/**
	 * True from a successful startLoader until onVisibilityEvent, and blocks onScroll from
	 * starting a second page request.
	 */
	private boolean loading = false;
	/**
	 * True while the footer is attached to the list. onVisibilityEvent rebinds the list whenever
	 * it is false.
	 */
	private boolean footerShown = false;
	/**
	 * Set only in refine mode once the alert has been shown, and cleared when a content view is
	 * created.
	 */
	private boolean alertShown = false;
	/**
	 * Set once openKeywordSearch has opened the player; maybeShowGoogleSearchAlert then stays
	 * silent for event type 0.
	 */
	private boolean keywordSearchStarted = false;
	/**
	 * True while the pending request is a further page from onScroll. That request keeps existing
	 * rows and shows no full-screen progress.
	 */
	private boolean appending = false;
	/**
	 * True when the last count was zero and the search was not a title match; it lets
	 * maybeShowGoogleSearchAlert fire for event types other than 0.
	 */
	private boolean resultsEmpty = false;
	private boolean titleMatched = false;

	/**
	 * Holder that showTitles empties and refills with new marquee views on every call.
	 */
	private LinearLayout searchConditionLayout = null;
	private MarqueeView titleMarquee = null;
	private MarqueeView subtitleMarquee = null;
	private RadioGroup tabGroup = null;
	private ListView resultListView = null;
	private View footerView = null;
	private View progressView = null;
	private Button lyricRequestButton = null;
	private Button refineSearchButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads the refine flag and screen info from the arguments, picks the screen title, and
		// starts the first search before any view exists.
		super.onCreate(savedInstanceState);

		Context context = JmlApplication.getAppContext();
		Bundle arguments = getArguments();
		if (arguments == null) {
			arguments = new Bundle();
			refineSearch = false;

		} else {
			refineSearch = arguments.getBoolean(
					"KEY_REFINE_SEARCH_FLG",
					false);
		}
		//画面タイトル
		if (refineSearch) {
			setTitle(context
					.getString(R.string.title_refine_search_result));
		} else {
			setTitle(context
					.getString(R.string.title_lyric_search_result));
		}

		Bundle infoBundle = arguments
				.getBundle("KEY_SEARCH_RESULT_LIST_SCREEN_INFO");
		// Without this bundle searchInfo stays null and searchKind stays -1.
		if (infoBundle != null) {
			searchInfo = new SearchResultListScreenInfo(
					infoBundle, 0);
			searchKind = searchInfo.getSearchKind();
		}

		//リクエスト開始
		searchController = new ContentsSearchLoader(this,
				refineSearch);
		// appending is false here, so the request starts at row 1. progressView is still null, so
		// the spinner is not shown now; createContentView shows it later by reading loading.
		requestResults(searchInfo.toBundle());
		
		ArrayList<SearchEntry> items = new ArrayList<SearchEntry>();
		// The adapter wraps this list, so the rows that appendResults adds or clears are the rows
		// getView reads.
		resultAdapter = new ResultAdapter(this, R.layout.search_result_item, items);
		
		listController = new SortSelector(this);
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates the result screen and connects it to state that onCreate already built; the
		// method may run again when the view is recreated.
		View contentView = inflater.inflate(R.layout.search_list, null);
		if (contentView != null) {
			// 検索条件のLayout座取得
			searchConditionLayout = (LinearLayout) contentView.findViewById(R.id.search_condition);
			if (searchInfo != null) {
				// Passing -1 makes updateTitles use the kind stored in searchInfo. totalCount is
				// usually still -1 here, so no count text is shown.
				updateTitles(searchInfo, -1);
			}

			// フッターの作成
			footerView = inflater.inflate(R.layout.progress_layout_no_text,null);

			// リスト
			resultListView = (ListView) contentView.findViewById(R.id.search_result_list_view);
			if (resultListView != null) {
				bindResultList();
			}

			// プログレス表示
			progressView = contentView.findViewById(R.id.progress);
			if (progressView != null) {
				// loading may already be true from the request that onCreate started.
				if (loading) {
					progressView.setVisibility(View.VISIBLE);
				} else {
					progressView.setVisibility(View.GONE);
				}
			}
			
			// タブ処理（hot trend）
			if (searchInfo != null ? searchInfo.isSearchHotTrendFlag() : false){
				View tabBtnGroupAreaLayout = contentView.findViewById(R.id.tab_btn_group_area);
				if (tabBtnGroupAreaLayout != null) {
					tabBtnGroupAreaLayout.setVisibility(View.GONE);
				}
				View toolbar_seach_result = contentView.findViewById(R.id.search_result_toolbar);
				if (toolbar_seach_result != null) {
					toolbar_seach_result.setVisibility(View.GONE);
				}
			}else{

			// タブ処理（その他）
			int displayKind = searchInfo.getSearchKind();
			// This early return also skips the reset of alertShown and keywordSearchStarted at the
			// end of the method.
			if (displayKind == -1) {
				return contentView;
			}

				// ツールバー
				View tabBtnGroupAreaLayout = contentView.findViewById(R.id.tab_btn_group_area);
				if (tabBtnGroupAreaLayout != null) {
					tabBtnGroupAreaLayout.setVisibility(View.VISIBLE);
				}
				View toolbar_seach_result = contentView.findViewById(R.id.search_result_toolbar);
				if (toolbar_seach_result != null) {
					toolbar_seach_result.setVisibility(View.VISIBLE);

					// 歌詞リクエストボタン
					lyricRequestButton = (Button) toolbar_seach_result.findViewById(R.id.btn_lyric_request);
					if (lyricRequestButton != null) {
						lyricRequestButton.setOnClickListener(this);
						lyricRequestButton = null;
					}

					// 絞り込み検索ボタン
					refineSearchButton = (Button) toolbar_seach_result.findViewById(R.id.btn_refine_search);
					if (refineSearchButton != null) {
						// A refine screen disables its own refine button, so refining cannot be
						// nested.
						if (refineSearch) {
							refineSearchButton.setEnabled(false);
						} else {
							refineSearchButton.setOnClickListener(this);
							refineSearchButton.setEnabled(true);
						}
					}
				}

				// タブグループ
				tabGroup = (RadioGroup) contentView.findViewById(R.id.tab_search_result_group);
				if (tabGroup != null) {
					if (refineSearch) {
						tabGroup.setVisibility(View.GONE);

					} else {
						// Kinds 5 and 6 are the kinds openSongSearch opens, and updateTitles
						// handles 7 through genre ids; those screens show no tabs.
						switch (displayKind) {
						case 5:
						case 6:
						case 7:
							tabGroup.setVisibility(View.GONE);
							break;

						default:
							tabGroup.setVisibility(View.VISIBLE);

							for (int tabId : tabIds) {
								View button = tabGroup.findViewById(tabId);
								if (button != null) {
									button.setOnClickListener(this);
								}
							}
							break;
						}
					}
				}

				if (listController != null) {
					listController.bind(contentView, displayKind);
				}
			}

			// Reset on each new view, so the keyword alert may show again after the view is
			// recreated.
			alertShown = false;
			keywordSearchStarted = false;
		}

		return contentView;
	}

	@Override
	public void onResume() {
		// onPause clears running marquees, so a marquee that was running is restarted here from
		// its start.
		super.onResume();

		if (titleMarquee != null) {
			if (titleMarquee.isMarquee()) {
				titleMarquee.clearMarquee();
				titleMarquee.startMarquee();
			}
		}

		if (subtitleMarquee != null) {
			if (subtitleMarquee.isMarquee()) {
				subtitleMarquee.clearMarquee();
				subtitleMarquee.startMarquee();
			}
		}
	}

	@Override
	public void onPause() {

		// destroyLoaders stops any pending search, and both marquees stop scrolling while the
		// screen is paused.
		super.onPause();

		// 検索の中断
		if (searchController != null) {
			searchController.destroyLoaders();
		}

		if (titleMarquee != null) {
			if (titleMarquee.isMarquee()) {
				titleMarquee.clearMarquee();
			}
		}

		if (subtitleMarquee != null) {
			if (subtitleMarquee.isMarquee()) {
				subtitleMarquee.clearMarquee();
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Detaches the footer, adapter and listeners and drops view references. The adapter and
		// searchInfo stay alive for a recreated view.
		super.onDestroyView();
		if (searchConditionLayout != null) {
			searchConditionLayout.removeAllViews();
			searchConditionLayout = null;
		}

		if (titleMarquee != null) {
			if (titleMarquee.isMarquee()) {
				titleMarquee.clearMarquee();
				titleMarquee = null;
			}
		}

		if (subtitleMarquee != null) {
			if (subtitleMarquee.isMarquee()) {
				subtitleMarquee.clearMarquee();
				subtitleMarquee = null;
			}
		}

		tabGroup = null;

		if (listController != null) {
			listController.release();
		}

		if (resultListView != null) {
			if (footerView != null) {
				resultListView.removeFooterView(footerView);
				footerView = null;
			}
			resultListView.setAdapter(null);
			resultListView.setOnItemClickListener(null);
			resultListView.setOnScrollListener(null);
			resultListView = null;
		}

		if (progressView != null) {
			if (progressView.getVisibility() == View.VISIBLE) {
				progressView.setVisibility(View.GONE);
			}
			progressView = null;
		}

		if (lyricRequestButton != null) {
			lyricRequestButton.setOnClickListener(null);
			lyricRequestButton = null;
		}

		if (refineSearchButton != null) {
			refineSearchButton.setOnClickListener(null);
			refineSearchButton = null;
		}
	}

	@Override
	public void onDestroy() {
		// Empties the adapter and returns the state fields to the values they start with.
		super.onDestroy();
		searchController = null;

		if (resultAdapter != null) {
			resultAdapter.clear();
			resultAdapter = null;
		}

		listController = null;
		searchInfo = null;
		titleText = null;
		subtitleText = null;
		totalCount = -1;
		searchKind = -1;
		refineSearch = false;
		loading = false;
		footerShown = false;
		appending = false;
		resultsEmpty = false;
		titleMatched = false;
	}

	@Override
	public void onVisibilityEvent(int eventType, boolean forceShow) {
		// Applies one loader event: it rebinds the list if needed, derives titleMatched and
		// resultsEmpty from totalCount, may rerun an empty search as kind 3, otherwise applies the
		// loader result, and always finishes by hiding the progress and clearing loading and
		// appending.
		super.onVisibilityEvent(eventType, forceShow);

		if (!footerShown) {
			bindResultList();
		}

		if (!forceShow && searchInfo != null) {
			// This local shadows the field, so writes meant for the field go through
			// this.searchKind.
			int searchKind = searchInfo.getSearchKind();
			if (searchKind == 0) {
				// Only a kind 0 search sets titleMatched: totalCount 12 gives true, while 0 or -1
				// gives false.
				titleMatched = (totalCount > 0) ? true : false;
			}

			// Kind 3 never updates resultsEmpty, and after a title match resultsEmpty keeps its
			// old value.
			if (searchKind != 3
					&& !titleMatched) {
				resultsEmpty = (totalCount == 0) ? true : false;
			}

			// On screen 0, a kind 0 search with no hits is rerun as kind 3 with sort index 0 and
			// forceCreationDate true. The result of this event is not applied to the list.
			if (searchInfo.getScreenId() == 0
					&& searchKind == 0
					&& totalCount == 0) { // 検索結果0件の場合
				this.searchKind = 3;
				reloadSearch(searchInfo, this.searchKind, 0, true);

			} else {
				// For an auto search with hits, the tab matching the kind is checked and the
				// titles and sort state follow it; with no hits, the field kind falls back to 0.
				if (searchInfo.isAutoSearch()) {
					if (totalCount <= 0) {
						this.searchKind = 0;
					} else {
						if (tabGroup != null) {
							// getSearchKindCode maps the kind to a tab button id, or to -1 when no
							// tab matches.
							int buttonId = searchInfo.getSearchKindCode(searchKind);
							if (buttonId != -1) {
								tabGroup.check(buttonId);
							}
						}

						updateTitles(searchInfo, searchKind);
						if (listController != null) {
							listController.updateState(searchKind);
						}
					}
				}

				if (searchController != null) {
					ApiResult<List<SearchEntry>> result = searchController
							.getResult(eventType);
					if (result != null) {
						// The body is applied before the status is checked. A null or empty body
						// removes the footer, and clears the list unless it was a later page,
						// even when the request failed.
						appendResults(result.getBody());
						// With status 200 the next scroll asks for the next block: after the first
						// page pageIndex is 1, so getStartIndex returns 101.
						if (result.getStatusCode() == 200) {
							pageIndex++;
						} else {
							// A failure sends paging back to the first block and shows the server
							// message as a toast when one is present.
							pageIndex = 0;
							String message = result.getMessage();
							if (message != null && !message.isEmpty()) {
								Toast.makeText(JmlApplication.getAppContext(),
										message, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}

		// Runs on every path, so onScroll may request again once this event has been handled.
		if (progressView != null) {
			progressView.setVisibility(View.GONE);
		}
		appending = false;
		loading = false;
	}

	@Override
	public void onClick(View view) {
		// Routes the toolbar buttons, sort buttons and tabs by view id; any other id is ignored.
		int viewId = view.getId();
		switch (viewId) {
		case R.id.btn_lyric_request:
			//ロギング
			DebugLog.logDebug(
					getClass().getSimpleName(),
					"FlurryUtil.Search.searchResultBtn(リクエスト)");
			// Logs the button press, then opens the request page from url_request in an external
			// viewer through ACTION_VIEW.
			FlurryUtil.SearchTracker
					.logSearchResultButton("リクエスト");
			
			if (searchInfo != null) {
				if (refineSearch){
					switch (searchInfo.getOldSearchKind()) {
					case 1:
						searchInfo.getTitleSearchWordOld();
						break;
					case 2:
					case 5:
						searchInfo.getTitleSearchWordOld();
						break;

					default:
						break;
					}
				}
				
				switch (searchInfo.getSearchKind()) {
				case 1:
					searchInfo.getTitleSearchWord();
					break;
				case 2:
				case 5:
					searchInfo.getTitleSearchWord();
					break;
				default:
					break;
				}
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.url_request)));
			startActivity(intent);
			break;

		case R.id.btn_refine_search:
			if (searchInfo != null) {
				DebugLog.logDebug(
						getClass().getSimpleName(),
						"FlurryUtil.Search.searchResultBtn(絞り込み検索)");
				FlurryUtil.SearchTracker
						.logSearchResultButton("絞り込み検索");

				// Builds arguments for a SearchTopFragment in refine mode and stores the current
				// search under the *_OLD keys, so that screen can narrow the current results.
				Bundle arguments = new Bundle();
				arguments.putBoolean("KEY_REFINE_SEARCH_FLG", true);

				Bundle infoBundle = new Bundle();
				int searchKindOld = searchInfo.getSearchKind();
				// If they differ the field wins, so the stored old kind always equals the selected
				// tab kind in the field.
				if (searchKindOld != searchKind) {
					searchKindOld = searchKind;
				}
				infoBundle.putInt("KEY_SEARCH_KIND_OLD",
						searchKindOld);
				// Genre searches, kind 7, pass their genre ids; every other kind passes its search
				// word.
				if (searchKindOld == 7) {
					infoBundle.putIntArray("KEY_GENRE_IDS_OLD",
							searchInfo.getGenreIds());
				} else {
					infoBundle.putString(
							"KEY_SEARCH_WORD_OLD",
							searchInfo.getSearchWord());
				}
				infoBundle.putInt("KEY_SEARCH_MATCH_OLD",
						searchInfo.getSearchMatch());
				infoBundle.putString(
						"KEY_TITLE_SEARCH_WORD_OLD",
						searchInfo.getTitleSearchWord());
				int googleSearchKind = searchInfo
						.getGoogleSearchKind();
				// As with the kind above, the stored old Google kind always ends up equal to the
				// field searchKind.
				if (googleSearchKind != searchKind) {
					googleSearchKind = searchKind;
				}
				infoBundle.putInt(
						"KEY_GOOGLE_SEARCH_KIND_OLD",
						googleSearchKind);
				infoBundle.putString(
						"KEY_GOOGLE_SEARCH_WORD_OLD",
						searchInfo.getGoogleSearchWord());
				arguments.putBundle(
						"KEY_SEARCH_RESULT_LIST_SCREEN_INFO",
						infoBundle);

				Context context = JmlApplication.getAppContext();
				Fragment searchTop = Fragment.instantiate(context,
						SearchTopFragment.class.getName());
				searchTop.setArguments(arguments);

				// The "_refine" suffix keeps this child's tag apart from the tag of a plain search
				// top screen.
				addChildFragment(SearchTopFragment.class
						.getSimpleName() + "_refine", searchTop);
			}
			break;

		case R.id.btn_search_sort_popular:
		case R.id.btn_search_sort_new:
		case R.id.btn_search_sort_song:
		case R.id.btn_search_sort_artist_name:
			// Each sort button maps to a sort index; sortResults reloads only when that index
			// differs from the current one.
			sortResults(viewId);
			break;

		case R.id.tab_search_result_compound:
		case R.id.tab_search_result_song:
		case R.id.tab_search_result_artist:
		case R.id.tab_search_result_lyric:
		case R.id.tab_search_result_tieup:
			selectTab(viewId);
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Without a network the tap only shows a toast. Otherwise kinds 2 and 4 open a nested
		// result list and all other kinds open the lyric player.
		Context context = JmlApplication.getAppContext();
		if (!AndroidUtil.isNetworkConnected(context,
				AndroidUtil.NetworkType.NETWORK_ALL)) {
			Toast.makeText(context, R.string.other_no_connect,
					Toast.LENGTH_LONG).show();

		} else {
			SearchEntry entry = resultAdapter.getItem(position);
			int searchKind = entry.getType().getSearchKind();
			if (searchKind != 2 && searchKind != 4) {
				openLyricDetail(entry, searchKind);
			} else {
				openSongSearch(entry);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Runs only while no load is pending and the list count differs from totalCount. A
		// ListView count includes the attached footer: with 100 rows loaded, the footer makes it
		// 101, and firstVisibleItem 95 plus 6 visible rows reaches 101 and starts the next page.
		if (!loading && totalCount != totalItemCount) {
			if (totalItemCount <= firstVisibleItem + visibleItemCount) {
				if (footerView != null) {
					footerView.setVisibility(View.VISIBLE);
				}

				// Set before reloadSearch, so getStartIndex continues from pageIndex and
				// appendResults keeps the existing rows.
				appending = true;
				reloadSearch(searchInfo, -1, -1, false);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// unused
	}

	public void requestResults(Bundle arguments) {
		// Writes the 1-based start row into the arguments and starts loader 0. loading is set only
		// if startLoader reports that it started.
		if (arguments != null) {
			arguments.putInt("KEY_ARGUMENT_START",
					getStartIndex());

			if (searchController != null) {
				if (searchController.startLoader(
						0, arguments)) {
					// Appended pages rely on the footer spinner, so the full-screen progress is
					// shown only for fresh searches.
					if (!appending) {
						if (progressView != null) {
							progressView.setVisibility(View.VISIBLE);
						}
					}
					loading = true;
				}
			}
		}
	}

	/**
	 * The count is read by bindResultList, onScroll, appendResults and the count text of
	 * updateTitles.
	 */
	public void setTotalCount(int count) {
		totalCount = count;
	}

	public void appendTitleSuffix(final String suffix) {
		// 画面のタイトルを変更
		if (Thread.currentThread().equals(
				JmlApplication.getAppContext().getMainLooper()
						.getThread())) {
			// In refine mode the suffix follows the subtitle, which holds the new search;
			// otherwise it follows the title.
			if (refineSearch) {
				showTitles(titleText, subtitleText + suffix);

			} else {
				showTitles(titleText + suffix, null);
			}

		} else if (handler != null) {
			if (refineSearch) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showTitles(titleText, subtitleText + suffix);
					}
				});

			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showTitles(titleText + suffix, null);
					}
				});
			}
		}
	}

	public void maybeShowGoogleSearchAlert(int eventType,
			SearchResultListScreenInfo info) {
		// For event type 0 the alert needs a container id of tab_search or tab_mymusic, no keyword
		// search started and no alert already shown. In refine mode it also needs Google kind 1 or
		// 2; otherwise it needs screen id 1 and no title match. Any other event type shows the
		// alert only when resultsEmpty is set.
		if (info != null) {
			if (eventType == 0) {
				if (getId() == R.id.tab_search
						|| getId() == R.id.tab_mymusic) {
					if (!keywordSearchStarted) {
						if (!alertShown) {
							if (refineSearch) {
								int searchKind = info.getGoogleSearchKind();
								if (searchKind == 1
										|| searchKind == 2) {
									showGoogleSearchAlert(info);
								}

							} else {
								if (info.getScreenId() == 1
										&& !titleMatched) {
									showGoogleSearchAlert(info);
								}
							}
						}
					}
				}
			} else if (resultsEmpty) {
				showGoogleSearchAlert(info);
			}
		}
	}

	private void updateTitles(SearchResultListScreenInfo info, int selectedKind) {
		// Builds the title as an optional kind label followed by "を" and the formatted search
		// word. In refine mode the old search becomes the title and the new one the subtitle. The
		// count is appended once it is known.
		if (info != null) {
			Context context = JmlApplication.getAppContext();
			StringBuilder builder = new StringBuilder();
			int kindLabelId = info.getSearchKindCodeChecked(selectedKind);
			if (kindLabelId != -1) {
				builder.append(context.getString(kindLabelId) + "を");
			}

			// selectedKind -1 means the kind stored in info; a tab index overrides it.
			int searchKind = (selectedKind == -1) ? info.getSearchKind()
					: selectedKind;
			if (searchKind == 7) {
				StringBuilder genrebuilder = new StringBuilder();
				int[] genreIds = info.getGenreIds();
				if (genreIds != null) {
					// Joins the genre names with a separator and puts none after the last, so
					// three ids give name, separator, name, separator, name.
					for (int i = 0, j = genreIds.length; i < j; i++) {
						genrebuilder.append(GenreRepository
								.getGenreName(genreIds[i]));
						if (i != j - 1) {
							genrebuilder
									.append(getString(R.string.title_lyric_search_genre_result_list_seg));
						}
					}
				}

				builder.append(String.format(
						context.getString(R.string.title_lyric_search_result_list),
						genrebuilder.toString()));

			} else {
				builder.append(String.format(
						context.getString(R.string.title_lyric_search_result_list),
						info.getTitleSearchWord()));
			}

			// In refine mode the first line shows the previous search and the second line the
			// current one.
			if (refineSearch) {
				// 絞込み検索の場合は前結果の設定
				StringBuilder beforeValueBuilder = new StringBuilder();
				int refineKindLabelId = info.getOldSearchKindCode();
				if (refineKindLabelId != -1) {
					beforeValueBuilder.append(context
							.getString(refineKindLabelId) + "を");
				}

				// 今までの検索キーワードの表示
				int searchKindOld = info.getOldSearchKind();
				if (searchKindOld == 7) { // ジャンル検索

					StringBuilder genrebuilder = new StringBuilder();
					int[] genreIds = info.getOldGenreIds();
					if (genreIds != null) {
						for (int i = 0, j = genreIds.length; i < j; i++) {
							genrebuilder.append(GenreRepository
									.getGenreName(genreIds[i]));
							if (i != j - 1) {
								genrebuilder
										.append(getString(R.string.title_lyric_search_genre_result_list_seg));
							}
						}
					}

					beforeValueBuilder
							.append(String
									.format(context
											.getString(R.string.title_lyric_refine_search_result_list),
											genrebuilder.toString()));

				} else {
					beforeValueBuilder
							.append(String
									.format(context
											.getString(R.string.title_lyric_refine_search_result_list),
											info.getTitleSearchWordOld()));
				}

				titleText = beforeValueBuilder.toString();
				subtitleText = builder.toString();

			} else {
				titleText = builder.toString();
				subtitleText = null;
			}

			String countText = "";
			// With totalCount 0 the count text is still formatted; only the -1 value, meaning
			// unknown, leaves it empty.
			if (totalCount != -1) {
				countText = String.format(context
						.getString(R.string.title_lyric_search_result_number), totalCount);
			}
			// The count follows the subtitle in refine mode and the title otherwise.
			if (refineSearch) {
				showTitles(titleText, subtitleText + countText);
			} else {
				showTitles(titleText + countText, subtitleText);
			}
		}
	}

	private void selectTab(int viewId) {
		// Does nothing when the tapped tab is already the selected kind. Otherwise it logs the
		// tab, resets the count, updates titles and sort state and reloads with the new kind and
		// sort index 0.
		if (searchInfo != null) {
			int tabIndex = SearchOptions.tabIndexOfView(viewId);
			if (tabIndex != -1) {
				if (tabIndex != searchKind) {
					searchKind = tabIndex;

					String flurryValue = null;
					switch (viewId) {
					case R.id.tab_search_result_compound:
						flurryValue = "すべて";
						break;
					case R.id.tab_search_result_song:
						flurryValue = "曲";
						break;
					case R.id.tab_search_result_artist:
						flurryValue = "歌手";
						break;
					case R.id.tab_search_result_lyric:
						flurryValue = "歌詞";
						break;
					case R.id.tab_search_result_tieup:
						flurryValue = "タイアップ";
						break;
					}

					if (flurryValue != null) {
						DebugLog.logDebug(
								getClass().getSimpleName(),
								"FlurryUtil.Search.searchResultShowItem("+ flurryValue + ")");
						FlurryUtil.SearchTracker
								.logSearchResultDisplayItem(flurryValue);
					}

					// Cleared before updateTitles, so the titles show no count until the new
					// search reports one.
					totalCount = -1;
					updateTitles(searchInfo, tabIndex);
					if (listController != null) {
						listController.updateState(tabIndex);
					}

					reloadSearch(searchInfo, tabIndex, 0, false);
				}
			}
		}
	}

	private void sortResults(int viewId) {
		// Reloads with kind -1 only when isSearchChanged sees a different sort index; the tab
		// label is logged first.
		if (searchInfo != null) {
			int sortIndex = SearchOptions.sortIndexOfButton(viewId);
			if (isSearchChanged(getArguments(), sortIndex)) {

				String flurryValue = null;
				switch (viewId) {
				case R.id.btn_search_sort_artist_name:
					flurryValue = "歌手名順";
					break;

				case R.id.btn_search_sort_song:
					flurryValue = "曲名順";
					break;

				case R.id.btn_search_sort_popular:
					flurryValue = "人気順";
					break;

				case R.id.btn_search_sort_new:
					flurryValue = "新着順";
					break;
				}
				if (flurryValue != null) {
					DebugLog.logDebug(
							getClass().getSimpleName(),
							"FlurryUtil.Search.searchResultOrder("
									+ flurryValue + ")");
					FlurryUtil.SearchTracker
							.logSearchResultOrder(flurryValue);
				}

				reloadSearch(searchInfo, -1, sortIndex, false);
			}
		}
	}

	private void reloadSearch(SearchResultListScreenInfo info, int searchKind,
			int sortIndex, boolean forceCreationDate) {
		// Does nothing without info or fragment arguments. A pending load is cancelled first so
		// only one loader result is applied, then a new screen info is built, saved into the
		// arguments and requested.
		if (info != null) {
			Bundle arguments = getArguments();
			if (arguments != null) {
				totalCount = -1;

				// onScroll calls this only while loading is false, so the appending flag it set
				// survives this block.
				if (loading) {
					if (searchController != null) {
						searchController.destroyLoaders();
					}

					if (progressView != null) {
						progressView.setVisibility(View.GONE);
					}

					appending = false;
					loading = false;
				}

				Bundle infoBundle = info.toBundle();
				// The screen id passed here is 1, so searches reloaded on this screen no longer
				// match the screen 0 rerun in onVisibilityEvent.
				searchInfo = new SearchResultListScreenInfo(
						1,
						infoBundle, searchKind, sortIndex, forceCreationDate);
				// Keeping the latest search in the arguments means a fragment recreated from them
				// starts from that search.
				arguments.putBundle(
						"KEY_SEARCH_RESULT_LIST_SCREEN_INFO",
						searchInfo.toBundle());
				requestResults(arguments);
			}
		}
	}

	private boolean isSearchChanged(Bundle arguments, int sortIndex) {
		// A null searchInfo counts as sort 0, and without arguments nothing counts as changed.
		if (arguments != null) {
			int oldIndex = (searchInfo != null) ? searchInfo.getSearchSort() : 0;
			if (oldIndex != sortIndex) {
				return true;
			}
		}
		return false;
	}

	private int getStartIndex() {
		// A fresh search resets paging, so it starts at 1; an appended request with pageIndex 2
		// starts at 201.
		if (!appending) {
			pageIndex = 0;
		}
		return pageIndex * 100 + 1;
	}

	private void showTitles(String title, String subtitle) {
		// Replaces the marquees on every call instead of updating their text; with a null subtitle
		// only the title view is added.
		if (titleMarquee != null) {
			if (titleMarquee.isMarquee()) {
				titleMarquee.clearMarquee();
			}
		}

		if (searchConditionLayout != null) {
			searchConditionLayout.removeAllViews();

			Activity activity = getActivity();
			if (activity != null) {
				DisplayMetrics dm = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

				titleMarquee = new MarqueeView(JmlApplication.getAppContext());
				titleMarquee.setText(title);
				titleMarquee.setTextColor(Color.BLACK);
				// The size is 15 times the font scale density, so a scaledDensity of 2.0 gives 30.
				titleMarquee.setTextSize((int)(15 * dm.scaledDensity));
				searchConditionLayout.addView(titleMarquee, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

				if (subtitle != null) {
					if (subtitleMarquee != null) {
						if (subtitleMarquee.isMarquee()) {
							subtitleMarquee.clearMarquee();
						}
					}

					subtitleMarquee = new MarqueeView(JmlApplication.getAppContext());
					subtitleMarquee.setText(subtitle);
					subtitleMarquee.setTextColor(Color.BLACK);
					subtitleMarquee.setTextSize((int)(15 * dm.scaledDensity));
					searchConditionLayout.addView(subtitleMarquee, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
				}
			}
		}
	}

	private void bindResultList() {
		// The footer and the scroll listener are attached only when a known total exceeds the
		// loaded rows, for example totalCount 250 with 100 rows. addFooterView runs before
		// setAdapter, as older Android versions require.
		if (resultListView != null && resultAdapter != null) {
			int count = resultAdapter.getCount();
			if (totalCount > 0) {
				if (count < totalCount) {
					if (footerView != null) {
						footerView.setVisibility(View.GONE);
						resultListView.addFooterView(footerView);
						footerShown = true;
					}
				}
			}

			resultListView.setAdapter(resultAdapter);
			resultListView.setOnItemClickListener(this);
			if (totalCount > 0) {
				if (count < totalCount) {
					resultListView.setOnScrollListener(this);
				}
			}
		}
	}

	private void appendResults(List<SearchEntry> results) {
		// Needs the adapter, footer and list; otherwise the results are dropped. Change
		// notification is off until the single notifyDataSetChanged.
		if (resultAdapter != null && footerView != null && resultListView != null) {
			resultAdapter.setNotifyOnChange(false);
			footerView.setVisibility(View.GONE);

			if (results != null && results.size() > 0) {
				if (!appending) {
					resultAdapter.clear();
				}
				resultAdapter.addAll(results);

				// Paging ends once the rows reach the total: with totalCount 250, the third block
				// of 100 brings the count to 250 and removes the footer and scroll listener. While
				// totalCount is still -1 the check always passes, so paging stops after one block.
				if (resultAdapter.getCount() >= totalCount) {
					resultListView.removeFooterView(footerView);
					footerShown = false;
					resultListView.setOnScrollListener(null);

				} else {
					resultListView.setOnScrollListener(this);
				}

				resultAdapter.notifyDataSetChanged();
				// A fresh search jumps back to the top, while an appended page keeps the scroll
				// position.
				if (!appending) {
					resultListView.setSelection(0);
				}

			} else {
				// A failed or empty later page keeps the rows already shown.
				if (!appending) {
					resultAdapter.clear();
				}
				resultListView.removeFooterView(footerView);
				footerShown = false;
				resultAdapter.notifyDataSetChanged();
				resultListView.setOnScrollListener(null);
			}
		}
	}

	private void openSongSearch(SearchEntry entry) {
		// Opens a nested SearchResultFragment for a kind 2 or kind 4 row: kind 2 becomes display
		// kind 5 with the entry's max value as search text, and kind 4 becomes 6; both pass the
		// min value and the entry name. The refine flag chooses the child tag.
		Context context = JmlApplication.getAppContext();
		if (!AndroidUtil.isNetworkConnected(context,AndroidUtil.NetworkType.NETWORK_ALL)) {
			Toast.makeText(context, R.string.other_no_connect, Toast.LENGTH_LONG).show();
		} else {
			Bundle arguments = getArguments();
			if (arguments != null) {
				SearchResultListScreenInfo info = entry.getType();
				if (info != null) {
					int displayKind;
					String afterSearchText = null;
					switch (info.getSearchKind()) {
					case 2:
						displayKind = 5;
						afterSearchText = String.valueOf(entry.getMaxValue());
						break;
					case 4:
						displayKind = 6;
						break;
					// Any other kind leaves displayKind at -1, so no screen opens.
					default:
						displayKind = -1;
						break;
					}
					if (displayKind != -1) {
						String afterSecondSearchText = String.valueOf(entry
								.getMinValue());
						SearchResultListScreenInfo newInfo = new SearchResultListScreenInfo(
								1,
								info.toBundle(), displayKind,
								afterSecondSearchText, afterSearchText,
								entry.getName());
						arguments.putBundle(
								"KEY_SEARCH_RESULT_LIST_SCREEN_INFO",
								newInfo.toBundle());

						Fragment searchResult = Fragment.instantiate(context,
								SearchResultFragment.class.getName());
						searchResult.setArguments(arguments);

						if (refineSearch) {
							addChildFragment(
									SearchResultFragment.class.getSimpleName()
											+ "_refine", searchResult);
						} else {
							addChildFragment(
									SearchResultFragment.class.getSimpleName(),
									searchResult);
						}

					}
				}
			}
		}
	}

	private void openLyricDetail(SearchEntry entry, int searchKind) {
		// Opens the lyric player for the tapped entry, passing its id, title, description and link
		// URL. A fragment hosted in tab_mymusic uses display mode 2, a "_link" tag and the MyMusic
		// source; any other uses mode 0 and Search.
		Context context = JmlApplication.getAppContext();
		if (!AndroidUtil.isNetworkConnected(context,AndroidUtil.NetworkType.NETWORK_ALL)) {
			Toast.makeText(context, R.string.other_no_connect, Toast.LENGTH_LONG).show();
		} else if (searchKind != 2
				&& searchKind != 4) {
			Bundle arguments = new Bundle();
			String tag = LyricsPlayerFragment.class.getSimpleName();
			if (getId() == R.id.tab_mymusic) {
				arguments.putInt("KEY_DISPLAY_MODE",
						2);
				tag += "_link";
				arguments.putString("KEY_FROM", "MyMusic");

			} else {
				arguments.putInt("KEY_DISPLAY_MODE",
						0);
				arguments.putString("KEY_FROM", "Search");
			}
			long lyriId = entry.getId();
			arguments.putLong("KEY_LYRIC_ID", lyriId);
			arguments.putString("KEY_TITLE", entry.getTitle());
			arguments.putString("KEY_ARTIST", entry.getDescription());
			arguments.putString("KEY_ALBUM", entry.getLinkUrl());

			Fragment searchResult = Fragment.instantiate(context,
					LyricsPlayerFragment.class.getName());
			searchResult.setArguments(arguments);

			addChildFragment(tag, searchResult);
		}
	}

	private void showGoogleSearchAlert(
			final SearchResultListScreenInfo searchInfo) {
		if (searchInfo != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					String message = (totalCount == 0) ? String.format(
							getString(R.string.google_search_alert_message),
							"歌詞が見つかりませんでした。")
							: String.format(
									getString(R.string.google_search_alert_message),
									"検索したワードで楽曲が見つかりませんでした。");
					builder.setMessage(message);
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Context context = JmlApplication
											.getAppContext();
									if (!AndroidUtil
											.isNetworkConnected(
													context,
													AndroidUtil.NetworkType.NETWORK_ALL)) {
										Toast.makeText(context,
												R.string.other_no_connect,
												Toast.LENGTH_LONG).show();

									} else {
										openKeywordSearch(searchInfo);
									}
								}
							});
					builder.setNegativeButton("キャンセル",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

					builder.setCancelable(true);
					builder.create().show();

					// Outside refine mode alertShown stays false, so only keywordSearchStarted
					// limits repeats there.
					if (refineSearch) {
						alertShown = true;
					}
				}
			});
		}
	}

	private void openKeywordSearch(SearchResultListScreenInfo searchInfo) {
		// Maps the Google search kind to a title, artist or free keyword for the lyric player. In
		// refine mode the old search fills a slot first and the current search may overwrite it:
		// with old kind 0 and new kind 2, the title gets the old word and the artist the new word.
		if (searchInfo != null) {
			String title = "";
			String artist = "";
			String keyword = "";

			if (refineSearch) {
				switch (searchInfo.getGoogleSearchKindOld()) {
				case 0:
					title = searchInfo.getGoogleSearchWordOld();
					break;

				default:
					keyword = searchInfo.getGoogleSearchWordOld();
					break;
				}

				switch (searchInfo.getGoogleSearchKind()) {
				case 1:
					title = searchInfo.getGoogleSearchWord();
					artist = "";
					break;

				case 2:
					artist = searchInfo.getGoogleSearchWord();
					break;

				default:
					keyword = searchInfo.getGoogleSearchWord();
					artist = "";
					break;
				}

			} else {
				switch (searchInfo.getGoogleSearchKind()) {
				case 0:
				case 1:
				case 3:
				case 4:
					title = searchInfo.getGoogleSearchWord();
					break;

				case 2:
					artist = searchInfo.getGoogleSearchWord();
					break;

				default:
					keyword = searchInfo.getGoogleSearchWord();
					break;
				}
			}

			// If every slot is empty no player opens, and keywordSearchStarted stays false.
			if ((title == null || title.isEmpty())
					&& (artist == null || artist.isEmpty())
					&& (keyword == null || keyword.isEmpty())) {
				return;
			}

			Bundle arguments = new Bundle();
			arguments.putInt("KEY_DISPLAY_MODE",
					0);
			arguments.putString("KEY_FROM", "Search");
			// The lyric id -9999L is passed together with the title, artist and keyword, so the
			// player receives this search instead of an entry id.
			arguments.putLong("KEY_LYRIC_ID",
					-9999L);
			arguments.putString("KEY_TITLE", title);
			arguments.putString("KEY_ARTIST", artist);
			arguments.putString("KEY_SEARCH_KEY_WORD", keyword);

			Fragment searchResult = Fragment.instantiate(
					JmlApplication.getAppContext(),
					LyricsPlayerFragment.class.getName());
			searchResult.setArguments(arguments);

			addChildFragment(LyricsPlayerFragment.class.getSimpleName(),
					searchResult);

			keywordSearchStarted = true;
		}
	}

	/**
	 * Binds SearchEntry rows through a view holder. Each newly inflated row gets its own
	 * ThumbnailController with its own loader id, and a row is drawn as a song row or as a
	 * name-only row depending on its entry kind.
	 */
	private class ResultAdapter extends ArrayAdapter<SearchEntry> {

		private final Fragment fragment;
		private final LayoutInflater inflater;
		private final int layoutResId;
		private final List<SearchEntry> items;
		private final LinkInfoDBManager localFileStore;
		/**
		 * Thumbnail loader ids start at 100, clear of search loader id 0, and grow by one per
		 * inflated row view. clear keeps the counter, since rows inflated earlier keep their ids.
		 */
		private int nextLoaderId = 100;

		public ResultAdapter(Fragment fragment, int resId,
				List<SearchEntry> items) {
			super(fragment.getActivity(), resId, items);
			Context context = fragment.getActivity();
			this.fragment = fragment;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutResId = resId;
			this.items = items;
			// Looked up on every song-row bind to choose the local-data icon.
			localFileStore = new LinkInfoDBManager(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Only new rows are inflated and looked up; recycled rows reuse the cached holder and
			// their ThumbnailController.
			if (convertView == null) {
				convertView = inflater.inflate(layoutResId, null);
				holder = new ViewHolder();
				holder.thumbnailArea = convertView.findViewById(R.id.thumbnail);
				if (holder.thumbnailArea != null) {
					ThumbnailController controller = new ThumbnailController(
							fragment,
							nextLoaderId,
							(ImageView) holder.thumbnailArea
									.findViewById(R.id.thumbnail_image_view),
							holder.thumbnailArea.findViewById(R.id.progress_bar));
					holder.thumbnailArea.setTag(controller);
					nextLoaderId++;
				}

				holder.titleView = (TextView) convertView
						.findViewById(R.id.title_text_view);
				holder.artistView = (TextView) convertView
						.findViewById(R.id.artist_name_text_view);
				holder.tieupView = (TextView) convertView
						.findViewById(R.id.tieup_text_view);
				holder.musicImage = (ImageView) convertView
						.findViewById(R.id.music_image_view);
				holder.normalLyricImage = (ImageView) convertView
						.findViewById(R.id.nrml_image_view);
				holder.rubyImage = (ImageView) convertView
						.findViewById(R.id.ruby_image_view);
				holder.sycImage = (ImageView) convertView
						.findViewById(R.id.syc_image_view);
				holder.trnsImage = (ImageView) convertView
						.findViewById(R.id.trns_image_view);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Set again on every bind, so recycled rows keep the list's press-state background.
			convertView.setBackgroundResource(R.drawable.list_stateful);

			try {
				SearchEntry entry = items.get(position);
				SearchResultListScreenInfo info = null;
				if (entry != null) {
					info = entry.getType();
				}

				int searchKind = -1;
				if (info != null) {
					searchKind = info.getSearchKind();
				}

				// Kinds 0, 1, 3, 5, 6 and 7 draw a full song row; kinds 2 and 4 draw a two-line
				// name row; any other kind leaves a recycled row as it was.
				switch (searchKind) {
				case 0:
				case 1:
				case 3:
				case 5:
				case 6:
				case 7:
					if (holder.thumbnailArea != null) {
						holder.thumbnailArea.setVisibility(View.VISIBLE);
						Object tag = holder.thumbnailArea.getTag();
						if (tag != null && tag instanceof ThumbnailController) {
							ThumbnailController controller = (ThumbnailController) tag;
							// The thumbnail is loaded by the entry key through the controller
							// created for this row view.
							controller.load(entry.getKey());
						}
					}
					View wrapper = convertView
							.findViewById(R.id.artist_tieup_area);
					if (wrapper != null) {
						wrapper.setVisibility(View.VISIBLE);
					}

					wrapper = convertView.findViewById(R.id.music_lyric_area);
					if (wrapper != null) {
						wrapper.setVisibility(View.VISIBLE);
					}

					holder.titleView.setLines(1);
					holder.titleView.setText(entry.getTitle());
					holder.artistView.setText(entry.getDescription());
					// The tie-up line shows the value of getImageUrl.
					holder.tieupView.setText(entry.getImageUrl());

					List<String> localFiles = localFileStore
							.getLinkedPaths(entry.getId());
					// Icon 01 marks an entry with no linked local file, and icon 02 an entry with
					// one or more.
					if (localFiles == null || localFiles.size() == 0) {
						holder.musicImage
								.setImageResource(R.drawable.a_icon_list_localdata_01);
					} else {
						holder.musicImage
								.setImageResource(R.drawable.a_icon_list_localdata_02);
					}
					holder.normalLyricImage
							.setImageResource(R.drawable.a_icon_list_lyrics_nrml_02);
					// Each flag picks the 02 icon when set and the 01 icon when clear; the
					// normal-lyric icon is always 02.
					if (entry.isSecondFlag()) {
						holder.rubyImage
								.setImageResource(R.drawable.a_icon_list_lyrics_ruby_02);
					} else {
						holder.rubyImage
								.setImageResource(R.drawable.a_icon_list_lyrics_ruby_01);
					}
					if (entry.isThirdFlag()) {
						holder.sycImage
								.setImageResource(R.drawable.a_icon_list_lyrics_syc_02);
					} else {
						holder.sycImage
								.setImageResource(R.drawable.a_icon_list_lyrics_syc_01);
					}
					if (entry.isFirstFlag()) {
						holder.trnsImage
								.setImageResource(R.drawable.a_icon_list_lyrics_trns_02);
					} else {
						holder.trnsImage
								.setImageResource(R.drawable.a_icon_list_lyrics_trns_01);
					}
					break;

				case 2:
				case 4:
					if (searchKind == 4
							|| searchKind == 2) {
						if (holder.thumbnailArea != null) {
							holder.thumbnailArea.setVisibility(View.GONE);
						}

					} else {
						if (holder.thumbnailArea != null) {
							holder.thumbnailArea.setVisibility(View.VISIBLE);
							Object tag = holder.thumbnailArea.getTag();
							if (tag != null
									&& tag instanceof ThumbnailController) {
								ThumbnailController controller = (ThumbnailController) tag;
								controller.load(entry.getKey());
							}
						}
					}
					wrapper = convertView.findViewById(R.id.artist_tieup_area);
					if (wrapper != null) {
						wrapper.setVisibility(View.GONE);
					}

					wrapper = convertView.findViewById(R.id.music_lyric_area);
					if (wrapper != null) {
						wrapper.setVisibility(View.GONE);
					}

					// Name rows hide the thumbnail and the artist and music areas and show the
					// entry name on two lines.
					holder.titleView.setLines(2);
					holder.titleView.setText(entry.getName());
					break;

				default:
					break;
				}
			} catch (IndexOutOfBoundsException e) {
				DebugLog.logError(getClass().getSimpleName(), e.getMessage());
				e.getStackTrace();
			}
			return convertView;
		}

		@Override
		public void clear() {
			super.clear();
		}

		/**
		 * Caches the row's child views, found once at inflation, so getView skips findViewById on
		 * recycled rows.
		 */
		private class ViewHolder {
			private View thumbnailArea = null;
			private TextView titleView = null;
			private TextView artistView = null;
			private TextView tieupView = null;
			private ImageView musicImage = null;
			private ImageView normalLyricImage = null;
			private ImageView rubyImage = null;
			private ImageView sycImage = null;
			private ImageView trnsImage = null;
		}
	}
}
