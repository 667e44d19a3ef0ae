/*
 * Tests the video auto-play switches kept in AppPreferences. Each test opens a lyric by a route
 * that auto-plays and waits for isYouTubeMode. It turns the matching switch off through the close
 * button's alert. It then opens a lyric the same way again and checks that the player stays out of
 * video mode.
 */
package jp.co.renbezo.jml.lyrics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.start.AppStart;

/**
 * The auto-play switches decide whether a video starts by itself ("ランキング" for a ranking's song,
 * "その他" for a lyric opened by a link); the alert after an auto-play leads there.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeSettingsJobTest {

    @Test
    public void afterAnAutoPlayTheAlertLeadsToTheSwitchesAndTheRankingSwitchStopsIt() throws Exception {
        AppStart host = new AppStart().launch().agree();
        LyricsPlayerFragment player = Screens.openFromRanking(host, 100005);
        // Auto-play is detected as the player entering YouTube mode within 8000 ms; the assert
        // fails if it never does.
        assertTrue(host.waitFor(player::isYouTubeMode, 8000));

        turnOffFromTheAlert(host, R.id.switch_ranking_setting, R.id.linearLayout_ranking_setting);
        assertFalse(AppPreferences.getYoutubeAutoPlayRanking(host.app));
        // Only the ranking switch changes; the info switch stays on.
        assertTrue(AppPreferences.getYoutubeAutoPlayInfo(host.app));

        Screens.tap(host, R.id.button_back);
        Screens.tap(host, R.id.button_back);
        assertNoAutoPlay(host, Screens.openFromRanking(host, 100003));
    }

    @Test
    public void theOtherSwitchDecidesForALyricOpenedByALink() throws Exception {
        AppStart host = new AppStart().launch().agree();
        Uri link = Uri.parse("xgi-js-jml://navigation?view=showLyric&slc=100001");
        LyricsPlayerFragment player = StandAlonePlayerJobTest.open(host, link);
        assertTrue(host.waitFor(player::isYouTubeMode, 8000));

        turnOffFromTheAlert(host, R.id.switch_other_setting, R.id.linearLayout_other_setting);
        assertFalse(AppPreferences.getYoutubeAutoPlayOther(host.app));

        // finish() closes the stand-alone player so the second open starts a fresh one.
        host.top().finish();
        assertNoAutoPlay(host, StandAlonePlayerJobTest.open(host, link));
    }

    /** After an auto-play: the close button's alert leads to the switches, where the switch's row is tapped. */
    private static void turnOffFromTheAlert(AppStart host, int switchId, int rowId) {
        Screens.tap(host, R.id.button_youtube_close);
        Screens.answer(host, DialogInterface.BUTTON_POSITIVE);
        host.waitFor(() -> Screens.shown(host, switchId) != null, 5000);
        Screens.tap(host, rowId);
    }

    /** The player shows the video's logo, and no video starts by itself. */
    private static void assertNoAutoPlay(AppStart host, LyricsPlayerFragment player) {
        // The logo showing means the player offers the video. Idling 500 ms more gives any
        // auto-play time to start before isYouTubeMode is checked.
        host.waitFor(() -> Screens.shown(host, R.id.image_youtube_logo) != null, 8000);
        assertNotNull(Screens.shown(host, R.id.image_youtube_logo));
        host.idleFor(500);
        assertFalse(player.isYouTubeMode());
    }
}
