package jp.co.renbezo.jml.lyrics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.start.AppStart;

/** Job 9: the auto-play switches decide whether a video starts by itself; the alert after an auto-play leads there. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeSettingsJobTest {

    @Test
    public void afterAnAutoPlayTheAlertLeadsToTheSwitchesAndTheRankingSwitchStopsIt() throws Exception {
        AppStart host = new AppStart().launch().agree();
        LyricsPlayerFragment player = Screens.openFromRanking(host, 100005);
        assertTrue(host.waitFor(player::isYouTubeMode, 8000));

        Screens.tap(host, R.id.button_youtube_close);
        Screens.answer(host, DialogInterface.BUTTON_POSITIVE);
        host.waitFor(() -> Screens.shown(host, R.id.switch_ranking_setting) != null, 5000);
        Screens.tap(host, R.id.linearLayout_ranking_setting);
        assertFalse(AppPreferences.getYoutubeAutoPlayRanking(host.app));
        assertTrue(AppPreferences.getYoutubeAutoPlayInfo(host.app));

        Screens.tap(host, R.id.button_back);
        Screens.tap(host, R.id.button_back);
        LyricsPlayerFragment next = Screens.openFromRanking(host, 100003);
        host.waitFor(() -> Screens.shown(host, R.id.image_youtube_logo) != null, 8000);
        assertNotNull(Screens.shown(host, R.id.image_youtube_logo));
        host.idleFor(500);
        assertFalse(next.isYouTubeMode());
    }
}
