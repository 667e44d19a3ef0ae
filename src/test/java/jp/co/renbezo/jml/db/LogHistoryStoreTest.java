/*
 * Checks the store that keeps request logs until upload: a play log inserted is loaded back with
 * its fields intact, and after one insert past the cap the table holds 1000 rows with the oldest
 * gone. Both tests rely on clear() emptying the history before and after each test.
 */
package jp.co.renbezo.jml.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import jp.co.renbezo.jml.data.ApiRequest;
import jp.co.renbezo.jml.data.SongPlayLog;

/** Logs kept until upload: a play log is stored and read back, and the table keeps its newest 1000. */
@RunWith(RobolectricTestRunner.class)
public class LogHistoryStoreTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Lyric id 100000 + n and timestamp 1000 + n tell the rows apart: play(1) has lyric id 100001
     * and timestamp 1001.
     */
    private static SongPlayLog play(int n) {
        return new SongPlayLog.SongPlayLogBuilder("曲" + n, "歌手").setLatitude("35.0").setLongitude("139.5")
                .setLyricId(100000 + n).setPlayType(1).setDispId(3).setReferrer("5.0.0").setTimestamp(1000L + n).build();
    }

    /** The tables outlive a test (one database per JVM): each test starts and ends with an empty history. */
    @Before
    @After
    public void clear() {
        // Runs before and after each test, so rows from another test or run never count here.
        new LogHistoryStore(app).clearHistory();
    }

    @Test
    public void playLogIsReadBackAsItWasStored() {
        LogHistoryStore store = new LogHistoryStore(app);
        // insert reports success as true.
        assertTrue(store.insert(play(1)));
        List<ApiRequest> history = store.loadHistory();
        assertEquals(1, history.size());
        // Stored requests are loaded back as their own type, so the cast to SongPlayLog holds.
        SongPlayLog log = (SongPlayLog) history.get(0);
        assertEquals("曲1", log.getTitle());
        assertEquals(100001, log.getLyricId());
        assertEquals("35.0", log.getLatitude());
        assertEquals(1001L, log.getTimestamp());
        assertEquals("5.0.0", log.getAppVersion());
    }

    @Test
    public void playLogTableKeepsTheNewest1000Rows() {
        LogHistoryStore store = new LogHistoryStore(app);
        // 1001 inserts, one over the cap of 1000.
        for (int n = 1; n <= 1001; n++) {
            store.insert(play(n));
        }
        List<ApiRequest> history = store.loadHistory();
        assertEquals(1000, history.size());
        for (ApiRequest r : history) {
            // The first insert, lyric id 100001, is the one dropped.
            assertTrue(((SongPlayLog) r).getLyricId() != 100001);
        }
    }
}
