/*
 * Drives the whole app through AppStart. It adds a library song, opens it in the lyrics player
 * from My Music, and opens function 7 of the functions panel to reach the file info screen. The
 * music and lyric tabs are read as label-to-value maps built by rows. The edit tab changes the
 * title, and titleOf confirms the new title in the music table. Finally, help must load the My
 * Music help page.
 */
package jp.co.renbezo.jml.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.db.MusicDao;
import jp.co.renbezo.jml.fragment.FileInfoFragment;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.start.AppStart;

/** The file info of the playing song: its tags, its lyric's data, and the edit tab. */
@RunWith(RobolectricTestRunner.class)
public class FileInfoJobTest {

    @Test
    public void fileInfoShowsTagsAndLyricDataAndTheEditTabSavesTheTitle() throws Exception {
        Screens.addSong("夜明けのカナリア", "夜明けのカナリア");
        AppStart host = new AppStart().launch().agree();
        LyricsPlayerFragment player = Screens.openFromMyMusic(host, "夜明けのカナリア");
        // The path is taken before the title is edited, because titleOf finds the row by file
        // path.
        String path = player.getCurrentPlayItemPath();
        Screens.tap(host, R.id.button_other_func);
        FunctionsPanelJobTest.functionItem(host, 7).performClick();
        // The info-kind radio group appears once the file info screen is shown, so the test waits
        // for it.
        host.waitFor(() -> Screens.shown(host, R.id.radioGroup_infokind) != null, 5000);

        Map<String, String> music = rows(host);
        assertEquals("夜明けのカナリア", music.get(host.app.getString(R.string.list_info_title)));
        assertEquals("03:20", music.get(host.app.getString(R.string.list_info_duration)));
        assertEquals("夜明けのカナリア.wav", music.get(host.app.getString(R.string.list_info_filename)));

        // Switching tabs replaces the list's contents, so rows is read again for the lyric data.
        Screens.tap(host, R.id.radio_lyric);
        Map<String, String> lyric = rows(host);
        assertEquals("高瀬リク", lyric.get(host.app.getString(R.string.list_info_lyric_writer)));
        assertEquals("アニメ「星降る街のアトリエ」", lyric.get(host.app.getString(R.string.list_info_tieup)));

        Screens.tap(host, R.id.radio_showinfo);
        EditText title = (EditText) Screens.shown(host, R.id.list_title).findViewById(R.id.edit_item);
        assertEquals("夜明けのカナリア", title.getText().toString());
        // The title field starts read-only. The first tap on edit enables it and the second saves
        // it; titleOf then reads the saved title back from the database.
        assertFalse(title.isEnabled());
        Screens.tap(host, R.id.button_edit);
        assertTrue(title.isEnabled());
        title.setText("夜明けのカナリア(Live)");
        Screens.tap(host, R.id.button_edit);
        assertEquals("夜明けのカナリア(Live)", titleOf(host, path));

        Screens.tap(host, R.id.button_help);
        assertTrue(shadowOf((WebView) Screens.shown(host, R.id.mainView)).getLastLoadedUrl()
                .equals(host.app.getString(R.string.url_help_mymusic)));
    }

    /** The shown list's rows, label to value. */
    static Map<String, String> rows(AppStart host) {
        // Builds every row through the adapter, with no convertView, instead of reading the
        // ListView's children, so rows off screen are read too; a repeated label keeps the last
        // value.
        ListView list = (ListView) Screens.shown(host, R.id.listView_main);
        ListAdapter adapter = list.getAdapter();
        Map<String, String> rows = new HashMap<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            android.view.View row = adapter.getView(i, null, list);
            rows.put(((TextView) row.findViewById(R.id.text_itemname)).getText().toString(),
                    ((TextView) row.findViewById(R.id.text_item)).getText().toString());
        }
        return rows;
    }

    /**
     * Returns the title stored for the file path, or null when no row matches; the query is
     * limited to one row.
     */
    static String titleOf(AppStart host, String path) {
        Cursor c = new MusicDao(host.app).queryMusicContent(new String[] {"title"}, "musicfile_path = ?",
                new String[] {path}, null, null, null, "1");
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
