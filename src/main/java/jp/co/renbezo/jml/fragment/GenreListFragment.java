/*
 * Shows one level of a genre tree taken from GenreRepository. The fragment's arguments carry the
 * refine-search flag, the path of genre IDs chosen so far, and the depth. Tapping a genre with
 * children opens another GenreListFragment one level deeper with the path extended. Tapping a leaf
 * opens SearchResultFragment with a screen-info bundle built from the full path. At the top level,
 * when the repository's version is older than the stored version, a GenreLoader is started;
 * onVisibilityEvent then reloads the list on a 200 status or shows the error message, and always
 * hides the progress view.
 */
package jp.co.renbezo.jml.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.SearchResultListScreenInfo;
import jp.co.renbezo.jml.loader.GenreLoader;
import jp.co.renbezo.jml.util.ApiResult;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.FlurryUtil;
import jp.co.renbezo.jml.util.JmlApplication;

/**
 * ジャンル選択のリストを表示するフラグメント
 */
public class GenreListFragment extends BaseScreenFragment implements AdapterView.OnItemClickListener {

	/** 絞り込み検索フラグ */
	private boolean refineSearch;

	/** 選択されているジャンルID配列 */
	private int[] selectedGenreIds;

	/** 選択されているジャンル階層 */
	private int genreDispId;

	/** ジャンルレコードのアダプタ */
	private GenreListAdapter genreAdapter;

	/** 検索ローダーマネージャ */
	private GenreLoader searchTask = null;

	/**
	 * Obtained as the shared singleton in onCreate, and read again every time loadGenreList runs.
	 */
	private GenreRepository genreManager;

	/** プログレスバーレイアウト */
	private View progressView;

	/** 検索中か */
	private boolean searching = false;

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(getClass().getSimpleName(), "onCreate");
		super.onCreate(savedInstanceState);
		setAdVisible(false);

		Bundle args = getArguments();
		if (args == null) {
			// Without arguments the ID path stays null and the depth stays 0.
			refineSearch = false;
		} else {
			refineSearch = args.getBoolean("KEY_REFINE_SEARCH_FLG");
			selectedGenreIds = args.getIntArray("KEY_SELECT_GENRE_IDS");
			// The depth defaults to 0 and equals the number of IDs already in the path.
			genreDispId = args.getInt("KeyGenreDispId", 0);// indexで選択しているジャンルID番号0始まり
		}

		// タイトルのセット
		if (refineSearch) {
			setTitle(JmlApplication.getAppContext().getString(R.string.title_refine_search));
		} else {
			setTitle(JmlApplication.getAppContext().getString(R.string.title_lyric_genre));
		}

		// ジャンルのマネージャを取得
		genreManager = GenreRepository.getInstance();

		// ジャンルのアダプタを生成
		ArrayList<GenreItem> items = new ArrayList<GenreItem>();
		genreAdapter = new GenreListAdapter(JmlApplication.getAppContext(), R.layout.simpletic_raw, items);

		// 最上位階層でジャンル情報が古い場合はジャンル一覧を取得し直す
		if (genreDispId == 0 && genreManager.getVersion() < AppPreferences.getGenreListVer(JmlApplication.getAppContext())) {
			searchTask = new GenreLoader(this);
			// This call starts the loader. When start reports true, the list waits for
			// onVisibilityEvent, and the progress flag is kept so createContentView can show
			// progress, since progressView is normally still null in onCreate.
			if (hasCachedResults()) {
				searching = true;
				if (progressView != null) {
					progressView.setVisibility(View.VISIBLE);
				}
			} else {
				loadGenreList();
			}

		} else {
			loadGenreList();
		}

	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// リストレイアウトにアダプタをセット
		View view = inflater.inflate(R.layout.list_only, null);
		ListView listView = (ListView) view.findViewById(R.id.listView_main);
		listView.setAdapter(genreAdapter);
		listView.setOnItemClickListener(this);

		// プログレス表示
		progressView = view.findViewById(R.id.layout_progress);
		if (progressView != null) {
			if (searching) {
				progressView.setVisibility(View.VISIBLE);
			} else {
				progressView.setVisibility(View.GONE);
			}
		}
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (searchTask != null) {
			// Loaders are destroyed on every pause, so a result still pending at that point is not
			// delivered later.
			searchTask.destroyLoaders();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		searchTask = null;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int,
	 * long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Navigating needs the network, so the tap is refused with a toast when offline.
		if (!AndroidUtil.isNetworkConnected(JmlApplication.getAppContext(), AndroidUtil.NetworkType.NETWORK_ALL)) {
			Toast.makeText(JmlApplication.getAppContext(), R.string.other_no_connect, Toast.LENGTH_LONG).show();
			return;
		}
		// アダプタからジャンルレコードを取得
		ListView list = (ListView) parent;
		GenreItem genre = (GenreItem) list.getItemAtPosition(position);

		DebugLog.logDebug(this.getClass().getSimpleName(), "FlurryUtil.Search.genreSearchItem(" + String.valueOf(genre.getId()) + ")");
		FlurryUtil.SearchTracker.logSearchGenreItem(String.valueOf(genre.getId()));

		if (genre.hasChildren()) {
			// IDを追加
			int nextDispId = genreDispId + 1;
			// Builds the next path. For example, at depth 1 with path [5], tapping genre 12 gives
			// [5, 12] and depth 2. The existing path must hold at least genreDispId entries.
			int[] genreIds = new int[nextDispId];
			for (int i = 0; i < genreDispId; i++) {
				genreIds[i] = selectedGenreIds[i];
			}
			genreIds[genreDispId] = genre.getId();

			// 次の階層のインスタンスを生成
			Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), GenreListFragment.class.getName());
			Bundle args = new Bundle();
			// bundleに値をセット
			Bundle bundle = getArguments();
			if (bundle != null) {
				// Copying the current arguments carries the refine flag and the search-result
				// screen info down to the deeper level.
				args.putAll(bundle);
			}
			args.putIntArray("KEY_SELECT_GENRE_IDS", genreIds);
			args.putInt("KeyGenreDispId", nextDispId);
			fragment.setArguments(args);
			// 次のフラグメントに移動
			if (refineSearch) {
				// The tag includes the depth, so each level gets a distinct fragment tag.
				addChildFragment(GenreListFragment.class.getSimpleName() + "_refine_" + nextDispId, fragment);
			} else {
				addChildFragment(GenreListFragment.class.getSimpleName() + "_" + nextDispId, fragment);
			}
		} else {
			openGenreResult(genre);
		}
	}

	@Override
	public void onVisibilityEvent(int event, boolean visibility) {
		super.onVisibilityEvent(event, visibility);
		// Results are checked only when the event hides the view and a loader exists. The progress
		// view is hidden either way below.
		if (!visibility && searchTask != null) {
			ApiResult<String> result = searchTask.getResult(event);
			if (result != null) {
				if (result.getStatusCode() == 200) {
					loadGenreList();
				} else {
					String errorMessage = result.getMessage();
					if (errorMessage != null && !errorMessage.isEmpty()) {
						Toast.makeText(JmlApplication.getAppContext(), errorMessage, Toast.LENGTH_LONG).show();
					}
				}
			}
		}

		// プログレスを非表示にする
		if (progressView != null) {
			progressView.setVisibility(View.GONE);
		}
		searching = false;
	}

	/**
	 * ジャンル情報のJSONテキストをマネージャに渡す。
	 *
	 * @param json
	 *            ジャンル情報のJSONテキスト
	 */
	public void setSearchKeyword(String json) {
		// Null or empty JSON, or a missing repository, leaves the genre data unchanged.
		if (genreManager == null || json == null || json.isEmpty()) {
			return;
		}
		genreManager.loadFromJson(json);
	}

	public boolean hasCachedResults() {
		if (searchTask == null) {
			return false;
		}
		return searchTask.start(0);
	}

	/**
	 * ジャンルのリストをロードする
	 */
	private void loadGenreList() {
		// Suppressing per-add notifications means the list redraws once, at the final
		// notifyDataSetChanged.
		genreAdapter.setNotifyOnChange(false);
		genreAdapter.clear();
		for (GenreItem genre : genreManager.getGenresByPath(selectedGenreIds)) {
			genreAdapter.add(genre);
		}
		genreAdapter.notifyDataSetChanged();
	}

	private void openGenreResult(GenreItem genre) {
		// This builds the same path as onItemClick, with the tapped leaf genre last.
		int[] genreIds = new int[genreDispId + 1];
		for (int i = 0; i < genreDispId; i++) {
			genreIds[i] = selectedGenreIds[i];
		}
		genreIds[genreDispId] = genre.getId();

		// 遷移先のbundle
		Bundle args = new Bundle();
		if (getArguments() != null) {
			args.putAll(getArguments());
		}

		// スクリーン情報のセット
		args.remove("KeyGenreDispId");
		Bundle searchResultListScreenInfoBundle = args.getBundle("KEY_SEARCH_RESULT_LIST_SCREEN_INFO");
		// The screen info wraps any previous screen-info bundle and is titled with the name of the
		// last ID in the path, the chosen leaf.
		SearchResultListScreenInfo info = new SearchResultListScreenInfo(2,
				searchResultListScreenInfoBundle, 7, genreIds,
				GenreRepository.getGenreName(genreIds[genreIds.length - 1]));

		// 遷移先のbundleに値を格納
		args.putBundle("KEY_SEARCH_RESULT_LIST_SCREEN_INFO", info.toBundle());

		// 検索結果画面に移動
		Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), SearchResultFragment.class.getName());
		fragment.setArguments(args);
		if (refineSearch) {
			addChildFragment(SearchResultFragment.class.getSimpleName() + "_refine", fragment);
		} else {
			addChildFragment(SearchResultFragment.class.getSimpleName(), fragment);
		}
	}
}
