/*
 * Builds a fresh playback setup for the tests. withSongs resets the process, registers each title
 * as a 120000 ms song in the media store, syncs them into the app's library through MusicDao, and
 * only then creates MusicPlayerServiceV18 through Robolectric's service controller. play hands the
 * library's rows, in title_org_sort order, to the service as its play list and starts from one
 * path. current maps the playing path back to a bare title. Time moves only when idle, playToEnd
 * or waitFor runs the main looper, so song changes driven by playback need one of them after play.
 */
package jp.co.renbezo.jml.mymusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;

import jp.co.renbezo.jml.db.MusicDao;
import jp.co.renbezo.jml.service.MusicPlayerService;
import jp.co.renbezo.jml.service.MusicPlayerServiceV18;
import jp.co.renbezo.jml.start.AppStart;
import jp.co.renbezo.jml.start.MediaStoreFixture;

/**
 * The music service without the start, for the rules of playback: songs in the MediaStore stand-in,
 * the library scanned by the app's MusicDao, the service created as the system creates it.
 */
final class Player {

    /**
     * The Robolectric application of the running test; MusicDao, the songs and the queue of
     * started services all hang off it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<MusicPlayerServiceV18> controller;
    MusicPlayerService service;

    /** Songs of two minutes (artist ミナト, album はじまり), scanned into the library, and the service. */
    static Player withSongs(String... titles) throws Exception {
        // The process is reset first, so nothing from an earlier test survives into the library or
        // the service.
        AppStart.freshProcess();
        Player p = new Player();
        MediaStoreFixture.register();
        for (String title : titles) {
            // Every song gets the same artist, album and a length of 120000 ms (two minutes), so
            // the title is the only thing that tells the songs apart.
            MediaStoreFixture.addSong(p.app, dir(), title, "ミナト", "はじまり", 120000);
        }
        // The library is filled before start(), so the service is created over songs that are
        // already scanned.
        new MusicDao(p.app).syncMusicsWithMediaStore();
        p.start();
        return p;
    }

    static File dir() {
        return new File(Environment.getExternalStorageDirectory(), "Music");
    }

    static String path(String title) {
        // Songs live as "<title>.wav" under the external storage's Music folder; current()
        // reverses this by stripping ".wav".
        return new File(dir(), title + ".wav").getAbsolutePath();
    }

    void start() {
        // create() runs only onCreate; onStartCommand runs only when runStartedCommands feeds an
        // intent to this controller.
        controller = Robolectric.buildService(MusicPlayerServiceV18.class).create();
        service = controller.get();
    }

    /** The service destroyed and created again (the process restarted). */
    void restart() {
        // The old instance is destroyed before the field is replaced, so whatever survives the
        // restart must come from what the service stored, not from the object.
        controller.destroy();
        start();
    }

    /** The library in title order as the play list (as the song list hands it over), playing from first. */
    void play(String first) {
        // Only rows with musicfile_exist = 1, with the path aliased as "path", in title_org_sort
        // order; this order is the play order the service gets.
        Cursor songs = new MusicDao(app).queryMusicContent(new String[] {"_id", "musicfile_path as path"},
                "musicfile_exist = 1", null, null, null, "title_org_sort", null);
        service.setPlaylist(songs, "PlayerTest");
        // The item is chosen by its full path before play, so play starts from that song rather
        // than the list's first row.
        service.changePlayItem(path(first));
        service.play();
    }

    String current() {
        String path = service.getCurrentPlayItem();
        // Null when nothing is current; otherwise, for example, ".../Music/Blue Harbor.wav"
        // becomes "Blue Harbor".
        return path == null ? null : new File(path).getName().replace(".wav", "");
    }

    /** Lets the song play to its end (the media player's clock runs). */
    void playToEnd() {
        // Seeks to 100 ms before the end (119900 ms for a 120000 ms song); the 10 ms idle lets the
        // seek take effect and the 300 ms idle runs past the end and through the completion that
        // follows.
        service.seek(service.getDuration() - 100);
        idle(10);
        idle(300);
    }

    /** The services the app started (widget buttons, media buttons) run their commands. */
    void runStartedCommands() {
        Intent intent;
        // Drains the whole queue; intents for any other component are taken off the queue and
        // dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(MusicPlayerServiceV18.class.getName())) {
                // Every intent is delivered with flags 0 and start id 1.
                controller.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits (real time) for the shift thread and the players' threads. */
    boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 20 ms, about two seconds of real time; the main looper is drained
        // before each check so results posted by other threads are delivered. False means the
        // condition never held.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
