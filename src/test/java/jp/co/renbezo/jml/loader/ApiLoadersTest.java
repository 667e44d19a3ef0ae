/*
 * Exercises the app's API loaders against the local server started by AppStart.server. The loaders
 * are hosted in an anonymous BaseScreenFragment that borrows a plain FragmentActivity's
 * LoaderManager. Each loader reports its end through onVisibilityEvent with its loader id, which
 * lands in done. The tests poll that list with MainLooper.waitFor and then read the loader's
 * ApiResult under the same id. The parser test calls parse methods directly with hand-made bodies
 * and runs no loader.
 */
package jp.co.renbezo.jml.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.fragment.BaseScreenFragment;
import jp.co.renbezo.jml.start.AppStart;
import jp.co.renbezo.jml.testing.MainLooper;
import jp.co.renbezo.jml.util.ApiResult;
import jp.co.renbezo.jml.util.LyricUtil;

/**
 * The rules the loaders rest on: an HTTP error status, no network, and empty or malformed bodies;
 * each loader driven by the LoaderManager of a plain FragmentActivity, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiLoadersTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private FragmentActivity activity;
    /** loader ids whose load finished (or was reset), as the screen hears of them */
    private final List<Integer> done = new ArrayList<>();
    /** a screen that hosts loaders without a UI: the activity's LoaderManager, and the events it hears */
    private BaseScreenFragment screen;

    @Before
    public void setUp() throws Exception {
        // The server must be running before any loader in this class starts a request.
        AppStart.server();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The fragment is not added to the activity here; overriding getLoaderManager is what lets
        // the loaders run without a fragment transaction.
        screen = new BaseScreenFragment() {
            @Override
            public LoaderManager getLoaderManager() {
                return activity.getSupportLoaderManager();
            }

            @Override
            public void onVisibilityEvent(int event, boolean visible) {
                // The event value is the loader id, so done.contains(id) tells each test that its
                // own load has ended.
                done.add(event);
            }
        };
    }

    /**
     * Packs kind, word and match into a Bundle under the KEY_SEARCH_* names; the parser test hands
     * this Bundle to the contents parser as its arguments.
     */
    private static Bundle search(int kind, String word, int match) {
        Bundle b = new Bundle();
        b.putInt("KEY_SEARCH_KIND", kind);
        b.putString("KEY_SEARCH_WORD", word);
        b.putInt("KEY_SEARCH_MATCH", match);
        return b;
    }

    // ---- the rules the loaders rest on (util.ApiLoader, the parsers) ----

    @Test
    public void httpErrorStatusBecomesTheResultStatusWithItsMessage() {
        RankingRequest loader = new RankingRequest(screen);
        // a period the server does not know: 400
        loader.request(13, 0, "yearly", 10, 10);
        // The load ends asynchronously, so the test waits up to 10 s for id 13 before reading the
        // result.
        assertTrue(MainLooper.waitFor(() -> done.contains(13), 10000));
        ApiResult<?> result = loader.getResult(13);
        // The 400 status is kept as the result's status code, and the message is the app's own
        // string for 400.
        assertEquals(400, result.getStatusCode());
        assertEquals(app.getString(R.string.msg_http_status_code_400), result.getMessage());
    }

    @Test
    public void offlineLoadEndsWithMinusTwo() {
        // With no active network the genre loader must end with status -2 and a null body.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        GenreLoader loader = new GenreLoader(screen);
        loader.startLoader(14, null);
        assertTrue(MainLooper.waitFor(() -> done.contains(14), 10000));
        assertEquals(-2, loader.getResult(14).getStatusCode());
        assertNull(loader.getResult(14).getBody());
    }

    @Test
    public void parsersAnswerNullForEmptyOrMalformedBodies() {
        // Each parser takes an id, an arguments Bundle and the body text. A body without the
        // expected keys, or one that is not JSON, gives null.
        assertNull(new SuggestRequest(screen).parseSuggestions(0, null, "{}"));
        assertNull(new HotTrendsLoader(screen).parseHotTrends(0, null, "not json"));
        assertNull(new MapMarkerLoader(screen).decodeResult(0, null, null));
        // An empty list under the lyric-link key also counts as nothing and gives null.
        assertNull(LyricUtil.parseTieupResponse(app, "{\"" + app.getString(R.string.api_response_key_lyric_link_res_list) + "\":[]}"));
        // A hit count of 0 is still a valid answer, so contents parsing returns a result, unlike
        // the empty cases above.
        assertNotNull(new ContentsSearchLoader(screen, false).parseContents(0, search(1, "x", 0), "{\"" + app.getString(R.string.api_response_key_contents_hit_count) + "\":0}"));
    }
}
