/*
 * Tests the player reached from the ranking list. It checks the header and SongInfo fields of a
 * known lyric, the four display kinds switched by radio buttons, and the play count and logs those
 * views leave behind. playCount reads LyricsDBManager directly, and the log check walks
 * LogHistoryStore's history. A second test drops the network before a reload and expects the
 * connection error with no song info.
 */
package jp.co.renbezo.jml.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.ApiRequest;
import jp.co.renbezo.jml.data.LyricLog;
import jp.co.renbezo.jml.data.SongInfo;
import jp.co.renbezo.jml.db.LogHistoryStore;
import jp.co.renbezo.jml.db.LyricsDBManager;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.start.AppStart;

/** A lyric opened from the ranking, its details and its kinds by the tabs, counted and logged. */
@RunWith(RobolectricTestRunner.class)
public class ShowLyricJobTest {

    @Test
    public void rankingRowShowsDetailsAndEachKindByItsTabCountedAndLogged() throws Exception {
        AppStart host = new AppStart().launch().agree();
        LyricsPlayerFragment player = Screens.openFromRanking(host, 100005);

        assertEquals("君と見た花火", player.getTitle());
        assertEquals("青井ハルト", player.getSubtitle());
        assertEquals("ハルトの季節", player.getSummary());
        SongInfo song = player.getSongInfo();
        assertEquals("映画「夏の終わりに」", song.getTieup());
        assertEquals("青井ハルト", song.getLyricist());

        // Each radio tap is followed by a text check, so the kinds are shown in turn: ruby,
        // transliteration, standard, then sync.
        Screens.tap(host, R.id.radio_ruby);
        assertTrue(Screens.text(host, R.id.text_lyric).startsWith("きみとみたはなび なつのよぞら"));
        Screens.tap(host, R.id.radio_trans);
        assertTrue(Screens.text(host, R.id.text_lyric).startsWith("kimi to mita hanabi"));
        Screens.tap(host, R.id.radio_std);
        assertTrue(Screens.text(host, R.id.text_lyric).startsWith("君と見た花火 夏の夜空"));
        // The sync kind is checked by the presence of layout_lyricsync_bg rather than by text.
        Screens.tap(host, R.id.radio_sync);
        assertNotNull(Screens.shown(host, R.id.layout_lyricsync_bg));

        // One open counts once, however many kinds were shown afterwards.
        assertEquals(1, playCount(host.app, 100005));
        // Gathers the lyric type of every LyricLog for 100005. The four radio choices must produce
        // exactly types 0 to 3, with duplicates collapsing in the set.
        Set<Integer> kinds = new HashSet<>();
        for (ApiRequest log : new LogHistoryStore(host.app).loadHistory()) {
            if (log instanceof LyricLog && ((LyricLog) log).getLyricId() == 100005) {
                kinds.add(((LyricLog) log).getLyricType());
            }
        }
        assertEquals(Set.of(0, 1, 2, 3), kinds);
    }

    @Test
    public void withoutNetworkTheReloadShowsTheConnectionError() throws Exception {
        AppStart host = new AppStart().launch().agree();
        LyricsPlayerFragment player = Screens.openFromRanking(host, 100002);
        // Removing the active network only after the lyric has loaded means the reload alone meets
        // the missing connection.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        Screens.tap(host, R.id.button_lyric_reload);
        // The error text replaces the lyric after the tap, so the wait is for text_no_lyric to
        // show.
        host.waitFor(() -> Screens.shown(host, R.id.text_no_lyric) != null, 5000);

        assertEquals(host.app.getString(R.string.msg_http_server_connection_error),
                Screens.text(host, R.id.text_no_lyric));
        // The failed reload also leaves the player without song info.
        assertEquals(null, player.getSongInfo());
    }

    /**
     * Reads the playcount column of the lyrics row whose cid equals the id, or returns -1 when
     * there is no such row. The cursor is closed in finally, even if reading throws.
     */
    static int playCount(Context context, long lyricId) {
        Cursor c = new LyricsDBManager(context).queryLyrics(new String[] {"playcount"}, "cid = ?",
                new String[] {String.valueOf(lyricId)}, null, null, null, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }
}
