/*
 * Drives the search tab's genre tree and its new and added song lists through the whole app, using
 * the Screens helpers to wait for a fragment on top and for a list to reach a given row count.
 * Each test launches its own AppStart and keeps it in host, which the row-reading helpers need.
 * The expected genres, titles, dates and ids are the server's fixed responses. The error test
 * makes the up-list path fail with 503 and restores it afterwards.
 */
package jp.co.renbezo.jml.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.endpoint.ApiUrls;
import jp.co.renbezo.jml.fragment.GenreListFragment;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.fragment.NewMusicListFragment;
import jp.co.renbezo.jml.fragment.SearchResultFragment;
import jp.co.renbezo.jml.fragment.SearchTopFragment;
import jp.co.renbezo.jml.start.AppStart;
import jp.co.renbezo.jml.testing.MainScreen;

/** The genre tree and the new and added songs, from the search top. */
@RunWith(RobolectricTestRunner.class)
public class GenreAndNewSongsJobTest {

    /**
     * Set by openSearchTop, so firstTexts and rowOf work only after it has run.
     */
    private AppStart host;

    private SearchTopFragment openSearchTop() throws Exception {
        host = new AppStart().launch().agree();
        MainScreen.tapTab(host, "search");
        return Screens.waitTop(host, SearchTopFragment.class);
    }

    /**
     * Reads every adapter position through Screens.row and keeps the row's first text, or an empty
     * string for a row with no text, giving one entry per item.
     */
    private List<String> firstTexts(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> row = Screens.row(host, list, i);
            out.add(row.isEmpty() ? "" : row.get(0));
        }
        return out;
    }

    /**
     * Returns the first position whose texts contain the exact string. A miss throws instead of
     * returning a sentinel.
     */
    private int rowOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Screens.row(host, list, i).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void theGenreTreeOpensLevelByLevelAndALeafOpensItsSongs() throws Exception {
        openSearchTop().getView().findViewById(R.id.layout_genre).performClick();
        ListView top = Screens.waitRows(host, Screens.waitTop(host, GenreListFragment.class), R.id.listView_main, 5);
        assertEquals(List.of("J-POP", "アニメ・ゲーム", "洋楽", "演歌・歌謡曲", "ボーカロイド"), firstTexts(top));

        Screens.tapRow(host, top, 0);
        ListView jpop = Screens.waitRows(host, Screens.waitTop(host, GenreListFragment.class), R.id.listView_main, 3);
        assertEquals(List.of("男性アーティスト", "女性アーティスト", "グループ"), firstTexts(jpop));

        // Row 1 of the second level is a leaf, so it opens a song result list rather than another
        // genre level.
        Screens.tapRow(host, jpop, 1);
        SearchResultFragment songs = Screens.waitTop(host, SearchResultFragment.class);
        ListView list = Screens.waitRows(host, songs, R.id.search_result_list_view, 3);
        List<String> titles = firstTexts(list);
        // The titles are sorted before comparing, so the test does not depend on the order of the
        // results.
        titles.sort(null);
        assertEquals(List.of("さよならの代わりに", "ひかりの轍", "空色メロディ"), titles);
    }

    @Test
    public void newAndAddedSongsListByDateAndARowOpensItsLyrics() throws Exception {
        openSearchTop().getView().findViewById(R.id.layout_update_new).performClick();
        // The 11 rows carry a date on some rows only. Rows 0 and 1 start with a date followed by
        // song texts, while row 2 starts with a title alone, so it falls under the date above it.
        ListView news = Screens.waitRows(host, Screens.waitTop(host, NewMusicListFragment.class), R.id.listView_main, 11);
        assertEquals(List.of("2025 / 03 / 12", "さよならの代わりに", "星野ソラ", "ドラマ「春風の約束」"), Screens.row(host, news, 0));
        assertEquals(List.of("2025 / 02 / 05", "デジタル・ハート"), Screens.row(host, news, 1).subList(0, 2));
        assertEquals("ガラスの月", Screens.row(host, news, 2).get(0));
        Screens.back(host);

        Screens.waitTop(host, SearchTopFragment.class).getView().findViewById(R.id.layout_update_add).performClick();
        ListView added = Screens.waitRows(host, Screens.waitTop(host, NewMusicListFragment.class), R.id.listView_main, 124);
        assertEquals(List.of("2025 / 03 / 01", "君と見た花火"), Screens.row(host, added, 0).subList(0, 2));
        // The date row sits at position 4, and the row after it starts with a song title, so that
        // song is listed under that date.
        int etudes = rowOf(added, "2020 / 04 / 01");
        assertEquals(4, etudes);
        assertEquals("練習曲 2", Screens.row(host, added, etudes + 1).get(0));

        Screens.tapRow(host, added, 0);
        LyricsPlayerFragment player = Screens.waitTop(host, LyricsPlayerFragment.class);
        // Tapping row 0 passes that song's id and title to the lyrics player as arguments.
        assertEquals(100005L, player.getArguments().getLong("KEY_LYRIC_ID"));
        assertEquals("君と見た花火", player.getArguments().getString("KEY_TITLE"));
    }

    @Test
    public void aServerErrorOnTheNewSongsShowsItsMessage() throws Exception {
        SearchTopFragment top = openSearchTop();
        // setFailure is given only the path of the up-list URL, which is built from the proxy base
        // plus the endpoint string.
        String path = new URL(ApiUrls.getProxyUrl() + host.app.getString(R.string.api_url_up_list)).getPath();
        AppStart.server().setFailure(path, 503);
        try {
            top.getView().findViewById(R.id.layout_update_new).performClick();
            NewMusicListFragment news = Screens.waitTop(host, NewMusicListFragment.class);
            assertTrue(host.waitFor(() -> host.app.getString(R.string.msg_http_status_code_503)
                    .equals(ShadowToast.getTextOfLatestToast()), 5000));
            // After the error the list stays empty, so no partial rows are shown.
            assertEquals(0, Screens.list(news, R.id.listView_main).getAdapter().getCount());
        } finally {
            // Passing 0 undoes the failure. Doing it in finally means a failing assertion cannot
            // leave later tests facing a 503.
            AppStart.server().setFailure(path, 0);
        }
    }
}
