/*
 * Tests the web search offered for a library song with no lyric. It opens that song, checks the
 * no-lyric text, and taps the search button. It then compares the WebView's last loaded URL with
 * the SongSearchLog entry taken from LogHistoryStore. Finally it loads another page, leaves and
 * reopens the song, and expects the panel to reopen on that later page.
 */
package jp.co.renbezo.jml.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.ApiRequest;
import jp.co.renbezo.jml.data.SongSearchLog;
import jp.co.renbezo.jml.db.LogHistoryStore;
import jp.co.renbezo.jml.start.AppStart;

/** The web search panel of a song without a lyric (and the "no lyric" path it starts from). */
@RunWith(RobolectricTestRunner.class)
public class WebSearchJobTest {

    @Test
    public void songWithoutLyricSearchesTheWebLogsItAndReopensItsLastPage() throws Exception {
        AppStart host = new AppStart().launch().agree();
        // Nothing is added with addSong here, so this title must already be in the library after
        // launch.
        Screens.openFromMyMusic(host, "さくら色の朝");
        host.waitFor(() -> Screens.shown(host, R.id.button_google_search) != null, 8000);
        assertEquals(host.app.getString(R.string.text_no_lyric_for_music), Screens.text(host, R.id.text_no_lyric));

        Screens.tap(host, R.id.button_google_search);
        assertNotNull(Screens.shown(host, R.id.google_search_panel));
        WebView web = (WebView) Screens.shown(host, R.id.mainView);
        // The expected URL is the url_google_search string followed by a percent-encoded query;
        // the logged URL must equal it exactly.
        String search = host.app.getString(R.string.url_google_search)
                + "%E3%81%95%E3%81%8F%E3%82%89%E8%89%B2%E3%81%AE%E6%9C%9D+%E3%83%9F%E3%83%8A%E3%83%88+%E6%AD%8C%E8%A9%9E";
        assertEquals(search, shadowOf(web).getLastLoadedUrl());
        SongSearchLog log = null;
        // The last SongSearchLog in the history is the one checked.
        for (ApiRequest r : new LogHistoryStore(host.app).loadHistory()) {
            if (r instanceof SongSearchLog) {
                log = (SongSearchLog) r;
            }
        }
        assertEquals("さくら色の朝", log.getTitle());
        assertEquals("ミナト", log.getArtist());
        assertEquals(search, log.getUrl());

        String next = host.app.getString(R.string.url_google_search) + "%E3%83%9F%E3%83%8A%E3%83%88";
        // Loading a page directly on the WebView plays the part of browsing inside the panel.
        web.loadUrl(next);
        host.step();
        Screens.tap(host, R.id.button_back);
        Screens.tapSong(host, "さくら色の朝");
        host.waitFor(() -> Screens.shown(host, R.id.button_google_search) != null, 8000);
        Screens.tap(host, R.id.button_google_search);
        // Reopening the panel must show the later page, not the original search.
        assertEquals(next, shadowOf((WebView) Screens.shown(host, R.id.mainView)).getLastLoadedUrl());
    }
}
