/*
 * Tests LyricsPlayerActivity as opened by a VIEW intent from outside the app. open() builds that
 * intent, pins file URIs to LyricsPlayerActivity, starts it as a new task, and waits for both the
 * activity and its LyricsPlayerFragment; YoutubeSettingsJobTest reuses it. The cases cover a lyric
 * link that loads, a file that does not exist, and a lyric id whose load ends in the
 * connection-error text.
 */
package jp.co.renbezo.jml.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.LyricsPlayerActivity;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.start.AppStart;

/** The stand-alone player opened by a link shows the lyric; a missing file and a server error are told. */
@RunWith(RobolectricTestRunner.class)
public class StandAlonePlayerJobTest {

    @Test
    public void aLyricLinkOpensTheStandAlonePlayerWithTheLyric() throws Exception {
        AppStart host = new AppStart().launch().agree();
        // with the "その他" auto-play switch on, the song's video would start in place of the lyric
        AppPreferences.setYoutubeAutoPlayOther(host.app, false);
        // The link names lyric 100001 through its slc parameter.
        LyricsPlayerFragment player = open(host, Uri.parse("xgi-js-jml://navigation?view=showLyric&slc=100001"));
        host.waitFor(() -> player.getSongInfo() != null, 8000);

        assertTrue(host.top() instanceof LyricsPlayerActivity);
        assertEquals(100001, player.getSongInfo().getLyricId());
        assertTrue(Screens.text(host, R.id.text_lyric).startsWith("空色のメロディ 風にのせて"));
        // The title view is compared exactly, while the lyric body is only checked by how it
        // starts.
        assertEquals("空色メロディ", Screens.text(host, R.id.textView_title));
    }

    @Test
    public void aMissingFileIsReported() throws Exception {
        AppStart host = new AppStart().launch().agree();
        // The file is never created, so the player finds nothing at this path.
        String path = new File(host.app.getExternalCacheDir(), "Music/消えた曲.wav").getAbsolutePath();
        open(host, Uri.fromFile(new File(path)));

        // The expected toast is the file-error string with the path formatted into it.
        assertEquals(host.app.getString(R.string.lyrics_player_file_error, path), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLyricTheServerDoesNotHaveShowsTheServerError() throws Exception {
        AppStart host = new AppStart().launch().agree();
        // For lyric 999999, the expected result is the same connection-error text that appears
        // when offline.
        open(host, Uri.parse("xgi-js-jml://navigation?view=showLyric&slc=999999"));
        host.waitFor(() -> host.app.getString(R.string.msg_http_server_connection_error)
                .equals(Screens.text(host, R.id.text_no_lyric)), 8000);

        assertEquals(host.app.getString(R.string.msg_http_server_connection_error), Screens.text(host, R.id.text_no_lyric));
    }

    /** The link (or file) handed to the stand-alone player, as another app or a push does; its player. */
    static LyricsPlayerFragment open(AppStart host, Uri data) {
        Intent intent = new Intent(Intent.ACTION_VIEW, data).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only file URIs get an explicit class; custom-scheme links are left to intent resolution
        // to reach LyricsPlayerActivity.
        if ("file".equals(data.getScheme())) {
            intent.setClass(host.app, LyricsPlayerActivity.class);
        }
        host.app.startActivity(intent);
        // Both conditions are needed, because the activity can be on top before its player
        // fragment is added.
        host.waitFor(() -> host.top() instanceof LyricsPlayerActivity
                && Screens.find(host, LyricsPlayerFragment.class) != null, 5000);
        return Screens.find(host, LyricsPlayerFragment.class);
    }
}
