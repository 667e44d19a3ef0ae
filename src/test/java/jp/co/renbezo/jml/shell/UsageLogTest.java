/*
 * Drives the app through AppStart and Shell.leaveAndReturn, then reads back what the StubServer
 * received. Each upload is a zip whose first entry is named after the device UUID and holds the
 * JSON log. The entry helper looks only at uploads made after a count taken beforehand, so uploads
 * from earlier steps or tests never match. playedLogPosition plays a song to its end, opens the
 * send interval and returns the position object of the first group 10200 entry. Every check polls
 * with host.waitFor up to a timeout instead of asserting at once.
 */
package jp.co.renbezo.jml.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipInputStream;

import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.db.MusicDao;
import jp.co.renbezo.jml.service.MusicPlayerService;
import jp.co.renbezo.jml.service.MusicPlayerServiceV18;
import jp.co.renbezo.jml.start.AppStart;
import jp.co.renbezo.jml.util.JmlUtil;
import jp.co.renbezo.stub.server.StubServer;

/**
 * Usage log: leaving the app writes the playback-time log, and the log service uploads it as a zip;
 * a played song's log carries the phone's location when location access is allowed.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageLogTest {

    @Test
    public void leavingTheAppUploadsThePlaybackTimeLog() throws Exception {
        StubServer server = AppStart.server();
        AppStart host = new AppStart().launch().agree();
        // Count taken before anything is left, so entry reads only uploads at index before and
        // later; e.g. with before 3 and five uploads, only indexes 3 and 4 are read.
        int before = server.uploadedLogs().size();
        host.idleFor(500);
        Shell.leaveAndReturn(host);
        String uuid = JmlUtil.getOrCreateUuid(host.app);
        // Passes on any later upload whose first entry starts with the UUID; the 10 s bound turns
        // a missing upload into a failed assertion instead of a hang.
        assertTrue(host.waitFor(() -> entry(server.uploadedLogs(), before, uuid) != null, 10000));
        String log = entry(server.uploadedLogs(), before, uuid);
        // Looks for the quoted key in the raw JSON text, so the value itself is not checked.
        assertTrue(log.contains("\"fore_time\""));
    }

    @Test
    public void offlineTheLogWaitsForTheNextUploadOnline() throws Exception {
        StubServer server = AppStart.server();
        AppStart host = new AppStart().launch().agree();
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored after the offline phase.
        NetworkInfo network = cm.getActiveNetworkInfo();
        int before = server.uploadedLogs().size();
        String uuid = JmlUtil.getOrCreateUuid(host.app);
        // With no active network, the log must stay on the device and not reach the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        Shell.leaveAndReturn(host);
        host.idleFor(1000);
        // A second of looper time with nothing uploaded under the UUID.
        assertNull(entry(server.uploadedLogs(), before, uuid));

        shadowOf(cm).setActiveNetworkInfo(network);
        Shell.leaveAndReturn(host);
        assertTrue(host.waitFor(() -> entry(server.uploadedLogs(), before, uuid) != null, 10000));
        // Two group 11100 entries in one upload, one from each leave, show the offline log was
        // kept and sent with the new one; splitting on the quoted pair gives one piece more than
        // the matches, e.g. two matches give three pieces.
        assertEquals(2, entry(server.uploadedLogs(), before, uuid).split("\"group_id\":\"11100\"").length - 1);
    }

    @Test
    public void aPlayLogCarriesThePhonesLocationOnlyWithLocationAccessAllowed() throws Exception {
        StubServer server = AppStart.server();
        AppStart host = new AppStart().launch().agree();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(35.6812);
        here.setLongitude(139.7671);
        // Robolectric's LocationManager hands this back as the last known network location.
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        String uuid = JmlUtil.getOrCreateUuid(host.app);

        // 0 is the allowed setting and 1 the refused one, as the assertions below show.
        AppPreferences.setLocationAccess(host.app, 0);
        // within the app's random offset of at most 0.05 degrees
        JSONObject allowed = playedLogPosition(host, server, uuid);
        assertEquals(35.6812, Double.parseDouble(allowed.getString("latitude")), 0.05);
        assertEquals(139.7671, Double.parseDouble(allowed.getString("longitude")), 0.05);

        AppPreferences.setLocationAccess(host.app, 1);
        JSONObject refused = playedLogPosition(host, server, uuid);
        // Refused access leaves both fields as empty strings, not missing keys; getString throws
        // JSONException on a missing key.
        assertEquals("", refused.getString("latitude"));
        assertEquals("", refused.getString("longitude"));
    }

    /**
     * The app comes back with the location setting; a song plays to its end; the app is left and
     * its uploaded play log's position.
     */
    private static JSONObject playedLogPosition(AppStart host, StubServer server, String uuid) throws JSONException {
        Shell.leaveAndReturn(host);
        // The player service instance held by the host; the cast needs the V18 service to be a
        // MusicPlayerService.
        MusicPlayerService service = (MusicPlayerService) host.services.get(MusicPlayerServiceV18.class).get();
        // One-slot array so the lambda below can hand out the cursor it made.
        Cursor[] songs = new Cursor[1];
        // the library as the app scanned it, as the song list hands it to the player
        assertTrue(host.waitFor(() -> (songs[0] = new MusicDao(host.app).queryMusicContent(new String[] {"_id",
                "musicfile_path as path"}, "musicfile_exist = 1", null, null, null, "title_org_sort", null)).getCount() == 3, 20000));
        service.setPlaylist(songs[0], "UsageLogTest");
        // The song is chosen by its absolute path under external storage and must be among the
        // cursor's rows set just above.
        service.changePlayItem(new File(Environment.getExternalStorageDirectory(), "Music/Blue Harbor.wav").getAbsolutePath());
        service.play();
        // Advances looper time by the song's length plus one second, so playback can reach its
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getDuration() + 1000));
        service.pause();
        // the log service sends at most every 10 s: as if those had passed since the return
        AppPreferences.setBackgroundLogSendTime(host.app, 0);
        // Counted after the play, so only the upload from the next leave can match.
        int before = server.uploadedLogs().size();
        Shell.leaveAndReturn(host);
        assertTrue(host.waitFor(() -> entry(server.uploadedLogs(), before, uuid) != null, 10000));
        JSONArray logs = new JSONObject(entry(server.uploadedLogs(), before, uuid)).getJSONArray("log");
        for (int i = 0; i < logs.length(); i++) {
            // Returns the position of the first group 10200 entry; later ones are ignored.
            if ("10200".equals(logs.getJSONObject(i).getString("group_id"))) {
                return logs.getJSONObject(i).getJSONObject("data").getJSONObject("position");
            }
        }
        throw new AssertionError("no play log");
    }

    /** The first JSON file of the uploads after the first before whose name holds the UUID. */
    private static String entry(List<byte[]> zips, int before, String uuid) {
        try {
            // Reads only from index before onward; before must not exceed the list size, or
            // subList throws.
            for (byte[] zip : zips.subList(before, zips.size())) {
                try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                    // Only the first zip entry is examined, so a zip whose UUID entry comes later
                    // is skipped.
                    java.util.zip.ZipEntry e = in.getNextEntry();
                    if (e != null && e.getName().startsWith(uuid)) {
                        // The rest of that entry, decoded as UTF-8, is the JSON log text.
                        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            }
        } catch (java.io.IOException e) {
            // An unreadable zip fails the test instead of counting as no match.
            throw new AssertionError(e);
        }
        // null means no matching upload yet; the waits poll on that.
        return null;
    }
}
