/*
 * Builds a three-song playlist with the media store fixture and shows it in a DragListView through
 * a PlayListEditAdapter. The test then plays a long-press drag from the first row onto the last
 * row that ends in ACTION_CANCEL. It checks that the listener saw start then stop, and that
 * neither the stored playlist order nor the adapter's first row changed. setUp fills paths, the
 * playlist and the rows in the same order, and the assertions compare against paths index by
 * index.
 */
package jp.co.renbezo.jml.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.NamedRef;
import jp.co.renbezo.jml.data.PlaylistProvider;
import jp.co.renbezo.jml.start.MediaStoreFixture;

/** A drag of a playlist editor row that the system cancels moves nothing. */
@RunWith(RobolectricTestRunner.class)
public class DragListViewTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Song paths in the order they were added, which is the expected playlist order.
     */
    private final List<String> paths = new ArrayList<>();
    /**
     * Media store id of the playlist made in setUp.
     */
    private long playlist;
    private DragListView list;
    private PlayListEditAdapter adapter;
    /**
     * Listener calls in the order they arrive.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        MediaStoreFixture.register();
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        playlist = PlaylistProvider.createPlaylist(app, "ドライブ");
        List<NamedRef> rows = new ArrayList<>();
        for (String title : new String[] {"A", "B", "C"}) {
            // Every song has the same artist, album and 1000 length; only the title differs.
            String path = MediaStoreFixture.addSong(app, music, title, "ミナト", "はじまり", 1000).getAbsolutePath();
            PlaylistProvider.addTrackToPlaylist(app, playlist, path);
            paths.add(path);
            // rows.size() + 1 gives ids and orders 1, 2 and 3 for A, B and C.
            rows.add(new NamedRef(rows.size() + 1, path, rows.size() + 1));
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new DragListView(activity);
        // The adapter takes the playlist id as an int.
        adapter = new PlayListEditAdapter(app, R.layout.playlist_edit_item, rows, (int) playlist);
        list.setAdapter(adapter);
        list.setOnDragListListener(new DragListView.OnDragListener() {
            @Override
            public void onStartDrag() {
                events.add("start");
            }

            @Override
            public void onStopDrag() {
                events.add("stop");
            }
        });
        activity.setContentView(list);
        // Idling after setContentView lets the list lay out its rows, which drag reads with
        // getChildAt.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, View row) {
        long now = SystemClock.uptimeMillis();
        // Touches the row's horizontal middle and vertical centre in list coordinates; e.g. a row
        // at top 100 with height 50 is touched at y 125.
        MotionEvent ev = MotionEvent.obtain(now, now, action, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0);
        list.dispatchTouchEvent(ev);
        // Each event from obtain goes back to the pool after dispatch.
        ev.recycle();
    }

    /** The user's finger: holds the first row until the long press, moves onto the last row, and lifts (or is cancelled). */
    private void drag(int lastAction) {
        View first = list.getChildAt(0);
        // Child 2 is the third row; all three rows must be on screen, or getChildAt returns null.
        View last = list.getChildAt(2);
        touch(MotionEvent.ACTION_DOWN, first);
        // Looper time past the long-press timeout, with 200 ms to spare, so the long press that
        // starts the drag fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        touch(MotionEvent.ACTION_MOVE, last);
        // Ends at the same point as the move, over the last row.
        touch(lastAction, last);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> members() {
        List<String> order = new ArrayList<>();
        // Reads the members straight from the provider in play order, so the check sees what was
        // stored, not what the adapter holds.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist),
                new String[] {MediaStore.Audio.Playlists.Members.DATA}, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER + " asc")) {
            while (c.moveToNext()) {
                order.add(c.getString(0));
            }
        }
        return order;
    }

    @Test
    public void cancelledDragMovesNothing() {
        drag(MotionEvent.ACTION_CANCEL);
        // A cancel still ends the drag, so stop follows start.
        assertEquals(List.of("start", "stop"), events);
        assertEquals(paths, members());
        // The adapter's first row still holds the first song.
        assertEquals(paths.get(0), adapter.getItem(0).getName());
    }
}
