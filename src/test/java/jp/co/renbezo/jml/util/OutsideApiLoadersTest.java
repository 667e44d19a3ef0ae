/*
 * Calls each loader's loadInBackground directly on the test thread, with no LoaderManager, after
 * AppStart.server() in setUp. Results are checked against fixed catalogue values: video search and
 * details by id, then a CD image found by JAN or by artist and track.
 */
package jp.co.renbezo.jml.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import jp.co.renbezo.jml.data.DrawableEntry;
import jp.co.renbezo.jml.data.YouTubeItem;
import jp.co.renbezo.jml.data.YouTubeVideosItem;
import jp.co.renbezo.jml.start.AppStart;

/** The outside APIs the app calls by their own host (video search and details, CD search), answered by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OutsideApiLoadersTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before every test; its return value is not needed here.
        AppStart.server();
    }

    @Test
    public void videoSearchFindsTheVideosOfTitleAndArtist() {
        List<YouTubeItem> items = new YouTubeSearchLoader(app, "君と見た花火", "青井ハルト").loadInBackground();
        // Only the first result's video id is checked.
        assertEquals("mv100005Ofc", items.get(0).getVideoId());
    }

    @Test
    public void videoDetailsOfTheIdsAsked() {
        // An unknown id among those asked is left out instead of failing the call: two ids go in,
        // one video comes out.
        List<YouTubeVideosItem> videos = new YouTubeVideoLoader(app, Arrays.asList("mv100003Ofc", "nosuchvideo"))
                .loadInBackground();
        assertEquals(1, videos.size());
        assertEquals("夜明けのカナリア「夜明けのカナリア」Music Video", videos.get(0).getTitle());
        // The duration comes back as minutes:seconds text.
        assertEquals("4:13", videos.get(0).getDurationText());
    }

    @Test
    public void cdImageByJanThenByTrackOfTheArtist() {
        // JAN given and the other arguments null, so only the JAN can select the image.
        DrawableEntry byJan = new CdImageLoader(app, 4900000000028L, null, null, null).loadInBackground();
        assertNotNull(byJan.getDrawable());
        // The title is also the assertion message, so a failure shows it.
        assertTrue(byJan.getTitle(), byJan.getTitle().contains("4900000000028"));
        // no JAN and no album: the track is looked up in the artist's albums' track lists
        DrawableEntry byTrack = new CdImageLoader(app, 0, "夜明けのカナリア", null, "ハルカゼ・ドライブ").loadInBackground();
        assertTrue(byTrack.getTitle(), byTrack.getTitle().contains("4900000000028"));
        // An unknown artist and track give null, not an empty entry.
        assertNull(new CdImageLoader(app, 0, "誰でもない歌手", null, "存在しない曲").loadInBackground());
    }
}
