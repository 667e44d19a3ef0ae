/*
 * Builds lyric API responses in the form parseLyricData reads: a map whose key 1 holds JSON with a
 * list of entries, each keyed by resource strings. The test checks that an image lyric is decoded
 * from Base64 and how a later entry of the same type changes the sync flag.
 */
package jp.co.renbezo.jml.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Base64;
import java.util.HashMap;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.MessageContent;

@RunWith(RobolectricTestRunner.class)
public class LyricUtilTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private JSONObject entry(String type, String status, String lyric) throws Exception {
        // Each entry carries a service type, a status code and the lyric text, under keys read
        // from string resources.
        return new JSONObject().put(app.getString(R.string.api_response_key_lyric_service_type), type)
                .put(app.getString(R.string.api_response_key_lyric_status_code), status)
                .put(app.getString(R.string.api_response_key_lyric_lyric), lyric);
    }

    private MessageContent parse(JSONObject... entries) throws Exception {
        HashMap<Integer, String> data = new HashMap<>();
        // The whole list sits under key 1 as a JSON string.
        data.put(1, new JSONObject().put(app.getString(R.string.api_response_key_lyric_lyric_list),
                new JSONArray(java.util.Arrays.asList(entries))).toString());
        return LyricUtil.parseLyricData(data);
    }

    @Test
    public void imageLyricIsDecodedFromBase64() throws Exception {
        // Includes a zero and a 0xff byte, so a decode that dropped or changed bytes would fail
        // the array comparison.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};
        MessageContent content = parse(entry("003000904", "1", Base64.getEncoder().encodeToString(image)));
        assertArrayEquals(image, content.getImage());
        // Status 1 for this type sets the sync flag.
        assertTrue(content.getInfo().hasSync());
        // a later status 2 for the same type clears the flag and keeps the bytes
        content = parse(entry("003000904", "1", Base64.getEncoder().encodeToString(image)), entry("003000904", "2", ""));
        assertFalse(content.getInfo().hasSync());
        assertArrayEquals(image, content.getImage());
    }
}
