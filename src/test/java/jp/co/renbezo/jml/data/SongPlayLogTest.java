/*
 * Builds one play log and checks its JSON: the envelope fields at the top level, and the play
 * itself under data, with the coordinates nested under position. Values set as numbers come back
 * as strings.
 */
package jp.co.renbezo.jml.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JSON a log request builds for the log upload (the API v2 envelope around its data). */
@RunWith(RobolectricTestRunner.class)
public class SongPlayLogTest {

    @Test
    public void playLogJsonCarriesTheEnvelopeAndThePlay() throws Exception {
        // The text is parsed with no zone set, in the JVM's default zone, and the assertion below
        // expects the same wall-clock text back in date_time.
        long time = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2025-03-01 21:05:09").getTime();
        JSONObject json = new SongPlayLog.SongPlayLogBuilder("夜明けのカナリア", "夜明けのカナリア")
                .setLatitude("35.6812").setLongitude("139.7671").setLyricId(100003).setPlayType(1).setDispId(7)
                .setReferrer("5.0.0").setTimestamp(time).build().toJson();
        // api_ver and group_id are not set on the builder; they come from the log itself.
        assertEquals("2", json.getString("api_ver"));
        assertEquals("10200", json.getString("group_id"));
        // The value given as referrer is sent as apl_ver.
        assertEquals("5.0.0", json.getString("apl_ver"));
        assertEquals("2025-03-01 21:05:09", json.getString("date_time"));
        // The uuid is only checked to be present and non-empty.
        assertTrue(json.getString("uuid").length() > 0);
        JSONObject data = json.getJSONObject("data");
        // The lyric id set as an int is read back as the string 100003.
        assertEquals("100003", data.getString("lyric_id"));
        assertEquals("1", data.getString("play_type"));
        assertEquals("7", data.getString("disp_id"));
        assertEquals("35.6812", data.getJSONObject("position").getString("latitude"));
        assertEquals("139.7671", data.getJSONObject("position").getString("longitude"));
        // no lyric id known: sent empty
        assertEquals("", new SongPlayLog.SongPlayLogBuilder("t", "a").setLatitude("0").setLongitude("0").build()
                .toJson().getJSONObject("data").getString("lyric_id"));
    }
}
