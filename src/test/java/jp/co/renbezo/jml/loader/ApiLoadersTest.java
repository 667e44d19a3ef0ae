package jp.co.renbezo.jml.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.util.Pair;

import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.LoadStatus;
import jp.co.renbezo.jml.data.MessageContent;
import jp.co.renbezo.jml.data.RankedSong;
import jp.co.renbezo.jml.data.SearchEntry;
import jp.co.renbezo.jml.db.LyricSegment;
import jp.co.renbezo.jml.fragment.BaseScreenFragment;
import jp.co.renbezo.jml.fragment.ListFragmentFactory;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.media.JmlPlayerInterface;
import jp.co.renbezo.jml.start.AppStart;
import jp.co.renbezo.jml.testing.MainLooper;
import jp.co.renbezo.jml.util.ApiResult;
import jp.co.renbezo.jml.util.LyricUtil;

/**
 * The backend's endpoint families through the app's own senders and parsers, against the stand-in
 * server, each loader driven by the LoaderManager of a plain FragmentActivity.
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
        AppStart.server();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        screen = new BaseScreenFragment() {
            @Override
            public LoaderManager getLoaderManager() {
                return activity.getSupportLoaderManager();
            }

            @Override
            public void onVisibilityEvent(int event, boolean visible) {
                done.add(event);
            }
        };
    }

    private <T> T await(AbstractApiLoader<?> loader, int id) {
        assertTrue("loader " + id + " finished", MainLooper.waitFor(() -> done.contains(id), 10000));
        @SuppressWarnings("unchecked")
        T body = (T) loader.getResult(id).getBody();
        assertEquals(200, loader.getResult(id).getStatusCode());
        return body;
    }

    private static Bundle search(int kind, String word, int match) {
        Bundle b = new Bundle();
        b.putInt("KEY_SEARCH_KIND", kind);
        b.putString("KEY_SEARCH_WORD", word);
        b.putInt("KEY_SEARCH_MATCH", match);
        return b;
    }

    @Test
    public void contentsSearchHitsTheWordByMatchMode() {
        ContentsSearchLoader loader = new ContentsSearchLoader(screen, false);
        // song kind (1), front match (0): only titles that start with the word
        assertTrue(loader.startLoader(1, search(1, "ハルカゼ", 0)));
        List<SearchEntry> front = await(loader, 1);
        assertEquals(1, front.size());
        assertEquals("ハルカゼ・ドライブ", front.get(0).getTitle());
        assertEquals("夜明けのカナリア", front.get(0).getDescription());

        // partial match (1) also finds the word inside a title
        loader.startLoader(2, search(1, "花火", 1));
        List<SearchEntry> partial = await(loader, 2);
        assertEquals("君と見た花火", partial.get(0).getTitle());
        loader.startLoader(3, search(1, "花火", 0));
        assertTrue(((List<?>) await(loader, 3)).isEmpty());
    }

    @Test
    public void rankingListComesInRankOrder() {
        RankingRequest loader = new RankingRequest(screen);
        assertTrue(loader.request(4, 0, "weekly", 10, 10));
        List<RankedSong> ranking = await(loader, 4);
        assertFalse(ranking.isEmpty());
        for (int i = 1; i < ranking.size(); i++) {
            assertTrue(ranking.get(i - 1).getRank() <= ranking.get(i).getRank());
        }
        assertEquals(1, ranking.get(0).getRank());
        assertEquals("weekly", loader.getSearchPeriod());
        // invalid input starts nothing
        assertFalse(loader.request(5, 0, "", 10, 10));
    }

    @Test
    public void lyricsDetailBodiesParseIntoOneSong() {
        final LoadStatus[] result = new LoadStatus[1];
        LyricsDetailLoader loader = new LyricsDetailLoader(activity.getSupportLoaderManager(),
                new LyricsDetailLoader.LyricsDetailCallback() {
                    @Override
                    public void onResult(LoadStatus r) {
                        result[0] = r;
                    }

                    @Override
                    public void onError(int errCode) {
                        throw new AssertionError("error " + errCode);
                    }
                });
        Bundle args = new Bundle();
        args.putLong("KEY_ARGUMENT_LYRICS_ID", 100003);
        loader.createResult();
        assertTrue(loader.loadData(0, args));
        assertTrue(loader.loadData(1, args));
        assertTrue(MainLooper.waitFor(() -> result[0] != null, 10000));

        MessageContent content = LyricUtil.parseLyricData(result[0].getEntries());
        assertEquals(100003, content.getInfo().getLyricId());
        assertEquals("夜明けのカナリア", content.getInfo().getTitle());
        assertEquals("mv100003Ofc", content.getInfo().getYouTubeVideoId());
        assertTrue(content.getBody().toString().startsWith("よあけのかなりあ うたいだす"));
        // the synced lyrics (003000904) arrive Base64-encoded and are decoded to their bytes
        assertTrue(new String(content.getImage(), java.nio.charset.StandardCharsets.UTF_8)
                .startsWith("[00:15.00]夜明けのカナリア 歌い出す"));
    }

    @Test
    public void lyricsDetailOfAnUnknownSongReportsAnError() {
        final int[] error = {0};
        LyricsDetailLoader loader = new LyricsDetailLoader(activity.getSupportLoaderManager(),
                new LyricsDetailLoader.LyricsDetailCallback() {
                    @Override
                    public void onResult(LoadStatus r) {
                        throw new AssertionError("no result expected");
                    }

                    @Override
                    public void onError(int errCode) {
                        error[0] = errCode;
                    }
                });
        Bundle args = new Bundle();
        args.putLong("KEY_ARGUMENT_LYRICS_ID", 999999);
        loader.createResult();
        loader.loadData(0, args);
        assertTrue(MainLooper.waitFor(() -> error[0] != 0, 10000));
        assertEquals(-3, error[0]);
    }

    @Test
    public void upListGivesTheNewSongsNewestFirst() {
        UpListRequest loader = new UpListRequest(screen, ListFragmentFactory.ListType.MUSIC_NEW);
        Bundle args = new Bundle();
        args.putString("KEY_ARGUMENT_KIND", "new");
        loader.startLoader(6, args);
        List<RankedSong> songs = await(loader, 6);
        assertFalse(songs.isEmpty());
        assertEquals("さよならの代わりに", songs.get(0).getTitle());
    }

    @Test
    public void genreListIsHandedOnAsTheServerSentIt() throws Exception {
        GenreLoader loader = new GenreLoader(screen);
        loader.startLoader(7, null);
        String body = await(loader, 7);
        JSONArray top = new JSONObject(body).getJSONArray(app.getString(R.string.api_response_key_genre_genre_list));
        assertEquals("J-POP", top.getJSONObject(0).getString(app.getString(R.string.api_response_key_genre_genre_name)));
    }

    @Test
    public void hotTrendsCarryASearchedWordAndSuggestCompletesAReading() {
        ContentsSearchLoader search = new ContentsSearchLoader(screen, false);
        search.startLoader(8, search(0, "ネオン", 1));
        await(search, 8);
        HotTrendsLoader trends = new HotTrendsLoader(screen);
        trends.startLoader(9, null);
        List<String> words = await(trends, 9);
        assertTrue(words.toString(), words.contains("ネオン"));

        SuggestRequest suggest = new SuggestRequest(screen);
        Bundle args = new Bundle();
        args.putString("KEY_ARGUMENT_SUGGEST_SEARCH_WORD", "ほしの");
        suggest.startLoader(10, args);
        List<String> suggestions = await(suggest, 10);
        assertTrue(suggestions.toString(), suggestions.contains("星野ソラ"));
        assertEquals("ほしの", suggest.getSearchWord());
    }

    @Test
    public void lyricLinkFindsTheSongOfTitleAndArtist() {
        LyricLinkLoader loader = new LyricLinkLoader(screen, null);
        Bundle args = new Bundle();
        args.putString("FILE_PATH", "/sdcard/Music/hanabi.mp3");
        args.putString("TITLE", "君と見た花火");
        args.putString("ARTIST", "青井ハルト");
        loader.startLoader(11, args);
        Pair<Integer, List<LyricSegment>> link = await(loader, 11);
        assertEquals(Integer.valueOf("/sdcard/Music/hanabi.mp3".hashCode()), link.first);
        assertEquals(1, link.second.size());
        assertEquals(100005, link.second.get(0).getCid());
        assertEquals("キミトミタハナビ", link.second.get(0).getTitleKana());
    }

    @Test
    public void lyricSyncOffsetSentIsFetchedBack() {
        final long slc = 100006;
        // the player's part the loader reads: the song's duration is the sync key
        final JmlPlayerInterface player = (JmlPlayerInterface) Proxy.newProxyInstance(
                JmlPlayerInterface.class.getClassLoader(), new Class<?>[] {JmlPlayerInterface.class},
                (p, m, a) -> m.getName().equals("getDuration") ? 215000 : null);
        LyricsPlayerFragment owner = new LyricsPlayerFragment() {
            @Override
            public LoaderManager getLoaderManager() {
                return activity.getSupportLoaderManager();
            }

            @Override
            public void onVisibilityEvent(int event, boolean visible) {
                done.add(event);
            }

            @Override
            public long getLyricsId() {
                return slc;
            }

            @Override
            public JmlPlayerInterface getPlayerInterface() {
                return player;
            }
        };
        LyricSyncLoader loader = new LyricSyncLoader(owner);
        loader.startSyncUpdate(slc, 1250);
        assertTrue((Boolean) await(loader, 4));

        loader.fetchSync(3, slc, 1);
        assertTrue((Boolean) await(loader, 3));
        assertEquals(1250, loader.getSyncCount());
    }

    @Test
    public void mapMarkersOfOneSong() {
        MapMarkerLoader loader = new MapMarkerLoader(screen);
        Bundle args = new Bundle();
        args.putLong("KEY_ARGUMENT_MAP_ID", 100003);
        loader.startLoader(12, args);
        List<MarkerOptions> markers = await(loader, 12);
        assertTrue(markers.size() >= 3);
        for (MarkerOptions m : markers) {
            assertEquals("夜明けのカナリア", m.getTitle());
        }
        assertEquals(35.4437, markers.get(markers.size() - 3).getPosition().latitude, 1e-6);
    }

    // ---- the rules the loaders rest on (util.ApiLoader, the parsers) ----

    @Test
    public void httpErrorStatusBecomesTheResultStatusWithItsMessage() {
        RankingRequest loader = new RankingRequest(screen);
        // a period the server does not know: 400
        loader.request(13, 0, "yearly", 10, 10);
        assertTrue(MainLooper.waitFor(() -> done.contains(13), 10000));
        ApiResult<?> result = loader.getResult(13);
        assertEquals(400, result.getStatusCode());
        assertEquals(app.getString(R.string.msg_http_status_code_400), result.getMessage());
    }

    @Test
    public void offlineLoadEndsWithMinusTwo() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        GenreLoader loader = new GenreLoader(screen);
        loader.startLoader(14, null);
        assertTrue(MainLooper.waitFor(() -> done.contains(14), 10000));
        assertEquals(-2, loader.getResult(14).getStatusCode());
        assertNull(loader.getResult(14).getBody());
    }

    @Test
    public void parsersAnswerNullForEmptyOrMalformedBodies() {
        assertNull(new SuggestRequest(screen).parseSuggestions(0, null, "{}"));
        assertNull(new HotTrendsLoader(screen).parseHotTrends(0, null, "not json"));
        assertNull(new MapMarkerLoader(screen).decodeResult(0, null, null));
        assertNull(LyricUtil.parseTieupResponse(app, "{\"" + app.getString(R.string.api_response_key_lyric_link_res_list) + "\":[]}"));
        assertNotNull(new ContentsSearchLoader(screen, false).parseContents(0, search(1, "x", 0), "{\"" + app.getString(R.string.api_response_key_contents_hit_count) + "\":0}"));
    }
}
