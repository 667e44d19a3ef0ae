/*
 * Checks "link all" end to end. It opens My Data, starts linking and watches the linked-lyric
 * counter. Then it plays the linked song and looks for its lyric in the player's panel.
 */
package jp.co.renbezo.jml.mymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.renbezo.jml.R;

/** My Music: automatic lyric links. */
@RunWith(RobolectricTestRunner.class)
public class LyricLinkJobTest {

    /** "Link all" in My Data links the library's songs the backend knows; the linked song opens with its lyric. */
    @Test
    public void linkAllLinksTheKnownSongAndItPlaysWithItsLyric() throws Exception {
        // One song added beyond the start's three; per the asserts below, it is the one that gets
        // linked.
        MyMusic m = MyMusic.open(new String[] {"夜明けのカナリア", "夜明けのカナリア", "カナリア"});
        m.tab(4);
        m.tapMenuRow("マイデータ");
        // The counter starts at 0 before any linking.
        assertEquals("0", text(m, R.id.textView_linked_lyric_sync_count));
        m.tap(R.id.button_lyric_all);
        // Waits up to 10 s for the counter to reach 1.
        assertTrue(m.host.waitFor(() -> "1".equals(text(m, R.id.textView_linked_lyric_sync_count)), 10000));
        // The button is enabled again once the run ends.
        assertTrue(m.view(R.id.button_lyric_all).isEnabled());

        m.tab(3);
        m.tap(R.id.button_music);
        m.tapRow("夜明けのカナリア");
        // texts() flattens the panel's TextViews; the lyric is matched as one string with its line
        // breaks.
        assertTrue(m.host.waitFor(() -> MyMusic.texts(m.view(R.id.lyrics_panel)).contains(
                "夜明けのカナリア 歌い出す\n眠れる街に 火を灯す\n星降る夜を 越えたなら\n新しい朝が 待っている"), 5000));
    }

    private static String text(MyMusic m, int id) {
        return ((TextView) m.view(id)).getText().toString();
    }
}
