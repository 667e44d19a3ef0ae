/*
 * Drives the info tab end to end under Robolectric: each test launches the app through AppStart,
 * agrees, taps the info tab and waits for TopInfoFragment, then reads or taps rows of its list and
 * checks which screen comes on top and with what arguments. List row 0 holds the banner pager and
 * the campaign, feature and interview buttons, and rows 1 to 3 hold the pick-ups. The host field
 * is set only by openInfoTop, so every test calls it before any helper that reads host.
 */
package jp.co.renbezo.jml.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.Banner;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.fragment.RankingListFragment;
import jp.co.renbezo.jml.fragment.TopInfoFragment;
import jp.co.renbezo.jml.fragment.WebViewFragment;
import jp.co.renbezo.jml.start.AppStart;
import jp.co.renbezo.jml.testing.MainScreen;
import jp.co.renbezo.jml.view.BannerView;

/** Info top: banners, pick-ups and buttons. */
@RunWith(RobolectricTestRunner.class)
public class InfoJobTest {

    /**
     * Set by openInfoTop and read by the helpers, so it is null until a test has opened the info
     * top.
     */
    private AppStart host;

    private TopInfoFragment openInfoTop() throws Exception {
        host = new AppStart().launch().agree();
        MainScreen.tapTab(host, "info");
        return Screens.waitTop(host, TopInfoFragment.class);
    }

    /**
     * Scrolls back to the top and looks the pager up again on every call rather than keeping a
     * reference, since the list recycles its row views while it scrolls.
     */
    private BannerView banners(TopInfoFragment info) {
        ListView list = Screens.list(info, R.id.listview);
        list.setSelection(0);
        host.step();
        return list.getChildAt(0).findViewById(R.id.banner_view);
    }

    /** The banner page showing now. */
    private View currentBanner(BannerView pager) {
        // A page counts as showing when its left edge minus the pager's scroll offset is zero; for
        // example, a page at left 720 with scrollX 720 is the one on screen. Only children tagged
        // with a Banner are considered.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getTag() instanceof Banner && page.getLeft() - pager.getScrollX() == 0) {
                return page;
            }
        }
        throw new AssertionError("no banner shows");
    }

    @Test
    public void bannersLoadAndScrollByThemselvesAndABannerOpensItsPage() throws Exception {
        TopInfoFragment info = openInfoTop();
        ListView list = Screens.waitRows(host, info, R.id.listview, 4);
        assertEquals(List.of("インタビュー: 夜明けのカナリア"), Screens.row(host, list, 1));
        assertEquals(List.of("新着歌詞"), Screens.row(host, list, 2));
        assertEquals(List.of("今日の一曲"), Screens.row(host, list, 3));

        // Banners arrive asynchronously, so the test waits up to five seconds for the pager to
        // show with at least one banner before reading its current item.
        assertTrue(host.waitFor(() -> banners(info).isShown() && banners(info).getAdapter().getCount() > 0, 5000));
        BannerView pager = banners(info);
        int first = pager.getCurrentItem();
        // Auto-scroll is proven when the current item moves away from the first one seen within
        // eight seconds, with no swipe performed.
        assertTrue(host.waitFor(() -> banners(info).getCurrentItem() != first, 8000));

        // The page is looked up again after the wait because the pager has moved; its Banner tag
        // supplies the URL the web view must receive under KEY_URL.
        View page = currentBanner(banners(info));
        String url = ((Banner) page.getTag()).getWebUrl();
        page.performClick();
        WebViewFragment web = Screens.waitTop(host, WebViewFragment.class);
        assertEquals(url, web.getArguments().getString("KEY_URL"));
        assertTrue(url.equals(host.app.getString(R.string.url_info_top_campaign))
                || url.equals(host.app.getString(R.string.url_info_top_feature)));
    }

    @Test
    public void theCampaignFeatureAndInterviewButtonsOpenTheirPages() throws Exception {
        TopInfoFragment info = openInfoTop();
        Screens.waitRows(host, info, R.id.listview, 1);
        // Each pair is a button id in row 0 and the string resource of the URL its page must open.
        int[][] buttons = {{R.id.btn_info_top_campaign, R.string.url_info_top_campaign},
                {R.id.btn_info_top_feature, R.string.url_info_top_feature},
                {R.id.btn_info_top_interview, R.string.url_info_top_interview}};
        for (int[] b : buttons) {
            // The top screen and its list are fetched again every round, because after
            // Screens.back the earlier fragment reference may no longer be the one showing.
            info = Screens.waitTop(host, TopInfoFragment.class);
            ListView list = Screens.list(info, R.id.listview);
            list.setSelection(0);
            host.step();
            list.getChildAt(0).findViewById(b[0]).performClick();
            WebViewFragment web = Screens.waitTop(host, WebViewFragment.class);
            assertEquals(host.app.getString(b[1]), web.getArguments().getString("KEY_URL"));
            Screens.back(host);
        }
    }

    @Test
    public void pickUpsOpenTheirListLyricOrPage() throws Exception {
        TopInfoFragment info = openInfoTop();
        ListView list = Screens.waitRows(host, info, R.id.listview, 4);
        // The pick-up rows lead to different screens: row 1 opens the interview page, row 2 the
        // newest-lyrics ranking list, and row 3 a lyric in the player.
        Screens.tapRow(host, list, 1);
        WebViewFragment web = Screens.waitTop(host, WebViewFragment.class);
        assertEquals(host.app.getString(R.string.url_info_top_interview), web.getArguments().getString("KEY_URL"));
        Screens.back(host);

        list = Screens.list(Screens.waitTop(host, TopInfoFragment.class), R.id.listview);
        Screens.tapRow(host, list, 2);
        RankingListFragment newest = Screens.waitTop(host, RankingListFragment.class);
        // Row 0 of the ranking list is its header, with a title and a description, so the songs
        // start at row 1.
        ListView rows = Screens.waitRows(host, newest, R.id.listView_main, 6);
        assertEquals(List.of("新着歌詞", "新しく追加された歌詞です。"), Screens.row(host, rows, 0));
        assertEquals("さよならの代わりに", Screens.row(host, rows, 1).get(0));
        Screens.back(host);

        list = Screens.list(Screens.waitTop(host, TopInfoFragment.class), R.id.listview);
        Screens.tapRow(host, list, 3);
        LyricsPlayerFragment player = Screens.waitTop(host, LyricsPlayerFragment.class);
        assertEquals(100003L, player.getArguments().getLong("KEY_LYRIC_ID"));
    }
}
