/*
 * Robolectric tests that drive the search flow through the real screens. A test launches the app,
 * agrees past the start, opens the search tab, types a word and fires the keyboard's search
 * action, then waits for the results list the server fills. The helpers share the launched app
 * through host, so openSearchTop must run before search, titles or localMark. The failure tests
 * make the contents-list path answer HTTP 500 and turn that off again in finally. The other tests
 * check suggestions, hot trends, kind tabs, sorting, paging, refine search, the no-hit alert, the
 * request page, local-file marks, an empty word and a lost network.
 */
package jp.co.renbezo.jml.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.SearchResultListScreenInfo;
import jp.co.renbezo.jml.db.LinkInfoDBManager;
import jp.co.renbezo.jml.db.MusicDao;
import jp.co.renbezo.jml.endpoint.ApiUrls;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.fragment.SearchResultFragment;
import jp.co.renbezo.jml.fragment.SearchTopFragment;
import jp.co.renbezo.jml.start.AppStart;
import jp.co.renbezo.jml.testing.MainScreen;

/** Search top and search results, against the backend stand-in's catalog. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

    /**
     * Set by openSearchTop; every helper below reads it, so they only work after a test has opened
     * the search top.
     */
    private AppStart host;

    private SearchTopFragment openSearchTop() throws Exception {
        host = new AppStart().launch().agree();
        MainScreen.tapTab(host, "search");
        return Screens.waitTop(host, SearchTopFragment.class);
    }

    /** Types the word and presses the keyboard's search key; returns the results screen. */
    private SearchResultFragment search(SearchTopFragment top, String word) {
        EditText edit = top.getView().findViewById(R.id.search_word_edit_text);
        edit.setText(word);
        // onEditorAction with the search action takes the same path as the keyboard's search key,
        // so no other submit is needed.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return Screens.waitTop(host, SearchResultFragment.class);
    }

    @Test
    public void searchTopShowsSuggestionsAndHotTrendsAndEachOpensItsResults() throws Exception {
        SearchTopFragment top = openSearchTop();
        ((EditText) top.getView().findViewById(R.id.search_word_edit_text)).setText("ほし");
        ViewGroup suggest = top.getView().findViewById(R.id.suggest_area);
        // Suggestions arrive asynchronously, so the check is retried through host.waitFor within
        // 5000 ms instead of being asserted once.
        assertTrue(host.waitFor(() -> suggest.isShown() && Screens.texts(suggest).contains("星降る街で"), 5000));
        assertTrue(Screens.texts(suggest).contains("星野ソラ"));
        for (int i = 0; i < suggest.getChildCount(); i++) {
            // Each suggestion row carries its word as its tag, so the row for 星降る街で is found by
            // tag and not by position.
            if ("星降る街で".equals(suggest.getChildAt(i).getTag())) {
                suggest.getChildAt(i).performClick();
            }
        }
        SearchResultFragment result = Screens.waitTop(host, SearchResultFragment.class);
        ListView list = Screens.waitRows(host, result, R.id.search_result_list_view, 1);
        assertEquals("星降る街で", Screens.row(host, list, 0).get(0));

        // the hot-trend words: the backend's, each one a search
        Screens.back(host);
        top = Screens.waitTop(host, SearchTopFragment.class);
        ViewGroup words = top.getView().findViewById(R.id.hot_trend_loop_horizontal_scroll_view);
        assertTrue(host.waitFor(() -> Screens.texts(words).size() > 15, 5000));
        // The word views sit two groups deep in the loop view; the second child of the first inner
        // group is the one tapped, and its text is read first so it can be compared with the word
        // the results screen receives.
        View word = ((ViewGroup) ((ViewGroup) words.getChildAt(0)).getChildAt(0)).getChildAt(1);
        String text = Screens.texts(word).get(0);
        word.performClick();
        result = Screens.waitTop(host, SearchResultFragment.class);
        // The search word reaches the results fragment inside a bundle under
        // KEY_SEARCH_RESULT_LIST_SCREEN_INFO and is read back through SearchResultListScreenInfo.
        assertEquals(text, new SearchResultListScreenInfo(
                result.getArguments().getBundle("KEY_SEARCH_RESULT_LIST_SCREEN_INFO")).getSearchWord());
        // A search started from a hot-trend word must not show the result kind tabs.
        assertFalse(result.getView().findViewById(R.id.tab_btn_group_area).isShown());
    }

    @Test
    public void resultKindTabsListArtistsAndAnArtistRowOpensTheArtistsSongs() throws Exception {
        SearchResultFragment result = search(openSearchTop(), "カナリア");
        ListView list = Screens.waitRows(host, result, R.id.search_result_list_view, 1);

        result.getView().findViewById(R.id.tab_search_result_artist).performClick();
        // The artist tab refills the same ListView, so the wait needs both the row text and a
        // count of exactly one; the text alone could match a song row.
        assertTrue(host.waitFor(() -> Screens.row(host, list, 0).equals(List.of("夜明けのカナリア"))
                && list.getAdapter().getCount() == 1, 5000));

        Screens.tapRow(host, list, 0);
        SearchResultFragment songs = Screens.waitTop(host, SearchResultFragment.class);
        ListView songList = Screens.waitRows(host, songs, R.id.search_result_list_view, 2);
        assertEquals(2, songList.getAdapter().getCount());
        // In the artist's song list the artist name is each row's second text, after the title.
        assertEquals("夜明けのカナリア", Screens.row(host, songList, 0).get(1));
        assertEquals("夜明けのカナリア", Screens.row(host, songList, 1).get(1));
    }

    /** The titles of all rows, in order. */
    private List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> row = Screens.row(host, list, i);
            // A row without texts adds an empty string, so the list keeps one entry per position.
            out.add(row.isEmpty() ? "" : row.get(0));
        }
        return out;
    }

    @Test
    public void theSongNameOrderSortsTheResultsByReading() throws Exception {
        SearchResultFragment result = search(openSearchTop(), "ミライノート");
        ListView list = Screens.waitRows(host, result, R.id.search_result_list_view, 3);
        // Results first come in the server's order. The song-name sort then orders them by
        // reading, which in kana order is ガ, デ, ネ.
        assertEquals(List.of("デジタル・ハート", "ネオンの雨", "ガラスの月"), titles(list));

        result.getView().findViewById(R.id.btn_search_sort_song).performClick();
        assertTrue(host.waitFor(() -> titles(list).equals(List.of("ガラスの月", "デジタル・ハート", "ネオンの雨")), 5000));
    }

    @Test
    public void scrollingToTheEndOfAPageLoadsTheNextPage() throws Exception {
        SearchResultFragment result = search(openSearchTop(), "練習曲");
        ListView list = Screens.waitRows(host, result, R.id.search_result_list_view, 100);
        // The idle time lets the first page settle, so the count below is not read while rows are
        // still being added.
        host.idleFor(500);
        // The adapter counts footer views, so they are subtracted to count song rows only.
        assertEquals(100, list.getAdapter().getCount() - list.getFooterViewsCount());

        // Selecting the last adapter position reaches the end of the page and starts the next
        // load: 100 rows plus 20 gives 120, and the row at index 119 is 練習曲 120.
        list.setSelection(list.getAdapter().getCount() - 1);
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 120, 5000));
        assertEquals("練習曲 120", Screens.row(host, list, 119).get(0));
    }

    @Test
    public void aFailedNextPageKeepsTheRowsShown() throws Exception {
        SearchResultFragment result = search(openSearchTop(), "練習曲");
        ListView list = Screens.waitRows(host, result, R.id.search_result_list_view, 100);
        host.idleFor(500);
        String path = contentsListPath();
        // From here every request to the contents-list path answers 500, so only the next-page
        // load fails; the first 100 rows are already shown.
        AppStart.server().setFailure(path, 500);
        try {
            list.setSelection(list.getAdapter().getCount() - 1);
            assertTrue(host.waitFor(() -> host.app.getString(R.string.msg_http_status_code_500)
                    .equals(ShadowToast.getTextOfLatestToast()), 5000));
            // The extra idle time lets any late change to the rows land before they are counted.
            host.idleFor(300);
            assertEquals(100, list.getAdapter().getCount() - list.getFooterViewsCount());
        } finally {
            // 0 clears the failure; it sits in finally so the failure is cleared even when an
            // assertion above fails.
            AppStart.server().setFailure(path, 0);
        }
    }

    @Test
    public void refineSearchNarrowsTheResultsWithTheChosenMatchModeAndKeepsIt() throws Exception {
        SearchResultFragment result = search(openSearchTop(), "練習曲");
        Screens.waitRows(host, result, R.id.search_result_list_view, 100);
        result.getView().findViewById(R.id.btn_refine_search).performClick();
        SearchTopFragment refine = Screens.waitTop(host, SearchTopFragment.class);
        View area = refine.getView();
        area.findViewById(R.id.btn_search_kind_song).performClick();
        // The song kind and the exact match mode are chosen before searching again; the one
        // expected row, 練習曲 7, depends on both choices.
        area.findViewById(R.id.btn_search_match_exact_conform).performClick();

        SearchResultFragment refined = search(refine, "練習曲 7");
        ListView list = Screens.waitRows(host, refined, R.id.search_result_list_view, 1);
        host.idleFor(500);
        assertEquals(List.of("練習曲 7"), titles(list));

        Screens.back(host);
        refine = Screens.waitTop(host, SearchTopFragment.class);
        // Going back to the refine screen must still show the exact match button checked in its
        // radio group.
        assertEquals(R.id.btn_search_match_exact_conform,
                ((RadioGroup) refine.getView().findViewById(R.id.btn_search_match_group)).getCheckedRadioButtonId());
    }

    @Test
    public void aTieUpRowOpensTheSongsOfTheTieUp() throws Exception {
        SearchResultFragment result = search(openSearchTop(), "アトリエ");
        ListView list = Screens.waitRows(host, result, R.id.search_result_list_view, 1);
        result.getView().findViewById(R.id.tab_search_result_tieup).performClick();
        // The tie-up tab refills the same list, so the wait checks the first row's full text list.
        assertTrue(host.waitFor(() -> Screens.row(host, list, 0).equals(List.of("アニメ「星降る街のアトリエ」")), 5000));

        Screens.tapRow(host, list, 0);
        SearchResultFragment songs = Screens.waitTop(host, SearchResultFragment.class);
        ListView songList = Screens.waitRows(host, songs, R.id.search_result_list_view, 2);
        assertEquals(List.of("夜明けのカナリア", "星降る街で"), titles(songList));
    }

    @Test
    public void noHitShowsTheAlertWhoseOkOpensAKeywordSearchInThePlayer() throws Exception {
        SearchResultFragment result = search(openSearchTop(), "見つからない言葉");
        assertTrue(host.waitFor(() -> Screens.dialog(host, "歌詞が見つかりませんでした") != null, 5000));
        AlertDialog alert = Screens.dialog(host, "歌詞が見つかりませんでした");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LyricsPlayerFragment player = Screens.waitTop(host, LyricsPlayerFragment.class);
        // The player gets the fixed id -9999 under KEY_LYRIC_ID and the searched word under
        // KEY_TITLE.
        assertEquals(-9999L, player.getArguments().getLong("KEY_LYRIC_ID"));
        assertEquals("見つからない言葉", player.getArguments().getString("KEY_TITLE"));
    }

    @Test
    public void theRequestButtonOpensTheRequestPageInTheBrowser() throws Exception {
        SearchResultFragment result = search(openSearchTop(), "カナリア");
        Screens.waitRows(host, result, R.id.search_result_list_view, 1);
        result.getView().findViewById(R.id.btn_lyric_request).performClick();
        Intent sent = Screens.lastOutside(host);
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(host.app.getString(R.string.url_request), sent.getDataString());
    }

    @Test
    public void aSongLinkedToALibraryFileShowsTheLocalFileMark() throws Exception {
        SearchTopFragment top = openSearchTop();
        // the library scan the app starts has taken in the three songs
        assertTrue(host.waitFor(() -> new MusicDao(host.app).getExistCount() >= 3, 15000));
        String path = new File(Environment.getExternalStorageDirectory(), "Music/さくら色の朝.wav")
                .getAbsolutePath();
        // Links the wav file to song id 100003 by hand; setManualLink must report success before
        // the search runs.
        assertTrue(new LinkInfoDBManager(host.app).setManualLink(path, 100003L));

        SearchResultFragment result = search(top, "ヨアケノカナリア");
        ListView list = Screens.waitRows(host, result, R.id.search_result_list_view, 2);
        // Each of the two rows is checked against a different local-data drawable, so the two
        // songs must end up with different marks.
        assertTrue(localMark(list, 0, R.drawable.a_icon_list_localdata_02));
        assertTrue(localMark(list, 1, R.drawable.a_icon_list_localdata_01));
    }

    private boolean localMark(ListView list, int position, int drawable) {
        Screens.row(host, list, position);
        // ListView keeps views only for visible rows, so the child index is the position minus the
        // first visible position; Screens.row is called before this lookup.
        ImageView mark = list.getChildAt(position - list.getFirstVisiblePosition())
                .findViewById(R.id.music_image_view);
        // Drawables are compared by their constant state, because each getDrawable call returns a
        // new instance.
        return mark.getDrawable().getConstantState().equals(host.app.getDrawable(drawable).getConstantState());
    }

    @Test
    public void anEmptySearchWordOnlyAsksForAWord() throws Exception {
        SearchTopFragment top = openSearchTop();
        ((EditText) top.getView().findViewById(R.id.search_word_edit_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.idleFor(300);
        assertEquals(host.app.getString(R.string.msg_no_lyric_search_word), ShadowToast.getTextOfLatestToast());
        // The top screen must still be the same search top, so no results screen was opened.
        assertEquals(top, MainScreen.topScreen(host));
    }

    @Test
    public void withoutNetworkASearchOnlySaysSo() throws Exception {
        SearchTopFragment top = openSearchTop();
        // Clearing the active network info makes the app see no connection before the search is
        // sent.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        EditText edit = top.getView().findViewById(R.id.search_word_edit_text);
        edit.setText("カナリア");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.idleFor(300);
        assertEquals(host.app.getString(R.string.other_no_connect), ShadowToast.getTextOfLatestToast());
        assertEquals(top, MainScreen.topScreen(host));
    }

    @Test
    public void aServerErrorShowsItsMessageAndNoRows() throws Exception {
        String path = contentsListPath();
        AppStart.server().setFailure(path, 500);
        try {
            SearchResultFragment result = search(openSearchTop(), "カナリア");
            assertTrue(host.waitFor(() -> host.app.getString(R.string.msg_http_status_code_500)
                    .equals(ShadowToast.getTextOfLatestToast()), 5000));
            assertEquals(0, Screens.list(result, R.id.search_result_list_view).getAdapter().getCount());
        } finally {
            AppStart.server().setFailure(path, 0);
        }
    }

    private static String contentsListPath() throws Exception {
        // Joins the proxy base with the contents-list API path and keeps only the URL's path,
        // which is the key setFailure takes.
        return new URL(ApiUrls.getProxyUrl() + app().getString(R.string.api_url_contents_list)).getPath();
    }

    private static Context app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
