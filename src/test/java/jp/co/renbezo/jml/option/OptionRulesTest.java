/*
 * Drives the whole app under Robolectric through the OptionTab helpers to check the edge rules of
 * the option tab: a pending notice URL that opens only once, the offline notice and sign-in paths,
 * a refused location consent, a simulated 503 on the map markers, a cancelled restart dialog, a
 * duplicate shortcut choice and the action-log row cap. Each UI test starts a fresh AppStart and
 * waits for screens with waitFor, idleFor or step. It then asserts on toasts, fragment arguments,
 * views or the screen on top. Tests that make the shared server fail restore it in a finally
 * block, and the log test clears the shared history store before and after it runs.
 */
package jp.co.renbezo.jml.option;

import static jp.co.renbezo.jml.option.OptionJobsTest.at;
import static jp.co.renbezo.jml.option.OptionJobsTest.markers;
import static jp.co.renbezo.jml.option.OptionTab.back;
import static jp.co.renbezo.jml.option.OptionTab.checked;
import static jp.co.renbezo.jml.option.OptionTab.dialog;
import static jp.co.renbezo.jml.option.OptionTab.main;
import static jp.co.renbezo.jml.option.OptionTab.press;
import static jp.co.renbezo.jml.option.OptionTab.screen;
import static jp.co.renbezo.jml.option.OptionTab.tapRow;
import static jp.co.renbezo.jml.option.OptionTab.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.ActionLogRequest;
import jp.co.renbezo.jml.data.ApiRequest;
import jp.co.renbezo.jml.db.LogHistoryStore;
import jp.co.renbezo.jml.endpoint.ApiUrls;
import jp.co.renbezo.jml.fragment.AccountSettingFragment;
import jp.co.renbezo.jml.fragment.AppSettingFragment;
import jp.co.renbezo.jml.fragment.MapFragment;
import jp.co.renbezo.jml.fragment.MenuFragment;
import jp.co.renbezo.jml.fragment.ShortcutSettingFragment;
import jp.co.renbezo.jml.fragment.WebViewFragment;
import jp.co.renbezo.jml.start.AppStart;
import jp.co.renbezo.jml.util.JmlUtil;

/** The rules and error paths the option tab's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class OptionRulesTest {

    /** The site message's "show" leaves the notice URL pending: the menu opens it once, not on the next resume. */
    @Test
    public void pendingNoticeFromTheSiteMessageOpensOnce() throws Exception {
        AppStart host = new AppStart().launch().agree();
        // The site message arrives asynchronously after agreeing to the terms. siteMessage returns
        // null until a showing dialog with the expected positive label is the latest one, so
        // polling for up to 10 s waits for it.
        assertTrue(host.waitFor(() -> siteMessage() != null, 10000));
        siteMessage().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebViewFragment notice = screen(host, WebViewFragment.class);
        // Pressing the positive button switches to the option tab and opens the web view with the
        // help-notice URL in its KEY_URL argument.
        assertEquals(host.app.getString(R.string.url_help_notice), notice.getArguments().getString("KEY_URL"));
        assertEquals("option", main(host).getCurrentTabTag());
        back(host);
        screen(host, MenuFragment.class);
        // Leaving for the tab at index 2 and then tapping the option tab resumes the menu again.
        // If the pending URL were still set, the web view would reopen and the final check on the
        // top screen would fail.
        main(host).getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
        host.idleFor(300);
        OptionTab.tapTab(host);
        host.idleFor(500);
        assertTrue(OptionTab.top(host) instanceof MenuFragment);
    }

    /** Offline the notice shows the offline page and is not read: its "new" mark stays. */
    @Test
    public void offlineNoticeKeepsItsNewMark() throws Exception {
        AppStart host = new AppStart().launch().agree();
        // The badge view sits on the tab at index 4. Waiting up to 8 s for it to show confirms
        // that an unread notice exists before the test goes offline.
        View tabBadge = main(host).getTabHost().getTabWidget().getChildTabViewAt(4).findViewById(R.id.imageView_newicon);
        assertTrue(host.waitFor(tabBadge::isShown, 8000));
        OptionTab.tapTab(host);
        offline(host);
        String notice = host.app.getString(R.string.list_notice);
        tapRow(host, notice);
        screen(host, WebViewFragment.class);
        host.idleFor(500);
        // Both the tab badge and the row's new_badge must stay visible, because the offline page
        // does not mark the notice as read.
        assertTrue(tabBadge.isShown());
        back(host);
        screen(host, MenuFragment.class);
        assertEquals(View.VISIBLE, OptionTab.row(host, notice).findViewById(R.id.new_badge).getVisibility());
    }

    /** Offline the Twitter link says so and opens no sign-in page. */
    @Test
    public void twitterLinkOfflineShowsTheMessage() throws Exception {
        AppStart host = OptionTab.open();
        tapRow(host, host.app.getString(R.string.list_account_settings));
        AccountSettingFragment account = screen(host, AccountSettingFragment.class);
        // The test goes offline only after the account screen is shown, so the screen loads
        // normally and the tap then takes the no-connection path.
        offline(host);
        account.getView().findViewById(R.id.linearLayout_twitter).performClick();
        host.idleFor(500);
        assertEquals(host.app.getString(R.string.other_no_connect), ShadowToast.getTextOfLatestToast());
        // An empty host.outside shows that no outside page was opened, and the account label keeps
        // its not-linked text.
        assertTrue(host.outside.isEmpty());
        assertEquals(host.app.getString(R.string.text_account_none_interactioin), textOf(account.getView(), R.id.textView_twitter));
    }

    /** Location access off and the consent refused: the map loads nothing, takes no place, and the setting stays off. */
    @Test
    public void refusingTheLocationConsentKeepsTheLocationOff() throws Exception {
        AppStart host = OptionTab.open();
        LocationManager location = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        MapFragment map = OptionTab.openUserMapWithLocationOn(host);
        // Pressing the negative button on the location consent refuses it. The markers list is
        // taken afterwards, so any marker added later would still appear in it.
        press(host, dialog(host, map, "DIALOG_ID_LOCATION_SETTING_APP"), DialogInterface.BUTTON_NEGATIVE);
        List<Marker> markers = markers(host, map);
        // A simulated network fix after the refusal must add no marker, so the map ignores
        // location updates while consent is refused.
        shadowOf(location).simulateLocation(OptionTab.place(36.5, 136.6));
        host.idleFor(1000);
        assertTrue(markers.isEmpty());
        back(host);
        tapRow(host, host.app.getString(R.string.list_app_settings));
        // Reopening the app settings shows that the refusal also set the location switch back off,
        // even though openUserMapWithLocationOn had just turned it on.
        assertFalse(checked(screen(host, AppSettingFragment.class).getView(), R.id.switch_location_setting));
    }

    /** A server error on the markers shows its message; the next visit loads them. */
    @Test
    public void mapServerErrorShowsTheMessageAndTheNextVisitLoads() throws Exception {
        AppStart host = OptionTab.open();
        // Network location is enabled, so the map goes on to request its markers.
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // setFailure is given only the path of the markers URL, which is built from the proxy base
        // plus the endpoint string.
        String path = new URL(ApiUrls.getProxyUrl() + host.app.getString(R.string.api_url_map_markers)).getPath();
        AppStart.server().setFailure(path, 503);
        try {
            tapRow(host, host.app.getString(R.string.list_user_map));
            screen(host, MapFragment.class);
            assertTrue(host.waitFor(() -> host.app.getString(R.string.msg_http_status_code_503)
                    .equals(ShadowToast.getTextOfLatestToast()), 8000));
        } finally {
            // Passing 0 undoes the 503. Doing it in finally means a failed assertion cannot leave
            // the shared server failing for later tests.
            AppStart.server().setFailure(path, 0);
        }
        // Switching to the tab at index 2 and back to index 4 resumes the map screen that is still
        // shown. It must reload and show a marker at 35.6812, 139.7671 within 8 s.
        main(host).getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
        host.idleFor(300);
        main(host).getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
        List<Marker> markers = markers(host, screen(host, MapFragment.class));
        assertTrue(host.waitFor(() -> at(markers, 35.6812, 139.7671), 8000));
    }

    /** Cancelling the vocal-off restart puts the switch back, keeps the setting and does not restart. */
    @Test
    public void vocalOffCancelledKeepsTheSettingAndTheApp() throws Exception {
        AppStart host = OptionTab.open();
        String appSettings = host.app.getString(R.string.list_app_settings);
        tapRow(host, appSettings);
        AppSettingFragment settings = screen(host, AppSettingFragment.class);
        boolean before = checked(settings.getView(), R.id.switch_minusone_setting);
        // The current top activity is saved so that assertSame can later prove no restart replaced
        // it.
        Activity main = host.top();
        // Tapping the row, not the switch itself, flips the vocal-off setting and brings up the
        // MinusoneRestart dialog.
        settings.getView().findViewById(R.id.linearLayout_minusone_setting).performClick();
        press(host, dialog(host, settings, "MinusoneRestart"), DialogInterface.BUTTON_NEGATIVE);
        host.idleFor(1000);
        assertSame(main, host.top());
        // The switch must read its earlier value both on this screen and after the screen is
        // reopened, which checks the view and the stored setting separately.
        assertEquals(before, checked(settings.getView(), R.id.switch_minusone_setting));
        back(host);
        tapRow(host, appSettings);
        assertEquals(before, checked(screen(host, AppSettingFragment.class).getView(), R.id.switch_minusone_setting));
    }

    /** A function already in an earlier slot is refused, and the slot waits for another. */
    @Test
    public void shortcutChosenTwiceIsRefused() throws Exception {
        AppStart host = OptionTab.open();
        tapRow(host, host.app.getString(R.string.list_app_settings));
        ShortcutSettingFragment shortcuts = OptionJobsTest.openShortcuts(host);
        View v = shortcuts.getView();
        // Reset empties the slots first. The second tap on the function tagged 3 then tries to
        // place a function that already sits in an earlier slot.
        v.findViewById(R.id.button_reset).performClick();
        v.findViewById(R.id.functionList).findViewWithTag(3).performClick();
        v.findViewById(R.id.functionList).findViewWithTag(3).performClick();
        // One step lets the refusal toast post before it is read.
        host.step();
        assertEquals(host.app.getString(R.string.function_set_msg_already_registed), ShadowToast.getTextOfLatestToast());
        // Slot 2 keeps the unknown text after the refusal. The next distinct function, tag 6, then
        // fills it with that item's summary text from FunctionMenu.
        assertEquals(host.app.getString(R.string.function_text_unknown), textOf(v, R.id.button_shortcut2));
        v.findViewById(R.id.functionList).findViewWithTag(6).performClick();
        assertEquals(textOf(v, R.id.button_shortcut2), host.app.getString(
                jp.co.renbezo.jml.util.FunctionMenu.findItemById(6).summaryRes));
    }

    /** The action log table keeps its newest 3000 rows. */
    @Test
    public void actionLogKeepsTheNewest3000() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        LogHistoryStore store = new LogHistoryStore(app);
        // The history store is shared app state, so it is cleared before writing and again after
        // counting, before the asserts, so even a failing run leaves no rows behind.
        store.clearHistory();
        // Writing 3001 logs with action ids 1 to 3001 goes one row past the cap. If the newest
        // rows are kept, exactly the row with id 1 is dropped.
        for (int n = 1; n <= 3001; n++) {
            JmlUtil.writeLifeLog(app, new ActionLogRequest.ActionLogBuilder(n).setDispId(5).build());
        }
        int count = 0;
        boolean first = false;
        // loadHistory yields ApiRequest items, so only ActionLogRequest rows are counted, and
        // first records whether id 1 survived.
        for (ApiRequest log : store.loadHistory()) {
            if (log instanceof ActionLogRequest) {
                count++;
                first |= ((ActionLogRequest) log).getActionId() == 1;
            }
        }
        store.clearHistory();
        assertEquals(3000, count);
        assertFalse("the oldest goes", first);
    }

    /** The site message shown over the app. */
    private static AlertDialog siteMessage() {
        // Returns the latest dialog only while it is showing and its positive button carries the
        // fixed label. Any other dialog, or none, gives null, so callers can poll until it
        // appears.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && d.getButton(DialogInterface.BUTTON_POSITIVE) != null
                && "表示".contentEquals(d.getButton(DialogInterface.BUTTON_POSITIVE).getText()) ? d : null;
    }

    private static void offline(AppStart host) {
        // With the active network info set to null, getActiveNetworkInfo returns null, as it does
        // when the device has no connection.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }
}
