package jp.co.renbezo.jml.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.SplashActivity;
import jp.co.renbezo.jml.service.MusicPlayerService;
import jp.co.renbezo.stub.server.StubServer;
import jp.co.renbezo.stub.twitter.TwitterStandInServer;

/**
 * The start: runs the app on the Robolectric host as a phone would, and writes each screen that shows
 * as a PNG. It does the host's part only: the backend stand-in on this machine, a few small songs in
 * the MediaStore stand-in, the launcher intent, the main looper, the activities and services the app
 * starts, the WebView's page loads, and the user's tap on the terms' agree button when asked.
 *
 * <pre>mvn -B test -Dtest=AppStart -Dstart.shots=target/start [-Dstart.agree=true]</pre>
 *
 * Tests drive the app through the same host: {@link #launch()}, {@link #step()}, {@link #waitFor}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Static so it outlives a test: once bound to the configured port it is reused by every later
     * test in the JVM instead of binding the port again.
     */
    private static StubServer server;
    private static TwitterStandInServer twitter;

    public final Application app = RuntimeEnvironment.getApplication();
    /** the activities the app started, the top last */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * One controller per service class, so a second start of the same class reaches the running
     * instance, and a stop removes it by class.
     */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** intents that leave the app (browser, store, other apps) */
    public final List<Intent> outside = new ArrayList<>();
    /**
     * Key of the last page each WebView was answered for, so loadPages calls the client callbacks
     * once per new page rather than on every step.
     */
    private final Map<WebView, String> loaded = new HashMap<>();
    /** the last start id handed to each running service */
    private final Map<Class<?>, Integer> startIds = new HashMap<>();
    /**
     * Receivers already handed the connectivity broadcast; Set.add returns false for a known one,
     * so each receiver is told once.
     */
    private final java.util.Set<android.content.BroadcastReceiver> told = new java.util.HashSet<>();
    /**
     * Null until start() sets it; step writes screens only when it is set, so tests that call
     * launch and step directly write none.
     */
    private File shots;
    private int shotCount;
    /**
     * Compared by identity, so each new top activity is written once even if step runs many times
     * while it stays on top.
     */
    private Activity lastShot;

    @Test
    public void start() throws Exception {
        // An absent or empty property falls back to the default directory.
        String dir = System.getProperty("start.shots");
        shots = new File(dir == null || dir.isEmpty() ? "target/start" : dir);
        launch();
        // The result is not checked here; agree() waits again and throws if the button never
        // shows.
        waitFor(() -> agreeButton() != null, 15000);
        if (Boolean.getBoolean("start.agree")) {
            agree();
        }
        // Lets the screen that follows the terms settle before the final shot.
        idleFor(5000);
        shot(top().getClass().getSimpleName());
        System.out.println("start: screens written to " + shots.getAbsolutePath());
    }

    /** The backend stand-in (once per JVM, on the port of the settings), songs, and the launcher intent. */
    public AppStart launch() throws IOException {
        // The backend must be listening before any app code runs and calls it.
        server();
        // Reset before any activity or service can open the database through the process-wide
        // helper.
        freshProcess();
        // The provider must be registered before addSong inserts its rows through the content
        // resolver.
        MediaStoreFixture.register();
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // Three songs, two sharing artist and album; durations are in milliseconds.
        MediaStoreFixture.addSong(app, music, "さくら色の朝", "ミナト", "はじまり", 185000);
        MediaStoreFixture.addSong(app, music, "Blue Harbor", "Tide Lines", "Harbor", 210000);
        MediaStoreFixture.addSong(app, music, "夜明けのうた", "ミナト", "はじまり", 242000);
        // the music service the app binds to: its binder, as the system would hand it over
        Intent playerIntent = MusicPlayerService.createServiceIntent(app);
        // The service is built and created here, before any activity, and its onBind binder is
        // registered so the app's bindService connects to this same instance.
        ServiceController<? extends Service> player = service(playerIntent);
        shadowOf(app).setComponentNameAndServiceForBindService(playerIntent.getComponent(),
                player.get().onBind(playerIntent));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The launcher activity is taken from the manifest through the package manager and set as
        // the intent's component, as the home screen would send it.
        ActivityInfo info = app.getPackageManager().resolveActivity(launcher, 0).activityInfo;
        launcher.setComponent(new ComponentName(info.packageName, info.name));
        open(SplashActivity.class, launcher);
        return this;
    }

    /**
     * A new process, as the phone starts one for the app: the app's process-wide database helper
     * starts empty (the host keeps classes loaded between tests, and the helper would keep the
     * database of an earlier test open).
     */
    public static void freshProcess() {
        // the runtime's JNI class references, set up on the main thread as the phone's zygote does
        // before any app thread decodes a bitmap from a file
        try {
            // A 1x1 PNG is written to a temp file, decoded once on this thread, then deleted; only
            // the decode matters, the image is thrown away.
            File png = File.createTempFile("preload", ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            android.graphics.BitmapFactory.decodeFile(png.getPath());
            png.delete();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try {
            // Reflection clears the static field instance of the helper; a renamed class or field
            // ends the launch with IllegalStateException.
            java.lang.reflect.Field helper = Class.forName("jp.co.renbezo.jml.db.MusicDatabaseHelper")
                    .getDeclaredField("instance");
            helper.setAccessible(true);
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The backend stand-in on the port of the settings, started once per JVM (tests of the lower layers use it too). */
    public static synchronized StubServer server() throws IOException {
        // Synchronized with the null check, so only the first caller starts the server and all
        // later ones get the same instance.
        if (server == null) {
            server = StubServer.start(Integer.parseInt(
                    RuntimeEnvironment.getApplication().getString(R.string.api_server_port)));
        }
        return server;
    }

    /** The Twitter stand-in on the port of the setting url_twitter_oauth_base, started once per JVM. */
    public static synchronized TwitterStandInServer twitter() throws IOException {
        if (twitter == null) {
            twitter = TwitterStandInServer.start(new URL(
                    RuntimeEnvironment.getApplication().getString(R.string.url_twitter_oauth_base)).getPort());
        }
        return twitter;
    }

    /** The top activity. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** One turn of the host: the main looper, then what the app asked the system for. */
    public void step() {
        // Runs every task already due on the main looper before the host looks at what the app
        // asked for.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication sa = shadowOf(app);
        for (ShadowApplication.Wrapper w : sa.getRegisteredReceivers()) {
            // the network state is sticky: the system hands it to each receiver as it registers
            if (w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION) && told.add(w.broadcastReceiver)) {
                w.broadcastReceiver.onReceive(w.context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
        Intent intent;
        // Start ids count up per class as on the system: the first start of a class gets 1, the
        // next 2, and startCommand receives that number.
        while ((intent = sa.getNextStartedService()) != null) {
            Class<?> cls = classOf(intent);
            startIds.merge(cls, 1, Integer::sum);
            service(intent).withIntent(intent).startCommand(0, startIds.get(cls));
        }
        // Self-stopped services are destroyed before explicit stops are read, so a service stopped
        // both ways is destroyed once; the remove below then finds null.
        stopSelfStopped();
        while ((intent = sa.getNextStoppedService()) != null) {
            // s is null when the class was stopped without ever being started or bound here.
            ServiceController<? extends Service> s = services.remove(classOf(intent));
            startIds.remove(classOf(intent));
            if (s != null) {
                s.destroy();
            }
        }
        // An intent that resolves to no class of the app goes to outside instead of onto the
        // stack.
        while ((intent = sa.getNextStartedActivity()) != null) {
            Class<? extends Activity> cls = activityClass(intent);
            if (cls == null) {
                outside.add(intent);
            } else {
                open(cls, intent);
            }
        }
        // Walks from the top down so removing index i doesn't shift the indices still to be
        // visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                ActivityController<? extends Activity> c = stack.remove(i);
                // After the removal, i equal to the size means the removed one was on top: only
                // the shown activity is paused and stopped first; e.g. with three activities,
                // index 2 finishing leaves size 2, equal to i.
                if (i == stack.size()) {
                    c.pause().stop();
                }
                c.destroy();
                // The activity that becomes top again goes through restart and resume, as when the
                // one above it closes.
                if (i == stack.size() && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
            }
        }
        if (top() != null) {
            // Pages load before the shot, so a WebView's callbacks have run when its screen is
            // written.
            loadPages(top().getWindow().getDecorView());
            if (shots != null && top() != lastShot) {
                lastShot = top();
                shot(lastShot.getClass().getSimpleName());
            }
        }
    }

    /** Lets the host and the app's threads run for about ms of real time (and as much looper time). */
    public void idleFor(long ms) {
        // The condition never holds, so this always runs the full time and the false result is
        // dropped.
        waitFor(() -> false, ms);
    }

    /** Runs the host until the condition holds or ms of real time have passed; says whether it holds. */
    public boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // step runs before the first check, so even with ms of zero the host takes one turn.
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Each round moves the looper clock 50 ms and sleeps 20 ms of real time, so delayed
            // posts come due while the app's threads get real time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as not met.
                return false;
            }
        }
    }

    /** The terms screen's agree button, once it shows. */
    public View agreeButton() {
        View v = top() == null ? null : top().findViewById(R.id.btn_license_agree);
        // isShown also needs every ancestor visible, so a button laid out but hidden doesn't
        // count.
        return v != null && v.isShown() ? v : null;
    }

    /** The user's tap on the terms' agree button, once it shows; then the main screen comes back. */
    public AppStart agree() {
        // Gives up after 15 s, naming the activity that was on top.
        if (!waitFor(() -> agreeButton() != null, 15000)) {
            throw new IllegalStateException("no agree button on " + top());
        }
        agreeButton().performClick();
        // The result isn't checked; the method returns after 5 s even if the main screen never
        // comes.
        waitFor(() -> top() instanceof jp.co.renbezo.jml.activity.MainTabActivity, 5000);
        return this;
    }

    /** Writes the top activity's screen as target PNG name (native graphics). */
    public void shot(String name) {
        View decor = top().getWindow().getDecorView();
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // Measured and laid out at the full display size, so a decor not yet laid out is still
        // drawn at screen size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        shots.mkdirs();
        // The running count keeps files in the order shown, e.g. 01-SplashActivity.png, then
        // 02-....
        File file = new File(shots, String.format("%02d-%s.png", ++shotCount, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens cls for intent as the system would: an existing non-standard instance takes the
     * intent, otherwise a new instance goes on top.
     */
    private void open(Class<? extends Activity> cls, Intent intent) {
        for (int i = 0; i < stack.size(); i++) {
            // singleTask / singleTop: the running instance gets the intent
            ActivityController<? extends Activity> c = stack.get(i);
            // Standard-mode activities never match here and always get a new instance.
            if (c.get().getClass() == cls && launchMode(cls) != ActivityInfo.LAUNCH_MULTIPLE) {
                boolean shown = i == stack.size() - 1;
                if (!shown) {
                    // only the shown activity is paused and stopped; those under it are stopped already
                    stack.get(stack.size() - 1).pause().stop();
                }
                // Everything above the found instance is destroyed, leaving it on top.
                while (stack.size() > i + 1) {
                    stack.remove(stack.size() - 1).destroy();
                }
                // as the system does: a shown activity is paused for the intent, a hidden one comes back after it
                if (shown) {
                    c.pause().newIntent(intent).resume();
                } else {
                    c.newIntent(intent).restart().resume();
                }
                return;
            }
        }
        // A top that is already finishing is left alone here; step pauses, stops and destroys it
        // later.
        if (top() != null && !top().isFinishing()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        // setup drives the new activity through create, start and resume to visible.
        c.setup();
    }

    private int launchMode(Class<?> cls) {
        try {
            return app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            // An activity missing from the manifest is treated as standard.
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        ComponentName cn = intent.getComponent();
        // An implicit intent is resolved through the package manager; no match, or a match in
        // another package, gives null.
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri == null || !app.getPackageName().equals(ri.activityInfo.packageName)) {
                return null;
            }
            cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        // Turned into a class through classOf, so a component whose class can't be loaded also
        // gives null.
        return (Class<? extends Activity>) classOf(new Intent().setComponent(cn));
    }

    private Class<?> classOf(Intent intent) {
        try {
            // No component, or a class name not on the classpath, gives null.
            return intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * A started service that stopped itself (stopSelf(), or stopSelf(id) with its last start id) is
     * destroyed, as the system does; not the music service, which the activities keep bound.
     */
    private void stopSelfStopped() {
        // An explicit iterator lets entries be removed while walking the map.
        for (java.util.Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it
                = services.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Class<?>, ServiceController<? extends Service>> e = it.next();
            org.robolectric.shadows.ShadowService s = shadowOf(e.getValue().get());
            Integer last = startIds.get(e.getKey());
            // last is null for a service never started, only bound. stopSelf(id) counts only for
            // the latest id: started twice (ids 1 and 2), stopSelf(1) keeps the service and
            // stopSelf(2) destroys it.
            if (last != null && !(e.getValue().get() instanceof MusicPlayerService) && s.isStoppedBySelf()
                    && (s.getStopSelfId() == 0 || s.getStopSelfId() == last)) {
                it.remove();
                startIds.remove(e.getKey());
                e.getValue().destroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(Intent intent) {
        // Built and created once per class; later calls return the same controller.
        Class<? extends Service> cls = (Class<? extends Service>) classOf(intent);
        ServiceController<? extends Service> s = services.get(cls);
        if (s == null) {
            s = Robolectric.buildService(cls, intent).create();
            services.put(cls, s);
        }
        return s;
    }

    /** The browser engine's part: a WebView given a new page loads it (or fails with no server). */
    private void loadPages(View view) {
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            ShadowWebView shadow = shadowOf(web);
            String url = shadow.getLastLoadedUrl();
            // For loadUrl the key is the URL; for loaded data it is the base URL or about:blank
            // plus the data's hash, so new data at the same URL counts as a new page.
            String key = url;
            if (shadow.getLastLoadDataWithBaseURL() != null) {
                url = shadow.getLastLoadDataWithBaseURL().baseUrl;
                key = url + shadow.getLastLoadDataWithBaseURL().data.hashCode();
            } else if (shadow.getLastLoadData() != null) {
                url = "about:blank";
                key = url + shadow.getLastLoadData().data.hashCode();
            }
            // Nothing is marked loaded while the WebView has no client, so the page is answered on
            // a later step once a client is set.
            if (key != null && !key.equals(loaded.get(web)) && shadow.getWebViewClient() != null) {
                loaded.put(web, key);
                // Only http and https URLs are checked; about:blank and other schemes always
                // finish.
                if (url.startsWith("http") && !reachable(url)) {
                    shadow.getWebViewClient().onReceivedError(web, -2, "net::ERR_CONNECTION_REFUSED", url);
                } else {
                    // Started, progress 100, then finished: the order the clients see on a phone
                    // for a page that loads.
                    shadow.getWebViewClient().onPageStarted(web, url, null);
                    if (shadow.getWebChromeClient() != null) {
                        shadow.getWebChromeClient().onProgressChanged(web, 100);
                    }
                    shadow.getWebViewClient().onPageFinished(web, url);
                }
            }
        } else if (view instanceof ViewGroup) {
            // Recurses so a WebView nested anywhere under the decor view is found.
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                loadPages(group.getChildAt(i));
            }
        }
    }

    private boolean reachable(String url) {
        android.net.NetworkInfo network = ((ConnectivityManager) app.getSystemService(
                android.content.Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no connected active network, the page fails without a connection attempt.
        if (network == null || !network.isConnected()) {
            return false;
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Timeouts keep an unreachable host from holding up the step for long.
            c.setConnectTimeout(2000);
            c.setReadTimeout(5000);
            // Any answer below 500, a 404 included, counts as reachable.
            boolean ok = c.getResponseCode() < 500;
            c.disconnect();
            return ok;
        } catch (IOException e) {
            return false;
        }
    }
}
