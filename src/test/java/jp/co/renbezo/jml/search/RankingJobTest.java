/*
 * Exercises the ranking tab, which is the screen on top right after launch: the top three per
 * genre tab, the pick-up rows, the daily cache of the top three in AppPreferences, the full
 * ranking with its period radios and paging, pick-up lists, and a partner-app row. openRankingTop
 * sets host and waits for RankingTopFragment, and topThree and openPickup then read its list
 * through Screens. Failure tests switch AppStart.server() to answer 500 for one API path and reset
 * it to 0 in finally, so later tests get normal answers.
 */
package jp.co.renbezo.jml.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.endpoint.ApiUrls;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.fragment.RankingFragment;
import jp.co.renbezo.jml.fragment.RankingListFragment;
import jp.co.renbezo.jml.fragment.RankingTopFragment;
import jp.co.renbezo.jml.fragment.WebViewFragment;
import jp.co.renbezo.jml.start.AppStart;

/** Ranking top, the full ranking and the ranking lists. */
@RunWith(RobolectricTestRunner.class)
public class RankingJobTest {

    /**
     * Set by openRankingTop and shared by the helpers, so each test opens the top before using
     * them.
     */
    private AppStart host;

    private RankingTopFragment openRankingTop() throws Exception {
        host = new AppStart().launch().agree();
        return Screens.waitTop(host, RankingTopFragment.class);
    }

    /** The texts of the top-three row (ranks, titles, artists) once the three show. */
    private List<String> topThree(RankingTopFragment top, String first) {
        ListView list = Screens.list(top, R.id.ranking_top_listview);
        // The wait's outcome is ignored; if the expected first place never shows, the returned
        // texts simply lack it and the caller's assertion fails.
        host.waitFor(() -> Screens.row(host, list, 0).contains(first), 5000);
        return Screens.row(host, list, 0);
    }

    private ListView openPickup(RankingTopFragment top, String title) {
        ListView list = Screens.waitRows(host, top, R.id.ranking_top_listview, 3);
        // The loop starts at 1 because row 0 is the top-three block. The first row whose texts
        // contain the title is tapped, and the opened list must show at least 2 rows: its header
        // plus one entry.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            if (Screens.row(host, list, i).contains(title)) {
                Screens.tapRow(host, list, i);
                return Screens.waitRows(host, Screens.waitTop(host, RankingListFragment.class), R.id.listView_main, 2);
            }
        }
        throw new AssertionError("no pick-up " + title);
    }

    @Test
    public void rankingTopShowsEachGenresTopThreeAndThePickUpsAndAPlaceOpensItsLyrics() throws Exception {
        RankingTopFragment top = openRankingTop();
        List<String> all = topThree(top, "1. 夜明けのカナリア");
        assertTrue(all.contains("2. デジタル・ハート"));
        assertTrue(all.stream().anyMatch(t -> t.startsWith("3. ")));
        // the pick-ups of the config
        ListView list = Screens.waitRows(host, top, R.id.ranking_top_listview, 3);
        assertEquals(List.of("アニメ・ゲーム特集"), Screens.row(host, list, 1));
        assertEquals(List.of("注目の新曲"), Screens.row(host, list, 2));

        // Switching genre refills the same row 0, so topThree waits until that genre's first place
        // appears.
        top.getView().findViewById(R.id.ranking_tab_vocaloid).performClick();
        List<String> vocaloid = topThree(top, "1. デジタル・ハート");
        assertTrue(vocaloid.containsAll(List.of("2. ネオンの雨", "3. ガラスの月")));

        // The first place's tap area sits inside row 0, so the list is scrolled back to the top
        // and a step is run before the view is looked up; the vocaloid first place opens lyric
        // 100007.
        list.setSelection(0);
        host.step();
        list.getChildAt(0).findViewById(R.id.ranking_first_place).findViewById(R.id.tap_show).performClick();
        LyricsPlayerFragment player = Screens.waitTop(host, LyricsPlayerFragment.class);
        assertEquals(100007L, player.getArguments().getLong("KEY_LYRIC_ID"));
    }

    @Test
    public void theTopThreeAreFetchedOnceADayAndKeptInThePreferences() throws Exception {
        RankingTopFragment top = openRankingTop();
        topThree(top, "1. 夜明けのカナリア");
        // The next-update time lying in the future, together with the stored ranking containing
        // the first title, shows that the fetch was saved.
        assertTrue(AppPreferences.getRankingAllNextUpdateDate(host.app) > System.currentTimeMillis());
        assertTrue(AppPreferences.getRankingAll(host.app).contains("夜明けのカナリア"));

        // Only the path of the ranking API URL (the proxy base plus api_url_ranking_list) is used
        // as the failure key.
        String path = new URL(ApiUrls.getProxyUrl() + host.app.getString(R.string.api_url_ranking_list)).getPath();
        AppStart.server().setFailure(path, 500);
        try {
            // a genre not fetched today asks the server, which fails now
            top.getView().findViewById(R.id.ranking_tab_anime).performClick();
            // A genre that has not been cached yet must ask the failing server, so the toast for
            // status 500 appears.
            assertTrue(host.waitFor(() -> host.app.getString(R.string.msg_http_status_code_500)
                    .equals(ShadowToast.getTextOfLatestToast()), 5000));
            // the genre fetched today comes from the preferences, without asking
            ShadowToast.reset();
            top.getView().findViewById(R.id.ranking_tab_all).performClick();
            assertTrue(topThree(top, "1. 夜明けのカナリア").contains("2. デジタル・ハート"));
            assertEquals(0, ShadowToast.shownToastCount());
        } finally {
            AppStart.server().setFailure(path, 0);
        }
    }

    @Test
    public void moreOpensTheFullRankingWithItsPeriodsAndPagesAndARowOpensItsLyrics() throws Exception {
        RankingTopFragment top = openRankingTop();
        topThree(top, "1. 夜明けのカナリア");
        top.getView().findViewById(R.id.button_more).performClick();
        RankingFragment ranking = Screens.waitTop(host, RankingFragment.class);
        // The first page has 15 rows; footer views are subtracted so that the count covers entries
        // only.
        ListView list = Screens.waitRows(host, ranking, R.id.listView_main, 15);
        assertEquals(R.id.radio_daily, ((RadioGroup) ranking.getView().findViewById(R.id.radioGroup_date)).getCheckedRadioButtonId());
        assertEquals(List.of("1", "夜明けのカナリア"), Screens.row(host, list, 0).subList(0, 2));
        assertEquals(15, list.getAdapter().getCount() - list.getFooterViewsCount());

        // the next page as the list scrolls to its end
        list.setSelection(14);
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 30, 5000));
        assertEquals("練習曲 1", Screens.row(host, list, 15).get(1));

        // Weekly reloads the list from its first page, so the entry count falls back to 15.
        ranking.getView().findViewById(R.id.radio_weekly).performClick();
        assertTrue(host.waitFor(() -> ((RadioGroup) ranking.getView().findViewById(R.id.radioGroup_date))
                .getCheckedRadioButtonId() == R.id.radio_weekly
                && list.getAdapter().getCount() - list.getFooterViewsCount() == 15, 5000));

        Screens.tapRow(host, list, 0);
        LyricsPlayerFragment player = Screens.waitTop(host, LyricsPlayerFragment.class);
        // Only checks that a lyric id above 100000 was passed, not which row it belongs to.
        assertTrue(player.getArguments().getLong("KEY_LYRIC_ID") > 100000L);
    }

    @Test
    public void aPickUpListsRowsOpenAWebPageOrTheLyricsPlayer() throws Exception {
        RankingTopFragment top = openRankingTop();
        ListView list = openPickup(top, "アニメ・ゲーム特集");
        assertEquals(List.of("アニメ・ゲーム特集", "話題のアニメ・ゲームの曲を集めました。"), Screens.row(host, list, 0));
        // In this pick-up list the web-page row is second to last and the partner-app row is last,
        // as the next test relies on.
        int web = list.getAdapter().getCount() - 2;
        assertEquals("特集ページ: 星降る街のアトリエ", Screens.row(host, list, web).get(0));
        Screens.tapRow(host, list, web);
        WebViewFragment page = Screens.waitTop(host, WebViewFragment.class);
        assertEquals(host.app.getString(R.string.url_info_top_feature), page.getArguments().getString("KEY_URL"));

        Screens.back(host);
        // After going back, the RankingListFragment is fetched again; row 1, the first entry after
        // the header, opens lyric 100003.
        ListView rows = Screens.list(Screens.waitTop(host, RankingListFragment.class), R.id.listView_main);
        assertEquals("夜明けのカナリア", Screens.row(host, rows, 1).get(0));
        Screens.tapRow(host, rows, 1);
        LyricsPlayerFragment player = Screens.waitTop(host, LyricsPlayerFragment.class);
        assertEquals(100003L, player.getArguments().getLong("KEY_LYRIC_ID"));
    }

    @Test
    public void aPartnerAppRowOpensTheAppOrElseItsStorePage() throws Exception {
        RankingTopFragment top = openRankingTop();
        // the partner apps' versions and store pages come with the service settings
        assertTrue(host.waitFor(() -> !AppPreferences.getInteractionKyokunaviUrl(host.app).isEmpty(), 10000));
        ListView rows = openPickup(top, "アニメ・ゲーム特集");
        int navi = rows.getAdapter().getCount() - 1;
        Screens.tapRow(host, rows, navi);
        // With the partner app not installed, the tap first asks in a dialog, and its positive
        // button sends a market intent for the package.
        assertTrue(host.waitFor(() -> Screens.dialog(host, host.app.getString(R.string.dialog_text_open_googleplay)) != null, 5000));
        Screens.dialog(host, host.app.getString(R.string.dialog_text_open_googleplay))
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=jp.co.renbezo.spnavi", Screens.lastOutside(host).getDataString());

        // After version 3.1.0 with the scheme is installed, the same row opens the app directly
        // with a deep link carrying the item id and this app's back scheme.
        Screens.installApp("jp.co.renbezo.spnavi", "3.1.0", "xgi-js-spnavi");
        Screens.tapRow(host, rows, navi);
        Intent app = Screens.lastOutside(host);
        assertEquals("xgi-js-spnavi://navigation?view=songDetails&naviGrpId=400003&backAppScheme=xgi-js-jml", app.getDataString());
    }
}
