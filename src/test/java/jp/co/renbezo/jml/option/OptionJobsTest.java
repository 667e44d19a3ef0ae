/*
 * Runs the option tab's jobs from a launched app through its own screens, with AppStart and
 * OptionTab doing the launching, tapping and waiting: the menu, account settings with the Twitter
 * link, app settings across a restart, shortcuts, app info, my data, maps and the upload of usage
 * logs. Intents the app sends outside (browser, store, share) gather in host.outside in the order
 * sent, so tests that tap several such rows read them by index. Action logs are counted through
 * LogHistoryStore before and after an action, because earlier steps may already have stored the
 * same id. The static helpers at the end read stored logs, uploaded zips, map markers and the
 * shortcut screens for the tests.
 */
package jp.co.renbezo.jml.option;

import static jp.co.renbezo.jml.option.OptionTab.back;
import static jp.co.renbezo.jml.option.OptionTab.checked;
import static jp.co.renbezo.jml.option.OptionTab.dialog;
import static jp.co.renbezo.jml.option.OptionTab.find;
import static jp.co.renbezo.jml.option.OptionTab.main;
import static jp.co.renbezo.jml.option.OptionTab.press;
import static jp.co.renbezo.jml.option.OptionTab.screen;
import static jp.co.renbezo.jml.option.OptionTab.tapRow;
import static jp.co.renbezo.jml.option.OptionTab.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipInputStream;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.container.TabFragment;
import jp.co.renbezo.jml.data.ActionLogRequest;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.ApiRequest;
import jp.co.renbezo.jml.data.RankedSong;
import jp.co.renbezo.jml.db.LogHistoryStore;
import jp.co.renbezo.jml.fragment.AccountSettingFragment;
import jp.co.renbezo.jml.fragment.AppInfoFragment;
import jp.co.renbezo.jml.fragment.AppSettingFragment;
import jp.co.renbezo.jml.fragment.LicenseFragment;
import jp.co.renbezo.jml.fragment.LyricSyncSettingsFragment;
import jp.co.renbezo.jml.fragment.MapFragment;
import jp.co.renbezo.jml.fragment.MenuFragment;
import jp.co.renbezo.jml.fragment.MyDataFragment;
import jp.co.renbezo.jml.fragment.ShortcutSettingFragment;
import jp.co.renbezo.jml.fragment.SortSettingFragment;
import jp.co.renbezo.jml.fragment.WebViewFragment;
import jp.co.renbezo.jml.fragment.YoutubeSettingFragment;
import jp.co.renbezo.jml.start.AppStart;
import jp.co.renbezo.jml.start.MediaStoreFixture;
import jp.co.renbezo.jml.util.FunctionMenu;
import jp.co.renbezo.jml.util.JmlUtil;

/** The option tab's jobs, each from the start through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class OptionJobsTest {

    /** Menu: every row reaches its screen or page; the notice keeps its "new" mark until read; introduce is logged. */
    @Test
    public void menuRowsOpenTheirScreensAndTheNoticeIsNewUntilRead() throws Exception {
        AppStart host = new AppStart().launch().agree();
        // Tab 4 is the option tab; its imageView_newicon is the tab's "new" mark, held so the same
        // view can be checked again after the notice is read.
        View tabBadge = main(host).getTabHost().getTabWidget().getChildTabViewAt(4).findViewById(R.id.imageView_newicon);
        assertTrue("the config's notice version marks the option tab", host.waitFor(tabBadge::isShown, 8000));
        main(host).getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
        screen(host, MenuFragment.class);
        String notice = host.app.getString(R.string.list_notice);
        // Before reading, the notice row's own new_badge shows as well as the tab's mark.
        assertEquals(View.VISIBLE, OptionTab.row(host, notice).findViewById(R.id.new_badge).getVisibility());

        tapRow(host, notice);
        screen(host, WebViewFragment.class);
        // The tab's mark clears after the notice page opens, not at once, hence the wait of up to
        // 5000 ms.
        assertTrue("reading the notice clears the tab's mark", host.waitFor(() -> !tabBadge.isShown(), 5000));
        back(host);
        screen(host, MenuFragment.class);
        // Back on the menu, the row's badge is GONE, not just invisible.
        assertEquals(View.GONE, OptionTab.row(host, notice).findViewById(R.id.new_badge).getVisibility());

        // Each pair is a row's string resource and the fragment it must open; every round goes
        // back to MenuFragment so the next tap starts from the menu.
        Object[][] screens = {
                {R.string.list_mydata, MyDataFragment.class},
                {R.string.list_account_settings, AccountSettingFragment.class},
                {R.string.list_app_settings, AppSettingFragment.class},
                {R.string.list_user_map, MapFragment.class},
                {R.string.list_app_info, AppInfoFragment.class}};
        for (Object[] s : screens) {
            tapRow(host, host.app.getString((Integer) s[0]));
            // The unchecked cast from Object is safe only because every second entry of screens is
            // a fragment class.
            screen(host, (Class<? extends Fragment>) s[1]);
            back(host);
            screen(host, MenuFragment.class);
        }

        // These three rows leave the app, so their intents are outside 0, 1 and 2 in tap order.
        tapRow(host, host.app.getString(R.string.list_help));
        tapRow(host, host.app.getString(R.string.list_introduce_xing));
        tapRow(host, host.app.getString(R.string.list_request_review));
        assertEquals(host.app.getString(R.string.url_help_option), host.outside.get(0).getDataString());
        String inquiry = host.outside.get(1).getDataString();
        // The inquiry link starts with the UUID as query[1105] and ends with the version name as
        // query[1110]; whatever lies between is not checked.
        assertTrue(inquiry, inquiry.startsWith(host.app.getString(R.string.url_inquiry)
                + "?query[1105]=" + JmlUtil.getUuid(host.app)));
        assertTrue(inquiry, inquiry.endsWith("&query[1110]="
                + host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).versionName));
        assertEquals("market://details?id=jp.co.renbezo.jml", host.outside.get(2).getDataString());

        // introduce: the share dialog lists the apps that take text; Twitter's pick is logged as 53
        ComponentName twitterApp = new ComponentName("com.twitter.android", "com.twitter.android.Composer");
        // Registers an activity that takes ACTION_SEND of text/plain in the default category, so
        // the share dialog has it as item 0.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(twitterApp);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(twitterApp, send);
        // The count is taken first, so the check below proves exactly one new log with this id.
        int introduced = logged(host, 53);
        tapRow(host, host.app.getString(R.string.list_introduce));
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000);
        // Item 0 is the only registered share target.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.step();
        // The share intent is outside 3, after the three links above.
        assertEquals(twitterApp, host.outside.get(3).getComponent());
        assertEquals(host.app.getString(R.string.mail_introduce_body), host.outside.get(3).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("the introduce pick is logged", introduced + 1, logged(host, 53));
    }

    /**
     * Account: sex and birthday kept; Twitter linked through the stand-in, the official account followed (a
     * refused follow told), then unlinked.
     */
    @Test
    public void accountKeepsSexAndBirthdayAndLinksFollowsUnlinksTwitter() throws Exception {
        AppStart.twitter();
        AppStart host = OptionTab.open();
        tapRow(host, host.app.getString(R.string.list_account_settings));
        AccountSettingFragment account = screen(host, AccountSettingFragment.class);
        account.getView().findViewById(R.id.linearLayout_sex).performClick();
        // Item 1 of the sex dialog is the one later shown as "女性".
        shadowOf((AlertDialog) dialog(host, account, "DIALOG_SET_SEX")).clickOnItem(1);
        host.step();
        account.getView().findViewById(R.id.linearLayout_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) dialog(host, account, "DIALOG_SET_BIRTHDAY");
        // DatePicker months are zero-based: month 4 is May, so the screen shows "1995/5/20".
        picker.updateDate(1995, 4, 20);
        press(host, picker, DialogInterface.BUTTON_POSITIVE);
        back(host);
        // The screen is left and opened again, so the values checked come from a new fragment and
        // were therefore kept.
        tapRow(host, host.app.getString(R.string.list_account_settings));
        account = screen(host, AccountSettingFragment.class);
        assertEquals("女性", textOf(account.getView(), R.id.textView_sex));
        assertEquals("1995/5/20", textOf(account.getView(), R.id.textView_birthday));

        // link: the sign-in page opens in the browser; the user allows "hanako" and the stand-in sends the app back
        account.getView().findViewById(R.id.linearLayout_twitter).performClick();
        // The sign-in page opens outside the app, so its intent is the first thing in outside.
        assertTrue(host.waitFor(() -> !host.outside.isEmpty(), 5000));
        String authorize = host.outside.get(0).getDataString();
        // The authorize link is turned into the approve link with a screen name; redirects are not
        // followed so the 302's Location can be read and handed to the app.
        HttpURLConnection allow = (HttpURLConnection) new URL(authorize.replace("/authorize?", "/approve?")
                + "&screen_name=hanako").openConnection();
        allow.setInstanceFollowRedirects(false);
        assertEquals(302, allow.getResponseCode());
        // The Location is delivered as an ACTION_VIEW intent, the way a browser returns to the
        // app; NEW_TASK is needed because it is started from the application, not an activity.
        host.app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(allow.getHeaderField("Location")))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        AccountSettingFragment linked = screen(host, AccountSettingFragment.class);
        // The linked name appears only after the token exchange finishes, hence the wait of up to
        // 5000 ms.
        assertTrue(host.waitFor(() -> "hanako".equals(textOf(linked.getView(), R.id.textView_twitter)), 5000));

        int follows = logged(host, 30);
        linked.getView().findViewById(R.id.linearLayout_follow).performClick();
        press(host, dialog(host, linked, "DIALOG_TWITTER_FOLLOW"), DialogInterface.BUTTON_POSITIVE);
        // Finding the completion dialog is itself the check that the follow went through.
        dialog(host, linked, "DIALOG_TWITTER_FOLLOW_COMPLETE");
        assertEquals("the follow is logged", follows + 1, logged(host, 30));
        // the app's access revoked on the Twitter side: the follow is refused, and the app tells so
        AppPreferences.setTwitterAccessToken(host.app, "revoked");
        linked.getView().findViewById(R.id.linearLayout_follow).performClick();
        press(host, dialog(host, linked, "DIALOG_TWITTER_FOLLOW"), DialogInterface.BUTTON_POSITIVE);
        dialog(host, linked, "DIALOG_TWITTER_FOLLOW_ERROR");

        linked.getView().findViewById(R.id.linearLayout_twitter).performClick();
        // Confirming the release unlinks the account; the row then shows the "none" text.
        press(host, dialog(host, linked, "DIALOG_TWITTER_ACCOUNT_RELEASE"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(host.app.getString(R.string.text_account_none_interactioin), textOf(linked.getView(), R.id.textView_twitter));
        linked.getView().findViewById(R.id.linearLayout_follow).performClick();
        // With no linked account, the follow row shows a toast instead of a dialog, so step() lets
        // it post before the check.
        host.step();
        assertEquals(host.app.getString(R.string.account_set_twitter_official_follow_err_no_account), ShadowToast.getTextOfLatestToast());
    }

    /** App settings: each switch and the music folder are kept across the restart that saving vocal off asks; the rows open their settings. */
    @Test
    public void appSettingsAreKeptAcrossTheVocalOffRestart() throws Exception {
        AppStart host = OptionTab.open();
        String appSettings = host.app.getString(R.string.list_app_settings);
        tapRow(host, appSettings);
        AppSettingFragment settings = screen(host, AppSettingFragment.class);
        View v = settings.getView();
        // Each pair is the row to click and the switch that shows its state; before keeps each
        // state so every flip can be checked after the restart.
        int[][] rows = {
                {R.id.linearLayout_headset_setting, R.id.switch_headset_setting},
                {R.id.linearLayout_lockscreen_setting, R.id.switch_lockscreen_setting},
                {R.id.linearLayout_lockmode_setting, R.id.switch_lockmode_setting},
                {R.id.linearLayout_location_setting, R.id.switch_location_setting},
                {R.id.linearLayout_minusone_setting, R.id.switch_minusone_setting}};
        boolean[] before = new boolean[rows.length];
        for (int i = 0; i < rows.length; i++) {
            before[i] = checked(v, rows[i][1]);
            // The row is clicked, not the switch, so the check covers the row's click turning its
            // switch.
            v.findViewById(rows[i][0]).performClick();
            host.step();
        }
        // vocal off waits for the restart's OK; first the music folder from the folder picker
        v.findViewById(R.id.linearLayout_rootfolder_setting).performClick();
        Dialog picker = dialog(host, settings, "FolderSelect");
        ListView folders = find(picker.getWindow().getDecorView(), ListView.class);
        // Picker entries end in "/", so "Music/" is matched and clicked as one list item.
        for (int i = 0; i < folders.getCount(); i++) {
            if ("Music/".equals(folders.getItemAtPosition(i))) {
                folders.performItemClick(null, i, i);
            }
        }
        press(host, picker, DialogInterface.BUTTON_POSITIVE);
        // The shown folder is the absolute path with a trailing "/".
        String music = Environment.getExternalStorageDirectory().getPath() + "/Music/";
        assertEquals(music, textOf(v, R.id.textView_rootfolder));
        // Confirming this dialog is what restarts the app and saves the changed settings.
        press(host, dialog(host, settings, "MinusoneRestart"), DialogInterface.BUTTON_POSITIVE);

        // The restart counts as done only when a MainTabActivity other than the one held here is
        // on top, within 8000 ms.
        Activity old = host.top();
        assertTrue("saving vocal off restarts the app",
                host.waitFor(() -> host.top() instanceof MainTabActivity && host.top() != old, 8000));
        OptionTab.tapTab(host);
        tapRow(host, appSettings);
        View kept = screen(host, AppSettingFragment.class).getView();
        for (int i = 0; i < rows.length; i++) {
            // Each switch must show the opposite of its state before the click, so all five
            // toggles survived the restart.
            assertEquals("row " + i, !before[i], checked(kept, rows[i][1]));
        }
        assertEquals(music, textOf(kept, R.id.textView_rootfolder));

        // Rows that open their own settings screens; each round returns by back to the app
        // settings.
        Object[][] screens = {
                {R.id.linearLayout_musicsort_setting, SortSettingFragment.class},
                {R.id.linearLayout_lyricsync_setting, LyricSyncSettingsFragment.class},
                {R.id.linearLayout_youtube_setting, YoutubeSettingFragment.class},
                {R.id.linearLayout_shortcut_setting, ShortcutSettingFragment.class}};
        for (Object[] s : screens) {
            // The app settings fragment is looked up again each round, because back brings it to
            // the front again.
            screen(host, AppSettingFragment.class).getView().findViewById((Integer) s[0]).performClick();
            screen(host, (Class<? extends Fragment>) s[1]);
            back(host);
        }
    }

    /** Shortcut settings: four functions chosen are kept and shown by the lyrics player; "default" resets them. */
    @Test
    public void shortcutsChosenAreKeptAndShownByTheLyricsPlayerAndDefaultResetsThem() throws Exception {
        AppStart host = OptionTab.open();
        tapRow(host, host.app.getString(R.string.list_app_settings));
        int[] buttons = {R.id.button_shortcut1, R.id.button_shortcut2, R.id.button_shortcut3, R.id.button_shortcut4};
        // Function ids from FunctionMenu, found in the function list by tag; their order fills
        // shortcut buttons 1 to 4.
        int[] chosen = {3, 6, 7, 0};
        chooseShortcuts(host, chosen);
        ShortcutSettingFragment shortcuts = openShortcuts(host);
        // Reset and then default, confirmed in the "default" dialog, set the four buttons to the
        // TWEET01 to TWEET04 functions, whose summaries are checked below.
        shortcuts.getView().findViewById(R.id.button_reset).performClick();
        shortcuts.getView().findViewById(R.id.button_default).performClick();
        press(host, dialog(host, shortcuts, "default"), DialogInterface.BUTTON_POSITIVE);
        View reset = openShortcuts(host).getView();
        int[] tweets = {FunctionMenu.TWEET01_ID, FunctionMenu.TWEET02_ID, FunctionMenu.TWEET03_ID, FunctionMenu.TWEET04_ID};
        for (int i = 0; i < 4; i++) {
            assertEquals(host.app.getString(FunctionMenu.findItemById(tweets[i]).summaryRes), textOf(reset, buttons[i]));
        }
        back(host);
        // The four are chosen again, so the lyrics player below shows chosen ones, not the
        // defaults.
        chooseShortcuts(host, chosen);

        // the lyrics player of a ranking song shows them
        main(host).getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
        // The top row is clicked on every poll once it shows a title, because the ranking loads
        // later; the wait ends when the lyrics player's fourth shortcut button exists.
        assertTrue("the top song opens the lyrics player", host.waitFor(() -> {
            View top = main(host).findViewById(R.id.tap_show);
            if (top != null && top.isShown() && textOf(top, R.id.title).length() > 0) {
                top.performClick();  // once the ranking has loaded
            }
            return main(host).findViewById(R.id.button_shortcut4) != null;
        }, 8000));
        for (int i = 0; i < 4; i++) {
            // Each button shows the summary of the function chosen for it, in the chosen order.
            assertEquals(host.app.getString(FunctionMenu.findItemById(chosen[i]).summaryRes),
                    textOf(main(host).getWindow().getDecorView(), buttons[i]));
        }
    }

    /** App info: the version and one UUID, the same after a new start; the links and the licence page. */
    @Test
    public void appInfoShowsTheVersionAndOneUuidKeptAcrossStartsAndItsLinks() throws Exception {
        AppStart host = OptionTab.open();
        String appInfo = host.app.getString(R.string.list_app_info);
        tapRow(host, appInfo);
        View info = screen(host, AppInfoFragment.class).getView();
        assertEquals(host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).versionName,
                textOf(info, R.id.text_appinfo_version));
        String id = textOf(info, R.id.text_appinfo_identification);
        // Lowercase hex UUID with a line break before its fourth group: 8-4-4, newline, -4-12.
        assertTrue(id, id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}\n-[0-9a-f]{4}-[0-9a-f]{12}"));
        int[][] links = {
                {R.id.layout_appinfo_item_environment, R.string.url_system},
                {R.id.layout_appinfo_item_privacypolicy, R.string.license_privacypolicy_url},
                {R.id.layout_appinfo_item_personal, R.string.url_privacy},
                {R.id.layout_appinfo_item_copyright, R.string.url_copyright}};
        // Every link opens outside the app, so the last intent in outside is the one just sent.
        for (int[] link : links) {
            info.findViewById(link[0]).performClick();
            host.step();
            assertEquals(host.app.getString(link[1]), host.outside.get(host.outside.size() - 1).getDataString());
        }
        info.findViewById(R.id.layout_appinfo_item_license).performClick();
        WebView licence = find(screen(host, LicenseFragment.class).getView(), WebView.class);
        // The licence page is loaded with loadDataWithBaseURL and must have some data.
        assertTrue(shadowOf(licence).getLastLoadDataWithBaseURL().data.length() > 0);

        // the app ends and starts again from the launcher: the same UUID
        main(host).finish();
        host.step();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        host.app.startActivity(launcher);
        OptionTab.tapTab(host);
        tapRow(host, appInfo);
        assertEquals(id, textOf(screen(host, AppInfoFragment.class).getView(), R.id.text_appinfo_identification));
    }

    /** My data: the statistics, then the scan and the lyric links, each reflected on the screen. */
    @Test
    public void myDataShowsTheStatisticsAndScansAndLinksTheLibrary() throws Exception {
        AppStart host = new AppStart().launch();
        // The song is added after launch but before agree, so the start's scan picks it up and
        // counts four files.
        MediaStoreFixture.addSong(host.app, new File(Environment.getExternalStorageDirectory(), "Music"),
                "空色メロディ", "星野ソラ", "空色", 200000);
        host.agree();
        OptionTab.tapTab(host);
        tapRow(host, host.app.getString(R.string.list_mydata));
        View v = screen(host, MyDataFragment.class).getView();
        String uuid = JmlUtil.getUuid(host.app);
        // The contact number is the UUID broken after 18 chars: a 36-char UUID shows as 18 chars,
        // a newline, then 18 more.
        assertEquals(uuid.substring(0, 18) + "\n" + uuid.substring(18), textOf(v, R.id.textView_contact_number));
        // The install date is today in yyyy/MM/dd, as the app was first started in this test.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), textOf(v, R.id.textView_install_date));
        assertTrue("the start's scan counts the four files; nothing viewed, played or linked yet", host.waitFor(() ->
                "4".equals(textOf(v, R.id.textView_music_count)) && "0".equals(textOf(v, R.id.textView_lyric_view_count))
                && "0".equals(textOf(v, R.id.textView_music_listening_count))
                && "0".equals(textOf(v, R.id.textView_linked_lyric_sync_count)), 15000));

        v.findViewById(R.id.button_lyric_all).performClick();
        // While the full link runs the date field shows "全曲紐付け中" and the button stays disabled
        // until it ends.
        assertEquals("全曲紐付け中", textOf(v, R.id.textView_last_auto_search_date));
        assertTrue(host.waitFor(() -> v.findViewById(R.id.button_lyric_all).isEnabled(), 10000));
        assertTrue("the catalog's song is linked",
                host.waitFor(() -> "1".equals(textOf(v, R.id.textView_linked_lyric_sync_count)), 3000));
        // When the run is done the field shows its time as yyyy/MM/dd HH:mm.
        assertTrue(textOf(v, R.id.textView_last_auto_search_date).matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}"));
        v.findViewById(R.id.button_lyric_new).performClick();
        // The new-only run shows "差分紐付け中" in the same field while it runs.
        assertEquals("差分紐付け中", textOf(v, R.id.textView_last_auto_search_date));
        assertTrue(host.waitFor(() -> v.findViewById(R.id.button_lyric_new).isEnabled(), 10000));

        // a song played from My Music: the listening time ticks
        main(host).getTabHost().getTabWidget().getChildTabViewAt(3).performClick();
        host.waitFor(() -> main(host).findViewById(R.id.button_album) != null, 5000);
        main(host).findViewById(R.id.button_album).performClick();
        for (int row = 0; row < 2; row++) {
            // A copy of the loop index, since the lambda below needs an effectively final value.
            int at = row;
            host.waitFor(() -> ((ListView) main(host).findViewById(R.id.listview)).getChildCount() > at, 5000);
            ListView list = (ListView) main(host).findViewById(R.id.listview);
            // Rows 0 and 1 are clicked with 500 ms of idle after each, so a song is played from
            // the list.
            list.performItemClick(list.getChildAt(at), at, list.getItemIdAtPosition(at));
            host.idleFor(500);
        }
        main(host).getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
        View shown = screen(host, MyDataFragment.class).getView();
        // The total is a fixed-width "HHHH:MM:SS", so string order matches time order; at least
        // "0000:00:02" means two seconds counted.
        assertTrue("the listening time ticks", host.waitFor(() -> textOf(shown, R.id.textView_listening_total).compareTo("0000:00:02") >= 0, 8000));

        shown.findViewById(R.id.button_local_scan).performClick();
        // The scan shows its progress text, checked within 5000 ms.
        assertTrue(host.waitFor(() -> "楽曲情報更新中".equals(textOf(shown, R.id.textView_search_progress)), 5000));
    }

    /** Map: after the location consent the user map shows the backend's markers and the user's place; a lyric's map only that song's. */
    @Test
    public void mapsShowTheBackendsMarkersAfterTheLocationConsent() throws Exception {
        AppStart host = OptionTab.open();
        LocationManager location = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        MapFragment map = OptionTab.openUserMapWithLocationOn(host);
        // Confirming the location dialog lets the map show the backend's markers and follow the
        // user's place.
        press(host, dialog(host, map, "DIALOG_ID_LOCATION_SETTING_APP"), DialogInterface.BUTTON_POSITIVE);
        List<Marker> markers = markers(host, map);
        // Both backend places must have markers within 8000 ms.
        assertTrue("the user map's markers", host.waitFor(() -> at(markers, 35.6812, 139.7671) && at(markers, 35.4437, 139.6380), 8000));
        // A simulated location must add a marker at that exact place.
        shadowOf(location).simulateLocation(OptionTab.place(36.5, 136.6));
        host.step();
        assertTrue("the user's place", at(markers, 36.5, 136.6));

        // a ranked song's lyrics: its map button
        main(host).getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
        // The ranking's more button opens the full list, which loads later, so the wait polls for
        // it.
        host.waitFor(() -> main(host).findViewById(R.id.button_more) != null && main(host).findViewById(R.id.button_more).isShown(), 8000);
        main(host).findViewById(R.id.button_more).performClick();
        assertTrue(host.waitFor(() -> {
            ListView list = (ListView) main(host).findViewById(R.id.listView_main);
            for (int i = 0; list != null && i < list.getCount(); i++) {
                // The song with id 100002 is clicked inside the wait; the wait returns true only
                // after the click.
                if (list.getItemAtPosition(i) instanceof RankedSong && ((RankedSong) list.getItemAtPosition(i)).getSongId() == 100002) {
                    list.performItemClick(list, i, i);
                    return true;
                }
            }
            return false;
        }, 8000));
        assertTrue(host.waitFor(() -> main(host).findViewById(R.id.button_map) != null, 8000));
        main(host).findViewById(R.id.button_map).performClick();
        // The song's map replaces the child fragment inside the ranking tab's container, so it is
        // found there, not on the activity.
        TabFragment ranking = main(host).getFragment(R.id.tab_ranking);
        assertTrue(host.waitFor(() -> ranking.getChildFragmentManager().findFragmentById(R.id.tab_ranking) instanceof MapFragment, 5000));
        List<Marker> songMarkers = markers(host, (MapFragment) ranking.getChildFragmentManager().findFragmentById(R.id.tab_ranking));
        assertTrue("the song's place", host.waitFor(() -> at(songMarkers, 34.6937, 135.5023), 8000));
        // The user map's place must not appear, so this map holds only the song's places.
        assertTrue("only the song's places", !at(songMarkers, 35.6812, 139.7671));
    }

    /** Usage logs: the user map's action is stored with the option tab's display id and goes out with the upload on leaving the app. */
    @Test
    public void optionActionsAreLoggedAndUploadedOnLeavingTheApp() throws Exception {
        AppStart host = OptionTab.open();
        tapRow(host, host.app.getString(R.string.list_user_map));
        screen(host, MapFragment.class);
        ActionLogRequest mapLog = null;
        // If several logs carry action id 25, the last one stored wins.
        for (ApiRequest log : new LogHistoryStore(host.app).loadHistory()) {
            if (log instanceof ActionLogRequest && ((ActionLogRequest) log).getActionId() == 25) {
                mapLog = (ActionLogRequest) log;
            }
        }
        // The stored log must carry display id 5.
        assertEquals("the option tab's display id", 5, mapLog.getDispId());

        // The top activity is paused and stopped as when the user leaves; the upload is expected
        // to follow from that.
        host.stack.get(host.stack.size() - 1).pause().stop();  // the user leaves the app
        String uuid = JmlUtil.getUuid(host.app);
        // Group and action ids are compared as strings, because the uploaded JSON is read with
        // optString.
        assertTrue("the action goes out", host.waitFor(() -> uploaded(uuid, "10500", "25"), 10000));
    }

    /** Whether a log record of the UUID, group and action went out to the backend. */
    static boolean uploaded(String uuid, String group, String actionId) {
        try {
            // Each upload is a zip whose entries each hold a JSON object with a "log" array of
            // records.
            for (byte[] zip : AppStart.server().uploadedLogs()) {
                try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                    while (in.getNextEntry() != null) {
                        JSONArray log = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("log");
                        for (int i = 0; i < log.length(); i++) {
                            JSONObject r = log.getJSONObject(i);
                            // optString gives "" for a missing key, so a record without uuid or
                            // group_id never matches; a missing "data" throws instead.
                            if (uuid.equals(r.optString("uuid")) && group.equals(r.optString("group_id"))
                                    && actionId.equals(r.getJSONObject("data").optString("action_id"))) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            // Any failure reading a zip or JSON becomes an AssertionError, so callers in lambdas
            // need not handle checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** The markers the map stand-in keeps for the map of the screen. */
    @SuppressWarnings("unchecked")
    static List<Marker> markers(AppStart host, MapFragment map) throws Exception {
        List<GoogleMap> maps = new ArrayList<>();
        // The map arrives through the async callback, so the wait of up to 3000 ms lets it be
        // added before maps.get(0).
        find(map.getView(), MapView.class).getMapAsync(maps::add);
        host.waitFor(() -> !maps.isEmpty(), 3000);
        // Reads the GoogleMap's field named "markers" by reflection; the list object itself is
        // returned, not a copy, so later checks see markers added afterwards.
        Field field = GoogleMap.class.getDeclaredField("markers");
        field.setAccessible(true);
        return (List<Marker>) field.get(maps.get(0));
    }

    static boolean at(List<Marker> markers, double lat, double lon) {
        // Iterates a copy, so markers added while checking don't break the loop.
        for (Marker m : new ArrayList<>(markers)) {
            // A place matches when both latitude and longitude are within 1e-6 degrees.
            if (Math.abs(m.getPosition().latitude - lat) < 1e-6 && Math.abs(m.getPosition().longitude - lon) < 1e-6) {
                return true;
            }
        }
        return false;
    }

    /** From the app settings: the shortcut settings. */
    static ShortcutSettingFragment openShortcuts(AppStart host) {
        // Starts from the app settings screen, so callers must already be on it.
        screen(host, AppSettingFragment.class).getView().findViewById(R.id.linearLayout_shortcut_setting).performClick();
        return screen(host, ShortcutSettingFragment.class);
    }

    /** From the app settings: chooses the four functions in order and saves them. */
    static void chooseShortcuts(AppStart host, int[] ids) {
        ShortcutSettingFragment shortcuts = openShortcuts(host);
        // Reset clears the earlier choice, so the taps below set the four in order from the first
        // button.
        shortcuts.getView().findViewById(R.id.button_reset).performClick();
        for (int id : ids) {
            shortcuts.getView().findViewById(R.id.functionList).findViewWithTag(id).performClick();
        }
        // Confirming the "decide" dialog saves the choice and returns to the app settings, which
        // the next line checks.
        press(host, dialog(host, shortcuts, "decide"), DialogInterface.BUTTON_POSITIVE);
        screen(host, AppSettingFragment.class);
    }

    /** The stored action logs of the id. */
    static int logged(AppStart host, int actionId) {
        int count = 0;
        // Counts every stored ActionLogRequest with the id; the tests compare counts before and
        // after an action.
        for (ApiRequest log : new LogHistoryStore(host.app).loadHistory()) {
            if (log instanceof ActionLogRequest && ((ActionLogRequest) log).getActionId() == actionId) {
                count++;
            }
        }
        return count;
    }
}
