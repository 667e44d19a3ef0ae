/*
 * Tests favorites under My Music through the MyMusic helper. It opens lyric 100002 from the
 * ranking and marks it favorite. It then finds it as the only row in the Favorites list and
 * deletes it in edit mode. Finally it checks that the list is empty, both in edit mode and after
 * going back.
 */
package jp.co.renbezo.jml.mymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.RankedSong;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.start.AppStart;

/** My Music: favorites. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteJobTest {

    /** A lyric marked favorite in the lyrics player shows in Favorites; editing removes it. */
    @Test
    public void favoriteLyricShowsInFavoritesAndEditingRemovesIt() throws Exception {
        MyMusic m = MyMusic.start();
        m.tap(R.id.button_more);
        ListView ranking = (ListView) m.view(R.id.listView_main);
        // Rows beyond the footers mean the ranking has loaded.
        assertTrue(m.host.waitFor(() -> ranking.getCount() > ranking.getFooterViewsCount(), 10000));
        // Unlike Screens.openFromRanking, this loop also scans footers and clicks every row that
        // matches.
        for (int i = 0; i < ranking.getCount(); i++) {
            Object song = ranking.getItemAtPosition(i);
            if (song instanceof RankedSong && ((RankedSong) song).getSongId() == 100002) {
                ranking.performItemClick(ranking, i, i);
            }
        }
        // The favorite toggle is tapped only once song info shows that the lyric has loaded.
        assertTrue(m.host.waitFor(() -> {
            LyricsPlayerFragment p = m.fragment(LyricsPlayerFragment.class);
            return p != null && p.getSongInfo() != null;
        }, 10000));
        m.tap(R.id.toggleButton_favorite);

        // The tab is chosen by position.
        m.tab(1);
        m.tap(R.id.layout_favorite);
        assertEquals(Collections.singletonList("ひかりの轍"), m.rows(R.id.text_main_info));
        m.tap(R.id.btn_edit_favorite);
        m.tapRow("ひかりの轍");
        m.tap(R.id.button_del);
        assertEquals(Collections.emptyList(), m.rows(R.id.text_main_info));
        // After back() the list must still be empty, so the deletion lasts beyond edit mode.
        m.back();
        assertEquals(Collections.emptyList(), m.rows(R.id.text_main_info));
    }
}
