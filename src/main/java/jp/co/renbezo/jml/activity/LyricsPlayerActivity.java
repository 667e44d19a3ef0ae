/*
 * Standalone lyrics screen opened from a data URI. onCreate either defers to the main screen while
 * the terms are still pending, or builds one LyricsDisplayFragment whose arguments carry a display
 * mode and a lyrics ID parsed from the URI. The fragment and other listeners register through
 * addListener, which starts and binds the music service the first time it is needed. Service
 * connection and loss are passed to every registered listener, and onDestroy unbinds. onLinkOpened
 * fills the header title and artist.
 */
package jp.co.renbezo.jml.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.container.LyricsDisplayFragment;
import jp.co.renbezo.jml.container.TabFragment;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.service.MusicPlayerService;
import jp.co.renbezo.jml.util.JmlUtil;
import jp.co.renbezo.jml.util.TermsChecker;

/**
 * 歌詞単独表示画面。
 * データURI(xgi-js-jml://navigation?view=showLyric&amp;slc=歌詞ID)の歌詞、または file: URI の曲を
 * LyricsDisplayFragment で表示する(曲のファイルがなければ showFileError で知らせる)。
 * 利用規約に未同意の場合は、URIを保存してメイン画面(利用規約画面)へ移り、同意後にメイン画面から再度起動される。
 * 歌詞プレーヤーには、メイン画面と同じく音楽再生サービスを接続して渡す。
 */
public class LyricsPlayerActivity extends FragmentActivity implements PageEventListener, MusicServiceConnection {

    /**
     * The same tag is used to add the fragment and to find it again in onBackPressed.
     */
    private static final String TAG_LYRICS_DISPLAY = LyricsDisplayFragment.class.getSimpleName();

    /** 広告エリア */
    private FrameLayout adLayout;
    private TextView titleText;
    private TextView artistText;
    private MusicPlayerService musicPlayerService;
    /**
     * True only while a bindService call has succeeded and onDestroy has not yet unbound; it keeps
     * addListener from binding twice.
     */
    private boolean serviceBound;
    private List<MusicServiceListener> listeners = new ArrayList<MusicServiceListener>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri data = getIntent().getData();
        // 利用規約の同意前は、同意後に開けるようURIを保存してメイン画面へ
        if (TermsChecker.needsAcceptance(getApplicationContext())) {
            AppPreferences.setLyricsPlayerActivityIntentData(getApplicationContext(),
                    data == null ? null : data.toString());
            startActivity(new Intent(getApplicationContext(), MainTabActivity.class));
            // finish and return happen before setContentView, so none of the views exist on this
            // path.
            finish();
            return;
        }

        setContentView(R.layout.lyrics_player_activity);
        adLayout = (FrameLayout) findViewById(R.id.layout_ad);
        titleText = (TextView) findViewById(R.id.textView_title);
        artistText = (TextView) findViewById(R.id.textView_artist);

        // Only on first creation: after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            long lyricsId = -1L;
            // A missing or non-numeric slc, or a view other than showLyric, leaves lyricsId at -1;
            // for example, slc=abc throws NumberFormatException and falls back to -1.
            if (data != null && "showLyric".equals(data.getQueryParameter("view"))) {
                try {
                    lyricsId = Long.parseLong(data.getQueryParameter("slc"));
                } catch (NumberFormatException e) {
                    lyricsId = -1L;
                }
            }
            Bundle arguments = new Bundle();
            arguments.putInt("KEY_CONTAINER_ID", R.id.tab_lyrics_player);
            // A file: URI takes priority over the lyric query and its path goes to the fragment;
            // the lyrics ID is still passed along and is -1 unless the URI also carried a valid
            // slc.
            if (data != null && "file".equals(data.getScheme())) {
                // 表示モード2: 曲ファイル指定
                arguments.putInt("KEY_DISPLAY_MODE", 2);
                arguments.putString("KEY_MUSIC_PATH", data.getPath());
            } else {
                // 表示モード1: 歌詞ID指定
                arguments.putInt("KEY_DISPLAY_MODE", 1);
            }
            arguments.putLong("KEY_LYRICS_ID", lyricsId);
            Fragment fragment = Fragment.instantiate(this, LyricsDisplayFragment.class.getName(), arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_lyrics_player, fragment, TAG_LYRICS_DISPLAY)
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only what was bound; the service itself keeps running, because it was also
        // started with startService.
        if (serviceBound) {
            unbindService(this);
            serviceBound = false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        musicPlayerService = ((MusicPlayerService.LocalBinder) service).getService();
        // Listeners added before the connection receive their onServiceReady here.
        for (MusicServiceListener l : listeners) {
            l.onServiceReady(musicPlayerService);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        musicPlayerService = null;
        for (MusicServiceListener l : listeners) {
            l.onServiceLost();
        }
    }

    @Override
    public void addListener(MusicServiceListener listener) {
        listeners.add(listener);
        // A listener added after the connection is told at once, so every listener sees
        // onServiceReady whether it arrived before or after the connection.
        if (musicPlayerService != null) {
            listener.onServiceReady(musicPlayerService);
        } else if (!serviceBound && !((!JmlUtil.isOsVersionCurrent(this) || !JmlUtil.isAppVersionCurrent(this))
                && JmlUtil.hasPassedDeadline(this))) {
            // メイン画面と同じく、サポート期限切れでなければ音楽再生サービスを開始して接続する
            Intent intent = MusicPlayerService.createServiceIntent(getApplicationContext());
            // Reached when no service is connected and none is bound yet. The service is skipped
            // only when support has lapsed, meaning the deadline has passed and either the OS or
            // the app version is not current. For example, an outdated app before the deadline
            // still starts it, while the same app after the deadline does not. startService runs
            // first so the service outlives the later unbind.
            startService(intent);
            // A false return leaves serviceBound false, so the next addListener tries to bind
            // again.
            serviceBound = bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void removeListener(MusicServiceListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_LYRICS_DISPLAY);
        // The fragment's own stack gets the first chance; the activity handles back only when the
        // fragment pops nothing.
        if (fragment instanceof TabFragment && ((TabFragment) fragment).popFragment(true)) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * 広告エリアを画面のレイアウトに戻す
     */
    public void attachAdLayout() {
        if (adLayout == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) adLayout.getParent();
        // A view can have only one parent, so the ad view is detached from wherever it sits before
        // it is added to the main layout.
        if (parent != null) {
            parent.removeView(adLayout);
        }
        ((LinearLayout) findViewById(R.id.linearLayout_main)).addView(adLayout);
    }

    /**
     * 再生できないファイルを通知する
     * @param path ファイルパス
     */
    public void showFileError(String path) {
        Toast.makeText(getApplicationContext(), getString(R.string.lyrics_player_file_error, path),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onLinkOpened(String title, String subtitle, String summary) {
        // The header title and subtitle follow the page the fragment has opened.
        titleText.setText(title);
        artistText.setText(subtitle);
    }

    @Override
    public void onPageSelected(int pos) {
    }

    @Override
    public void onUrlRemoved(String removingUrl) {
    }

    @Override
    public void onPageRemoved(int pos) {
    }
}
