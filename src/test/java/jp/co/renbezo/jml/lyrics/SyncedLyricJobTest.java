/*
 * Tests the synced-lyric offset: the gap between the time the lyric panel renders at and the
 * player's current time. offset() derives that gap, and the timing toolbar's buttons change it.
 * Finishing stores it per file in MusicDao and sends it to the local lyric server, which
 * sentOffsets reads back. The second test seeds that server through send() before launch, so
 * opening a matching file picks up the shared offset.
 */
package jp.co.renbezo.jml.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.db.MusicDao;
import jp.co.renbezo.jml.fragment.LyricsPanelFragment;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.start.AppStart;

/** The synced lyric follows the player plus the offset; the offset editor; the offset kept and shared. */
@RunWith(RobolectricTestRunner.class)
public class SyncedLyricJobTest {

    @Test
    public void syncFollowsThePlayerAndTheEditedOffsetIsKeptAndSent() throws Exception {
        Screens.addSong("夜明けのカナリア", "夜明けのカナリア");
        AppStart host = new AppStart().launch().agree();
        LyricsPlayerFragment player = Screens.openFromMyMusic(host, "夜明けのカナリア");
        LyricsPanelFragment lyrics = player.getLyricsPanel();
        Screens.tap(host, R.id.radio_sync);
        assertNotNull(Screens.shown(host, R.id.lyricsync));
        // Idling 300 ms lets playback advance past zero, so the offset is measured against a
        // moving player time.
        host.idleFor(300);
        assertTrue(player.getPlayerInterface().getCurrentTime() > 0);
        assertEquals(0, offset(player));

        Screens.tap(host, R.id.layout_lyricsync_bg);
        assertNotNull(Screens.shown(host, R.id.linearLayout_toolBar_timing_set));
        // button_next_m followed by button_prev_s is asserted only by its net result, 200, which
        // the label also shows as '200mS'.
        Screens.tap(host, R.id.button_next_m);
        Screens.tap(host, R.id.button_prev_s);
        assertEquals(200, offset(player));
        assertEquals("200mS", Screens.text(host, R.id.textView_setTime));

        // A long click starts repeated steps. Idling 700 ms and then sending ACTION_UP ends them,
        // so the offset grows from 200 to at least 400 without the test counting exact repeats.
        View plus = Screens.shown(host, R.id.button_next_s);
        plus.performLongClick();
        host.idleFor(700);
        plus.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        int held = offset(player);
        assertTrue("repeats while held: " + held, held >= 400);
        // A further 500 ms idle with the offset unchanged shows the release stopped the repeating.
        host.idleFor(500);
        assertEquals(held, offset(player));

        Screens.tap(host, R.id.button_finish);
        // button_finish stores the held value under the playing file's path.
        assertEquals(held, new MusicDao(host.app).getOffset(player.getCurrentPlayItemPath()));
        // The server's record for lyric 100003 is polled until it contains the held value. For
        // example, a held value of 600 looks for "lyricsync_shift_time":600.
        host.waitFor(() -> sentOffsets(100003).contains("\"lyricsync_shift_time\":" + held), 5000);
        assertTrue(sentOffsets(100003), sentOffsets(100003).contains("\"key\":\"200000\""));
    }

    @Test
    public void anOffsetSentForTheSameFileIsFetchedAndOffered() throws Exception {
        // Seeds -400 for lyric 100004 under key 200000, the same key the app sends for songs added
        // by Screens.addSong.
        send(100004, "200000", -400);
        Screens.addSong("ハルカゼ・ドライブ", "夜明けのカナリア");
        AppStart host = new AppStart().launch().agree();
        LyricsPlayerFragment player = Screens.openFromMyMusic(host, "ハルカゼ・ドライブ");
        // Either the label or the computed offset showing -400 ends the wait; the assert below
        // then requires the computed offset itself.
        host.waitFor(() -> "-400mS".equals(Screens.text(host, R.id.textView_setTime)) || offset(player) == -400, 5000);

        assertEquals(-400, offset(player));
    }

    /** What the synced lyric is drawn at, less where the player is. */
    static int offset(LyricsPlayerFragment player) {
        // Computes getRenderTime(null) minus getCurrentTime(), cast to int. For example, a render
        // time of 10200 at a player time of 10000 gives 200.
        return (int) (player.getLyricsPanel().getRenderTime(null) - player.getPlayerInterface().getCurrentTime());
    }

    /**
     * Returns the server's sync record for the lyric as raw text; the tests search it with
     * contains instead of parsing it.
     */
    static String sentOffsets(long lyricId) {
        return get("/api/lyric/get_lyric_sync?song_dv=1&slc=" + lyricId);
    }

    /** Another user's phone sends its offset for the song (the same update the app sends). */
    static void send(long lyricId, String key, int offset) {
        get("/api/lyric/update_lyric_sync?song_dv=1&slc=" + lyricId + "&key=" + key + "&lyricsync_shift_time=" + offset);
    }

    /**
     * Sends a plain GET to localhost:18089 after AppStart.server() and reads the body as UTF-8. An
     * IOException is rethrown as IllegalStateException, so callers, including waitFor lambdas,
     * need no throws clause.
     */
    static String get(String path) {
        try {
            AppStart.server();
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:18089" + path).openConnection();
            try {
                return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                c.disconnect();
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
