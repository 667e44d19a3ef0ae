/*
 * Opens the lyric-sync settings as function 4 of the functions panel, for a library song in sync
 * mode. It sets orientation, background, interval and effect, and checks the values kept in
 * AppPreferences. Two images added to the gallery through image are then picked from the grid, and
 * must be stored in LyricSyncBgDb in the order picked. After two backs, the synced lyric's
 * background must show the first image and then the second, with the activity held in portrait.
 */
package jp.co.renbezo.jml.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.db.LinkRecord;
import jp.co.renbezo.jml.db.LyricSyncBgDb;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.start.AppStart;

/** The lyric-sync settings are kept; picked images go into the slideshow behind the synced lyric. */
@RunWith(RobolectricTestRunner.class)
public class LyricSyncSettingsJobTest {

    @Test
    public void settingsAreKeptAndPickedImagesSlideBehindTheSyncedLyricInOrder() throws Exception {
        Screens.addSong("夜明けのカナリア", "夜明けのカナリア");
        List<String> images = new ArrayList<>();
        // The list holds the paths in the order the images are added, which is the order the
        // picked list and the slideshow are compared against.
        images.add(image("海.png", Color.BLUE));
        images.add(image("森.png", Color.GREEN));
        AppStart host = new AppStart().launch().agree();
        LyricsPlayerFragment player = Screens.openFromMyMusic(host, "夜明けのカナリア");
        // Sync mode must be on, because the final checks read the synced lyric's background views.
        Screens.tap(host, R.id.radio_sync);
        Screens.tap(host, R.id.button_other_func);
        FunctionsPanelJobTest.functionItem(host, 4).performClick();
        host.waitFor(() -> Screens.shown(host, R.id.radioGroup_backgruond) != null, 5000);

        Screens.tap(host, R.id.radio_portrait);
        Screens.tap(host, R.id.radio_userset);
        Screens.tap(host, R.id.radio_priority_picture);
        Screens.tap(host, R.id.textView_random_images);
        // Dragging to the left end gives the interval that is saved as 10000, as asserted below.
        drag(host, (android.widget.SeekBar) Screens.shown(host, R.id.seekBar_switch_interval));
        Screens.tap(host, R.id.linearLayout_switch_effect);
        AlertDialog effects = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the first effect in the list; the asserts expect it stored as -2.
        effects.getListView().performItemClick(effects.getListView().getChildAt(0), 0, 0);
        host.step();
        // The asserts expect portrait stored as 1, the user-set background as 3, the dragged
        // interval as 10000 and the first effect as -2, with random images off after its tap.
        assertEquals(1, AppPreferences.getLsOrientationAppliSetting(host.app));
        assertEquals(3, AppPreferences.getLsBackgroundSetting(host.app));
        assertEquals(10000, AppPreferences.getLsBackgroundSwitchInterval(host.app));
        assertEquals(-2, AppPreferences.getLsBackgroundSwitchEffect(host.app));
        assertFalse(AppPreferences.getLsBackgroundRandom(host.app));

        Screens.tap(host, R.id.linearLayout_select_picture);
        // The grid fills asynchronously, so the wait covers both the grid appearing and both
        // images being laid out.
        host.waitFor(() -> Screens.shown(host, R.id.gridView_images) != null
                && ((GridView) Screens.shown(host, R.id.gridView_images)).getChildCount() == 2, 5000);
        GridView grid = (GridView) Screens.shown(host, R.id.gridView_images);
        // Item 0 is clicked before item 1, so LyricSyncBgDb must list the images in that order.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        List<String> picked = new ArrayList<>();
        for (LinkRecord r : new LyricSyncBgDb(host.app).getAll()) {
            picked.add(r.getPath());
        }
        assertEquals(images, picked);

        // Two back taps return to the player, where the slideshow runs.
        Screens.tap(host, R.id.button_back);
        Screens.tap(host, R.id.button_back);
        host.waitFor(() -> images.get(0).equals(front(host)), 5000);
        assertEquals(images.get(0), front(host));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.top().getRequestedOrientation());
        // The 15 s wait is longer than the 10000 interval set above, so the second image has time
        // to come to the front.
        host.waitFor(() -> images.get(1).equals(front(host)), 15000);
        assertEquals(images.get(1), front(host));
    }

    /** The image shown in front behind the synced lyric. */
    static String front(AppStart host) {
        // The front view's tag holds the image path; it is null while the view is not shown, so
        // polling before the view appears does not throw.
        View front = Screens.shown(host, R.id.imageView_lyricsync_front);
        return front == null ? null : (String) front.getTag();
    }

    /** The user's finger on the seek bar, drawn to its left end and let go. */
    static void drag(AppStart host, android.widget.SeekBar bar) {
        long t = SystemClock.uptimeMillis();
        // Events are placed at the vertical middle. The press starts at the horizontal middle, and
        // the move and release are at x 0, the left end.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 0, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 0, y, 0));
        // step runs any work the drag posted before the test taps again.
        host.step();
    }

    /** A picture in the phone's gallery (the MediaStore stand-in). */
    static String image(String name, int color) throws Exception {
        // Writes a 64 by 48 PNG filled with one color into Pictures, so the gallery grid has a
        // file it can decode.
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures");
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The row inserted below goes into the registered MediaStore fixture; both images share
        // bucket 1, named Pictures.
        jp.co.renbezo.jml.start.MediaStoreFixture.register();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.BUCKET_ID, 1);
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Pictures");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The absolute path is what LyricSyncBgDb stores and what the front image's tag holds, so
        // the test compares paths directly.
        return file.getAbsolutePath();
    }
}
