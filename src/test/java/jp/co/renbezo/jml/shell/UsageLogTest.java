package jp.co.renbezo.jml.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipInputStream;

import jp.co.renbezo.jml.start.AppStart;
import jp.co.renbezo.jml.util.JmlUtil;
import jp.co.renbezo.stub.server.StubServer;

/** Usage log: leaving the app writes the playback-time log, and the log service uploads it as a zip. */
@RunWith(RobolectricTestRunner.class)
public class UsageLogTest {

    @Test
    public void leavingTheAppUploadsThePlaybackTimeLog() throws Exception {
        StubServer server = AppStart.server();
        AppStart host = new AppStart().launch().agree();
        int before = server.uploadedLogs().size();
        host.idleFor(500);
        Shell.leaveAndReturn(host);
        String uuid = JmlUtil.getOrCreateUuid(host.app);
        assertTrue(host.waitFor(() -> entry(server.uploadedLogs(), before, uuid) != null, 10000));
        String log = entry(server.uploadedLogs(), before, uuid);
        assertTrue(log.contains("\"fore_time\""));
    }

    @Test
    public void offlineTheLogWaitsForTheNextUploadOnline() throws Exception {
        StubServer server = AppStart.server();
        AppStart host = new AppStart().launch().agree();
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        int before = server.uploadedLogs().size();
        String uuid = JmlUtil.getOrCreateUuid(host.app);
        shadowOf(cm).setActiveNetworkInfo(null);
        Shell.leaveAndReturn(host);
        host.idleFor(1000);
        assertNull(entry(server.uploadedLogs(), before, uuid));

        shadowOf(cm).setActiveNetworkInfo(network);
        Shell.leaveAndReturn(host);
        assertTrue(host.waitFor(() -> entry(server.uploadedLogs(), before, uuid) != null, 10000));
        assertEquals(2, entry(server.uploadedLogs(), before, uuid).split("\"group_id\":\"11100\"").length - 1);
    }

    /** The first JSON file of the uploads after the first before whose name holds the UUID. */
    private static String entry(List<byte[]> zips, int before, String uuid) {
        try {
            for (byte[] zip : zips.subList(before, zips.size())) {
                try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                    java.util.zip.ZipEntry e = in.getNextEntry();
                    if (e != null && e.getName().startsWith(uuid)) {
                        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return null;
    }
}
