/*
 * Runs the lyrics player's functions panel end to end through AppStart, opening songs from the
 * ranking or from the library. The video test sets the sync offset through the adjustment screens
 * and expects it kept per video id in YouTubeDb and sent to the server. The video is then shared
 * to a package registered with the shadow PackageManager. Other tests pick another video from the
 * jacket's list and link it, open a library song's buy page, and use favorite, post, search and
 * map. functionItem finds a panel entry by its tag, and logged searches the stored action logs by
 * action id.
 */
package jp.co.renbezo.jml.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.ActionLogRequest;
import jp.co.renbezo.jml.data.ApiRequest;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.YouTubeVideosItem;
import jp.co.renbezo.jml.db.LogHistoryStore;
import jp.co.renbezo.jml.db.LyricsDBManager;
import jp.co.renbezo.jml.db.YouTubeDb;
import jp.co.renbezo.jml.dialog.PostSNSDialog;
import jp.co.renbezo.jml.fragment.LyricsFunctionsFragment;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.fragment.MapFragment;
import jp.co.renbezo.jml.start.AppStart;

/** The functions panel: video with its offset, share, jacket and buy link, favorite, map, shortcuts, list. */
@RunWith(RobolectricTestRunner.class)
public class FunctionsPanelJobTest {

    @Test
    public void theLyricsVideoPlaysWithItsOffsetKeptPerVideoAndIsShared() throws Exception {
        // Registers a send target for plain-text send intents, so the share list has an entry at
        // row 0; the sent intent is expected to go to this package.
        ResolveInfo line = new ResolveInfo();
        line.activityInfo = new ActivityInfo();
        line.activityInfo.packageName = "jp.naver.line.android";
        line.activityInfo.name = "jp.naver.line.android.SendActivity";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), line);
        AppStart host = new AppStart().launch().agree();
        LyricsPlayerFragment player = Screens.openFromRanking(host, 100005);
        LyricsFunctionsFragment functions = player.getFunctionsPanel();

        // Waits up to 8 s for video mode before the current video id is read.
        host.waitFor(player::isYouTubeMode, 8000);
        assertEquals("mv100005Ofc", functions.getCurrentVideoId());
        host.waitFor(() -> functions.getIndex() > 0, 5000);
        assertNotNull(Screens.shown(host, R.id.lyricsync));
        // The lyric panel's render time runs ahead of the panel's index by the video's offset. The
        // difference must reach 500 before the adjustment below changes it.
        host.waitFor(() -> player.getLyricsPanel().getRenderTime(null) - functions.getIndex() == 500, 5000);
        assertEquals(500, player.getLyricsPanel().getRenderTime(null) - functions.getIndex());
        host.waitFor(() -> Screens.shown(host, R.id.view_lyricsync_frame) != null, 3000);
        // Closing the tutorial frame must also clear the preference that would show it again.
        Screens.tap(host, R.id.image_close);
        assertNull(Screens.shown(host, R.id.view_lyricsync_frame));
        assertFalse(AppPreferences.getYoutubeLyricsyncTutorial(host.app));

        // These three taps step through the sync adjustment; after finish, 800 is stored as the
        // offset for this video id and song 100005.
        Screens.tap(host, R.id.layout_lyricsync_bg);
        Screens.tap(host, R.id.button_next_m);
        Screens.tap(host, R.id.button_finish);
        assertEquals(800, new YouTubeDb(host.app).getOffset("mv100005Ofc", 100005));
        // The saved offset reaches the server asynchronously, so the server's lyric-sync answer is
        // polled until it carries 800 under this video's key.
        host.waitFor(() -> SyncedLyricJobTest.get("/api/lyric/get_lyric_sync?song_dv=2&slc=100005")
                .contains("\"key\":\"mv100005Ofc\",\"lyricsync_shift_time\":800"), 5000);
        assertTrue(SyncedLyricJobTest.get("/api/lyric/get_lyric_sync?song_dv=2&slc=100005")
                .contains("\"key\":\"mv100005Ofc\",\"lyricsync_shift_time\":800"));

        Screens.tap(host, R.id.button_youtube_share);
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking row 0 sends the share; the intent that left the app is the last one recorded in
        // host.outside.
        share.getListView().performItemClick(share.getListView().getChildAt(0), 0, 0);
        host.step();
        Intent sent = host.outside.get(host.outside.size() - 1);
        assertEquals("jp.naver.line.android", sent.getComponent().getPackageName());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("君と見た花火"));
        // Sharing must leave action 49 in the stored action log.
        assertTrue(logged(host, 49));
    }

    @Test
    public void videosFoundForTheSongArePickedPlayedAndLinkedToTheLyric() throws Exception {
        AppStart host = new AppStart().launch().agree();
        LyricsPlayerFragment player = Screens.openFromRanking(host, 100002);
        LyricsFunctionsFragment functions = player.getFunctionsPanel();
        // Once the video search ends, the jacket's tag becomes the list of found videos; more than
        // one is needed so that row 1 exists.
        host.waitFor(() -> Screens.shown(host, R.id.image_jacket).getTag() instanceof List, 8000);
        assertTrue(((List<?>) Screens.shown(host, R.id.image_jacket).getTag()).size() > 1);

        Screens.tap(host, R.id.image_jacket);
        AlertDialog videos = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 is picked, and its item's video id must become the current one.
        videos.getListView().performItemClick(videos.getListView().getChildAt(1), 1, 1);
        host.waitFor(player::isYouTubeMode, 5000);
        String chosen = functions.getCurrentVideoId();
        assertEquals(((YouTubeVideosItem) videos.getListView().getAdapter().getItem(1)).getVideoId(), chosen);

        // The first tap on the link toggle opens a dialog, which its close image dismisses. After
        // the second tap the chosen video id must be stored against song 100002.
        Screens.tap(host, R.id.toggle_youtube_link_manage);
        ShadowDialog.getLatestDialog().findViewById(R.id.image_close).performClick();
        Screens.tap(host, R.id.toggle_youtube_link_manage);
        assertEquals(chosen, new YouTubeDb(host.app).getVideoId(100002));
    }

    @Test
    public void aLibrarySongsJacketOpensItsBuyPage() throws Exception {
        Screens.addSong("アトリエの午後", "V.A.");
        AppStart host = new AppStart().launch().agree();
        Screens.openFromMyMusic(host, "アトリエの午後");

        // Waits until the buy button is enabled before tapping it; the tap sends a VIEW intent out
        // of the app.
        host.waitFor(() -> Screens.enabled(host, R.id.imageButton_jacket_buy), 8000);
        Screens.tap(host, R.id.imageButton_jacket_buy);
        Intent page = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The URL is passed as the assertion message, so a failure shows what was opened.
        assertTrue(page.getDataString(), page.getDataString().contains("/pages/album/4900000000073"));
    }

    @Test
    public void favoriteMapShortcutAndFunctionListDoTheirWork() throws Exception {
        AppStart host = new AppStart().launch().agree();
        LyricsPlayerFragment player = Screens.openFromRanking(host, 100002);
        LyricsDBManager db = new LyricsDBManager(host.app);

        // Each tap flips the favorite state that LyricsDBManager reports for song 100002.
        Screens.tap(host, R.id.toggleButton_favorite);
        assertTrue(db.isFavorite(100002));
        Screens.tap(host, R.id.toggleButton_favorite);
        assertFalse(db.isFavorite(100002));

        // with an account linked earlier, a message can be posted until it is emptied
        AppPreferences.setTwitterId(host.app, "hanako");
        // The first shortcut must open the post dialog under the tag "tweet" among the player's
        // child fragments and log action 26.
        Screens.tap(host, R.id.button_shortcut1);
        assertTrue(player.getChildFragmentManager().findFragmentByTag("tweet") instanceof PostSNSDialog);
        assertTrue(logged(host, 26));
        PostSNSDialog tweet = (PostSNSDialog) player.getChildFragmentManager().findFragmentByTag("tweet");
        assertTrue(tweet.getView().findViewById(R.id.btn_post).isEnabled());
        ((EditText) tweet.getView().findViewById(R.id.tweetArea)).setText("");
        // With the text emptied, the post button turns disabled.
        assertFalse(tweet.getView().findViewById(R.id.btn_post).isEnabled());
        // The dialog is dismissed and the main loop stepped before the panel's next button is
        // tapped.
        tweet.dismiss();
        host.step();

        Screens.tap(host, R.id.button_other_func);
        // Function 3 sends out a web search whose URL carries a q= query and logs action 35.
        functionItem(host, 3).performClick();
        host.step();
        Intent search = host.outside.get(host.outside.size() - 1);
        assertTrue(search.getDataString(), search.getDataString().contains("q="));
        assertTrue(logged(host, 35));

        Screens.tap(host, R.id.button_map);
        host.waitFor(() -> Screens.find(host, MapFragment.class) != null, 5000);
        // The map fragment receives the song id 100002 as its map id argument.
        assertEquals(100002L, Screens.find(host, MapFragment.class).getArguments().getLong("KEY_ARGUMENT_MAP_ID"));
    }

    /** The function list's button of the item. */
    static View functionItem(AppStart host, int id) {
        // Searches only the function list that is shown, and fails with the item id when nothing
        // matches.
        View list = Screens.shown(host, R.id.functionList);
        View button = withTag((ViewGroup) list, id);
        if (button == null) {
            throw new AssertionError("no function " + id);
        }
        return button;
    }

    private static View withTag(ViewGroup g, int id) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            // The tag must be an Integer equal to the id, and the view must have a click listener.
            // A tagged view without a listener is passed over, and the depth-first search goes on
            // into its children.
            if (Integer.valueOf(id).equals(v.getTag()) && v.hasOnClickListeners()) {
                return v;
            }
            if (v instanceof ViewGroup) {
                View r = withTag((ViewGroup) v, id);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    static boolean logged(AppStart host, int action) {
        // Scans every stored request, and counts only ActionLogRequest entries. The match includes
        // the closing quote, so action 26 matches "action_id":"26" but not "action_id":"260".
        for (ApiRequest log : new LogHistoryStore(host.app).loadHistory()) {
            if (log instanceof ActionLogRequest && log.toJson().toString().contains("\"action_id\":\"" + action + "\"")) {
                return true;
            }
        }
        return false;
    }
}
