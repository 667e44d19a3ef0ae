/*
 * Shows a usage statistics screen: a contact UUID, install date, lyric view, music file, listen
 * and lyric-linked counts, the last automatic search date and a running total of listening time,
 * plus three buttons that call into the hosting MainTabActivity. Counts are computed on
 * low-priority background threads and posted back through the fragment's Handler. The listening
 * total is refreshed by a one-second timer thread that runs only while MusicPlayerService reports
 * playback; the service listener and a broadcast receiver start and stop it. MainTabActivity
 * callbacks move a SyncState field between idle, media scan, music update and two link modes, and
 * updateLinkUiState rebuilds buttons and progress text from whichever services are running,
 * binding to LyricsLinkService to read its progress. Listeners and the receiver are added in
 * onCreate and onResume and removed in onPause and onDestroy, and each view access is null-checked
 * because onDestroyView clears the view fields.
 */
package jp.co.renbezo.jml.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.activity.MusicServiceConnection;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.db.LyricsDBManager;
import jp.co.renbezo.jml.db.MusicDao;
import jp.co.renbezo.jml.loader.SingleTouchListener;
import jp.co.renbezo.jml.service.LyricsLinkService;
import jp.co.renbezo.jml.service.MusicInfoUpdateService;
import jp.co.renbezo.jml.service.MusicPlayerService;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.JmlUtil;

public class MyDataFragment extends BaseScreenFragment
    implements ServiceConnection, View.OnClickListener, MainTabActivity.MusicInfoListener {

    /**
     * Records which background job the progress area is showing. The callbacks move it from None
     * to MediaScan to UpdateMusic, or into a link mode, and onLyricsLinkFinished returns it to
     * None. The field holding it starts as null and gets its first value when updateLinkUiState
     * runs in onResume.
     */
    private enum SyncState {
        /** None */
        None,
        /** Media scanning */
        MediaScan,
        /** update music files */
        UpdateMusic,
        /** lyrics link all link */
        AllLinkLyrics,
        /** lyrics link new music */
        NewLinkLyrics
    }

    /**
     * One instance is shared by all three buttons and detached from each of them in onDestroyView.
     */
    private final SingleTouchListener touchListener = new SingleTouchListener();
    /** MusicServiceListener */
    private MusicServiceConnection.MusicServiceListener mActivityListener;
    /** LyricsLinkService */
    private LyricsLinkService mLyricsLinkService;
    /** PlayerReceiver */
    private PlayerReceiver mPlayerReceiver;
    /** Refresh thread handler */
    final Handler handler = new Handler();
    /** Refresh thread status */
    private AtomicBoolean refreshing = new AtomicBoolean(false);
    /** Refresh thread */
    private volatile Thread refreshThread;
    /** MusicPlayerService */
    private MusicPlayerService musicPlayerService;
    /** SyncState */
    private SyncState state;

    /**
     * These view fields are bound in createContentView and cleared in onDestroyView; each use
     * checks for null because callbacks and posted updates can arrive while no view exists.
     */
    private TextView contactNumberText;
    private TextView installDateText;
    private TextView lyricViewCountText;
    private TextView musicCountText;
    private TextView listeningTotalText;
    private TextView musicListeningCountText;
    private TextView linkedLyricSyncCountText;
    private TextView lastAutoSearchDateText;
    private TextView searchProgressText;
    private View progressBar;
    private Button localScanButton;
    private Button lyricAllButton;
    private Button lyricNewButton;

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAdVisible(false);
        setTitle(JmlApplication.getAppContext().getString(R.string.title_mydata));
        FragmentActivity activity = getActivity();
        // The player-service listener is installed only when the host implements
        // MusicServiceConnection, and only once per fragment instance because the field is checked
        // first.
        if (activity instanceof MusicServiceConnection) {
            // Service connect
            if (mActivityListener == null) {
                mActivityListener = new MusicServiceConnection.MusicServiceListener() {
                    @Override
                    public void onServiceReady(MusicPlayerService service) {
                        musicPlayerService = service;
                        // Matches the timer to the current play state on connection, so a track
                        // already playing when the service becomes ready starts the refresh ticks.
                        if (service.isPlay()) {
                            startRefreshTimer();
                        } else {
                            stopRefreshTimer();
                        }
                    }

                    @Override
                    public void onServiceLost() {
                        // Without a service there is no running play time to add, so the timer
                        // stops before the reference is cleared.
                        stopRefreshTimer();
                        musicPlayerService = null;
                    }
                };
                ((MusicServiceConnection) activity).addListener(mActivityListener);
            }
        }

        // Registered on the activity once per fragment and unregistered in onDestroy; play-status
        // changes start or stop the timer and play-item changes recount listens.
        if (mPlayerReceiver == null) {
            mPlayerReceiver = new PlayerReceiver();
            // Register Intent
            IntentFilter intentFilter = new IntentFilter();
            intentFilter
                .addAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_PLAYSTATUS");
            intentFilter.addAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_PLAYITEM");
            getActivity().registerReceiver(mPlayerReceiver, intentFilter);
        }
    }

    /**
     * Build the content view of the my data screen.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // The elapsed time is only written to the verbose log.
        long start = System.currentTimeMillis();
        View layout = inflater.inflate(R.layout.mydata, container, false);

        contactNumberText = (TextView) layout.findViewById(R.id.textView_contact_number);
        installDateText = (TextView) layout.findViewById(R.id.textView_install_date);
        lyricViewCountText = (TextView) layout.findViewById(R.id.textView_lyric_view_count);
        musicCountText = (TextView) layout.findViewById(R.id.textView_music_count);
        listeningTotalText = (TextView) layout.findViewById(R.id.textView_listening_total);
        musicListeningCountText = (TextView) layout
            .findViewById(R.id.textView_music_listening_count);
        linkedLyricSyncCountText = (TextView) layout
            .findViewById(R.id.textView_linked_lyric_sync_count);
        lastAutoSearchDateText = (TextView) layout.findViewById(R.id.textView_last_auto_search_date);
        searchProgressText = (TextView) layout.findViewById(R.id.textView_search_progress);
        progressBar = layout.findViewById(R.id.ProgressBar);

        localScanButton = (Button) layout.findViewById(R.id.button_local_scan);
        /** Local indexing */
        if (localScanButton != null) {
            // The scan button starts disabled while AndroidUtil.isExternalVolumeReady returns
            // true, the same condition updateLinkUiState displays as a media scan.
            localScanButton.setEnabled(!AndroidUtil.isExternalVolumeReady(getActivity()));
            localScanButton.setOnClickListener(this);
            localScanButton.setOnTouchListener(touchListener);
        }

        lyricAllButton = (Button) layout.findViewById(R.id.button_lyric_all);
        /** Lyric correspondence all tracks */
        if (lyricAllButton != null) {
            lyricAllButton.setOnClickListener(this);
            lyricAllButton.setOnTouchListener(touchListener);
        }

        lyricNewButton = (Button) layout.findViewById(R.id.button_lyric_new);
        /** Lyric correspondence difference only track */
        if (lyricNewButton != null) {
            lyricNewButton.setOnClickListener(this);
            lyricNewButton.setOnTouchListener(touchListener);
        }

        DebugLog.logVerbose("", "onCreateMainView time:" + (System.currentTimeMillis() - start)
            + "ms");
        return layout;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        long start = System.currentTimeMillis();
        super.onResume();

        // Registered under this fragment's tag so that onPause removes exactly this entry; while
        // registered, the activity's scan, update and link callbacks below drive the progress
        // area.
        FragmentActivity activity = getActivity();
        if (activity instanceof MainTabActivity) {
            ((MainTabActivity) activity).addMusicInfoListener(getTag(), this);
        }

        // Restore UI state
        updateLinkUiState();

        // Updating My Data State
        updateStats();

        // onPause stopped the timer, so it is restarted here if playback went on while the
        // fragment was paused.
        if ((musicPlayerService != null) && musicPlayerService.isPlay()) {
            startRefreshTimer();
        }

        DebugLog.logVerbose("", "onResume time:" + (System.currentTimeMillis() - start) + "ms");
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // Unregistering by tag mirrors the registration in onResume, so no callbacks reach a
        // paused fragment.
        FragmentActivity activity = getActivity();
        if (activity instanceof MainTabActivity) {
            ((MainTabActivity) activity).removeMusicInfoListener(getTag());
        }

        // stop timer
        stopRefreshTimer();

        // Disconnect service
        if (mLyricsLinkService != null) {
            // Only unbinds after a connection completed. The bindService call in updateLinkUiState
            // uses flag 0, so that binding did not create the service.
            JmlApplication.getAppContext().unbindService(this);
            mLyricsLinkService = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // With the references cleared, posted updates and activity callbacks that arrive after the
        // view is gone fall through their null checks.
        contactNumberText = null;
        installDateText = null;
        lyricViewCountText = null;
        musicCountText = null;
        listeningTotalText = null;
        musicListeningCountText = null;
        linkedLyricSyncCountText = null;
        lastAutoSearchDateText = null;
        searchProgressText = null;
        progressBar = null;

        if (localScanButton != null) {
            localScanButton.setOnClickListener(null);
            localScanButton.setOnTouchListener(null);
            localScanButton = null;
        }

        if (lyricAllButton != null) {
            lyricAllButton.setOnClickListener(null);
            lyricAllButton.setOnTouchListener(null);
            lyricAllButton = null;
        }

        if (lyricNewButton != null) {
            lyricNewButton.setOnClickListener(null);
            lyricNewButton.setOnTouchListener(null);
            lyricNewButton = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        Activity activity = getActivity();
        // The receiver was registered on the activity, so it can only be unregistered while
        // getActivity still returns that activity.
        if (activity != null) {
            if (mPlayerReceiver != null) {
                activity.unregisterReceiver(mPlayerReceiver);
                mPlayerReceiver = null;
            }
        }

        // Removes the same listener object added in onCreate and drops the service reference, so a
        // later onServiceReady cannot reach this fragment.
        if (activity instanceof MusicServiceConnection) {
            musicPlayerService = null;
            ((MusicServiceConnection) activity).removeListener(mActivityListener);
            mActivityListener = null;
        }

        // stop timer
        stopRefreshTimer();

        super.onDestroy();
    }

    /**
     * Update my data information 
     */
    private void updateStats() {
        // User UUID
        if (contactNumberText != null) {
            // An empty or missing id is replaced with a fixed UUID-shaped string of the standard
            // 36 characters, so the split below has enough characters.
            String uuid = JmlUtil.getUuid(JmlApplication.getAppContext());
            if ((uuid == null) || (uuid.length() <= 0)) {
                uuid = "00000000-0000-0000-0000-000000000000";
            }

            try {
                // Splits the id onto two lines of 18 characters. For a 36-character 8-4-4-4-12
                // UUID the first line ends before the third hyphen and the second starts with it.
                // A value shorter than 18 makes substring throw and the catch leaves it on one
                // line; lengths from 18 to 35 give overlapping halves.
                String text = uuid.substring(0, 18) + "\n";
                text += uuid.substring(uuid.length() - 18);
                uuid = text;
            } catch (Exception e) {
            // no handle
            }

            contactNumberText.setText(uuid);
        }

        // InstallDate
        if (installDateText != null) {
            // The install time from AppPreferences is passed to Date as epoch milliseconds and
            // shown as a date only, in the default time zone of SimpleDateFormat.
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
            Date date = new Date(AppPreferences.getAppInstallTime(JmlApplication.getAppContext()));
            String stringDate = format.format(date);
            installDateText.setText(stringDate);
        }

        // lyrics viewing count
        updateLyricViewCount();

        // music file count
        updateMusicCount();

        // music listening count
        updateListenCount();

        // linked lyric music count
        updateLyricSyncCount();

        // last autosearch date
        updateLastAutoSearchDate();

        // listeningTime...
        updateListeningTime();
    }

    /**
     * Update lyrics browsing count information 
     */
    private void updateLyricViewCount() {
        // Shows the calculating text at once, then counts on a background thread so that the
        // database query does not block the handler's thread.
        if (lyricViewCountText != null) {
            lyricViewCountText.setText(JmlApplication.getAppContext().getString(
                R.string.list_linked_lyric_sync_calculate));
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    long start = System.currentTimeMillis();
                    LyricsDBManager dbManager = new LyricsDBManager(JmlApplication.getAppContext());
                    // Reads the total lyric play count from the lyrics database, capped at
                    // 9,999,999 by clampCount.
                    final long count = clampCount(dbManager.getTotalPlayCount());
                    DebugLog.logVerbose("", "viewlyric time:" + (System.currentTimeMillis() - start));

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the write if the fragment was paused while counting; the field
                            // check covers a view that has been destroyed.
                            if (isResumed()) {
                                if (lyricViewCountText != null) {
                                    String msg = "" + count;
                                    lyricViewCountText.setText(msg);
                                }
                            }
                        }
                    });
                }
            });
            // Priority 1 equals Thread.MIN_PRIORITY, so the count yields to normal work.
            thread.setPriority(1);
            thread.start();
        }
    }

    /**
     * Update music information
     */
    private void updateMusicCount() {
        // Same pattern as updateLyricViewCount, counting the music rows that MusicDao reports as
        // existing; onUpdateFinished calls it again after a library update.
        if (musicCountText != null) {
            musicCountText.setText(JmlApplication.getAppContext().getString(
                R.string.list_linked_lyric_sync_calculate));
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    long start = System.currentTimeMillis();
                    MusicDao musicDao = new MusicDao(JmlApplication.getAppContext());
                    final long count = clampCount(musicDao.getExistCount());
                    DebugLog.logVerbose("", "musicfile time:" + (System.currentTimeMillis() - start));

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isResumed()) {
                                if (musicCountText != null) {
                                    String msg = "" + count;
                                    musicCountText.setText(msg);
                                }
                            }
                        }
                    });
                }
            });
            thread.setPriority(1);
            thread.start();
        }
    }

    /**
     * Update music listening information 
     */
    private void updateListenCount() {
        // Same background pattern, summing play counts from MusicDao; PlayerReceiver calls it
        // again when the playing item changes.
        if (musicListeningCountText != null) {
            musicListeningCountText.setText(JmlApplication.getAppContext().getString(
                R.string.list_linked_lyric_sync_calculate));
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    long start = System.currentTimeMillis();
                    MusicDao musicDao = new MusicDao(JmlApplication.getAppContext());
                    final long count = clampCount(musicDao.getTotalPlayCount());
                    DebugLog.logVerbose("", "listenmusic time:" + (System.currentTimeMillis() - start));

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Unlike the two counters above, this write depends only on the view
                            // field and not on isResumed, so a paused fragment whose view still
                            // exists receives it.
                            if (musicListeningCountText != null) {
                                String msg = "" + count;
                                musicListeningCountText.setText(msg);
                            }
                        }
                    });
                }
            });
            thread.setPriority(1);
            thread.start();
        }
    }

    /**
     * Update lyrics linked music information 
     */
    private void updateLyricSyncCount() {
        // Counts music with linked lyrics. It is called from onUpdateFinished, from
        // onUpdateProgress for each non-zero index and from onLyricsLinkFinished; each call starts
        // its own thread, and the last one to post sets the text.
        if (linkedLyricSyncCountText != null) {
            linkedLyricSyncCountText.setText(JmlApplication.getAppContext().getString(
                R.string.list_linked_lyric_sync_calculate));
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    long start = System.currentTimeMillis();
                    MusicDao musicDao = new MusicDao(JmlApplication.getAppContext());
                    final long count = clampCount(musicDao.countMusicsWithLyrics());
                    DebugLog.logVerbose("", "lyricsync time:" + (System.currentTimeMillis() - start));

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (linkedLyricSyncCountText != null) {
                                String msg = "" + count;
                                linkedLyricSyncCountText.setText(msg);
                            }
                        }
                    });
                }
            });
            thread.setPriority(1);
            thread.start();
        }
    }

    /**
     * Update latest lyrics link information.
     */
    private void updateLastAutoSearchDate() {
        if (lastAutoSearchDateText != null) {
            String date;
            long time = AppPreferences.getAppLastAutosearchTime(JmlApplication.getAppContext());
            // Zero is shown as a dashed pattern with the same layout as the formatted date,
            // instead of being formatted as the epoch date.
            if (time == 0) {
                date = "----/--/-- --:--";
            } else {
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                date = format.format(new Date(time));
            }
            lastAutoSearchDateText.setText(date);
        }
    }

    /**
     * Create duration information string from seconds.
     * 
     * @param totalSec second
     * @return Information string "4 digits : 2 digits : 2 digits" format
     */
    private String formatDuration(final long totalSec) {
        // second
        long sec = totalSec % 60;
        // minute
        long min = (totalSec / 60) % 60;
        // hour (4 digits)
        long hour = (totalSec / (60 * 60)) % 10000;

        // Example: 3725 seconds gives sec 5, min 62 % 60 = 2 and hour 1, shown as "0001:02:05".
        // Hours wrap modulo 10000, so 36,000,000 seconds (10000 hours) shows as "0000:00:00".
        return String.format("%04d:%02d:%02d", hour, min, sec);
    }

    /**
     * Update of viewing time information. 
     */
    private void updateListeningTime() {
        // Runs on the handler's thread, from updateStats in onResume and from each refresh-timer
        // tick; the total includes the current session while the player service is connected.
        if (listeningTotalText != null) {
            // duration[seconds]
            final long total = getListeningTotal();
            listeningTotalText.setText(formatDuration(total));
        }
    }

    /**
     * Activate the viewing time text update timer.
     */
    private void startRefreshTimer() {
        // Holds the fragment's lock so that start, stop and getListeningTotal see the thread
        // reference and the flag change together. While a thread exists, repeated calls only set
        // the flag again, so each start after a stop creates at most one new thread.
        synchronized (this) {
            refreshing.set(true);

            if (refreshThread == null) {
                refreshThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The condition is checked before each sleep. After a stop, the thread
                        // finishes its current sleep, posts one last update and then exits.
                        while (refreshing.get() && refreshThread == Thread.currentThread()) {
                            try {
                                // wait 1s
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                // An interrupt is only logged; the loop goes on, and the next
                                // condition check decides whether to stop.
                                Log.d(getClass().getSimpleName(), e.toString());
                            }
                            // Each tick posts a new update to the handler, so updateListeningTime
                            // reads the views on that thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateListeningTime();
                                }
                            });
                        }
                    }
                });
                refreshThread.start();
            }
        }
    }

    /**
     * Stop the viewing time text update timer 
     */
    private void stopRefreshTimer() {
        // Does not interrupt or join the thread. Clearing the reference and the flag makes it
        // leave its loop after its current sleep, and with no timer running both fields are simply
        // cleared again.
        synchronized (this) {
            refreshThread = null;
            refreshing.set(false);
        }
    }

    /**
     * Get total viewing time.
     * 
     * @return Watching time[seconds]
     */
    private long getListeningTotal() {
        synchronized (this) {
            // Adds the service's running play time to the persisted total, so the display advances
            // during playback; for example, 3600 stored seconds plus 125 running seconds gives
            // 3725.
            long total = 0;
            if (musicPlayerService == null) {
                total = AppPreferences.getTotalPlayTime(JmlApplication.getAppContext());
            } else {
                total =
                    AppPreferences.getTotalPlayTime(JmlApplication.getAppContext())
                        + musicPlayerService.getRunningPlayTime();
            }
            return total;
        }
    }

    /**
     * Limit of the maximum value of the number of display information in my data screen
     * 
     * @param value Number of display information
     * @return Clamp result
     */
    private long clampCount(long value) {
        // 7 digits limit
        final long maxCount = 9999999;
        // Values above seven digits are capped, so 12,345,678 becomes 9,999,999; smaller values,
        // negatives included, pass through unchanged.
        return (value > maxCount) ? maxCount : value;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Each button calls into the hosting MainTabActivity: scan calls refreshMediaLibrary,
        // all-tracks calls startLyricsLink and the difference button calls stopLyricsLink. Nothing
        // happens if another activity hosts the fragment.
        FragmentActivity activity = getActivity();
        switch (v.getId()) {
            case R.id.button_local_scan:
                if (activity instanceof MainTabActivity) {
                    ((MainTabActivity) activity).refreshMediaLibrary();
                }
                break;
            case R.id.button_lyric_all:
                if (activity instanceof MainTabActivity) {
                    ((MainTabActivity) activity).startLyricsLink();
                }
                break;
            case R.id.button_lyric_new:
                if (activity instanceof MainTabActivity) {
                    ((MainTabActivity) activity).stopLyricsLink();
                }
                break;
            default:
                break;
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * jp.co.renbezo.jml.activity.MainTabActivity.MusicInfoListener#onMediaRefresh(boolean)
     */
    @Override
    public void onMediaRefresh(boolean scannedChange) {
        // All buttons are disabled on every call, whatever the current state.
        if (localScanButton != null) {
            localScanButton.setEnabled(false);
        }

        if (lyricAllButton != null) {
            lyricAllButton.setEnabled(false);
        }

        if (lyricNewButton != null) {
            lyricNewButton.setEnabled(false);
        }

        // The status and state switch to media scan only from None, so a scan reported during a
        // music update or a link keeps that display; while state is still null the display is also
        // left alone.
        if (state == SyncState.None) {
            if (searchProgressText != null) {
                searchProgressText.setVisibility(View.VISIBLE);
                searchProgressText.setText("メディアスキャン中");
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            state = SyncState.MediaScan;
        }
    }

    /*
     * (non-Javadoc)
     * @see jp.co.renbezo.jml.activity.MainTabActivity.MusicInfoListener#onScanFinished()
     */
    @Override
    public void onScanFinished() {
        // nothing
    }

    /*
     * (non-Javadoc)
     * @see jp.co.renbezo.jml.activity.MainTabActivity.MusicInfoListener#onUpdateStarted()
     */
    @Override
    public void onUpdateStarted() {
        if (localScanButton != null) {
            localScanButton.setEnabled(false);
        }

        if (lyricAllButton != null) {
            lyricAllButton.setEnabled(false);
        }

        if (lyricNewButton != null) {
            lyricNewButton.setEnabled(false);
        }

        // A music update takes over from idle or scanning but not from a running lyric link, which
        // keeps its own progress text; the buttons above are disabled in every case.
        if (state == SyncState.None || state == SyncState.MediaScan) {
            if (searchProgressText != null) {
                searchProgressText.setVisibility(View.VISIBLE);
                searchProgressText.setText("楽曲情報更新中");
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            state = SyncState.UpdateMusic;
        }
    }

    /*
     * (non-Javadoc)
     * @see jp.co.renbezo.jml.activity.MainTabActivity.MusicInfoListener#onUpdateFinished()
     */
    @Override
    public void onUpdateFinished() {
        // While a link is running its progress display is kept; otherwise updateLinkUiState
        // recomputes the state and buttons from the running services.
        if (state != SyncState.AllLinkLyrics && state != SyncState.NewLinkLyrics) {
            updateLinkUiState();
        }

        // Number of files music updated.
        updateMusicCount();

        // linked lyric music count
        updateLyricSyncCount();
    }

    /*
     * (non-Javadoc)
     * @see
     * jp.co.renbezo.jml.activity.MainTabActivity.MusicInfoListener#onLyricsLinkModeChanged(boolean)
     */
    @Override
    public void onLyricsLinkModeChanged(boolean isAllLink) {
        // Disables every button, shows the mode label and the preparing text, and sets the
        // matching link state whatever the previous value was; onUpdateProgress later replaces the
        // preparing text with counts.
        if (localScanButton != null) {
            localScanButton.setEnabled(false);
        }

        if (lyricAllButton != null) {
            lyricAllButton.setEnabled(false);
        }

        if (lyricNewButton != null) {
            lyricNewButton.setEnabled(false);
        }

        if (lastAutoSearchDateText != null) {
            if (isAllLink) {
                lastAutoSearchDateText.setText("全曲紐付け中");
            } else {
                lastAutoSearchDateText.setText("差分紐付け中");
            }
        }

        if (searchProgressText != null) {
            searchProgressText.setVisibility(View.VISIBLE);
            searchProgressText.setText("紐付け準備中");
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (isAllLink) {
            state = SyncState.AllLinkLyrics;
        } else {
            state = SyncState.NewLinkLyrics;
        }
    }

    /*
     * (non-Javadoc)
     * @see jp.co.renbezo.jml.activity.MainTabActivity.MusicInfoListener#onUpdateProgress(int,
     * int, boolean, int)
     */
    @Override
    public void onUpdateProgress(int total, int index, boolean finished,
        int nowMode) {
        // Progress is applied only while idle or linking; during a scan or a music update the
        // callback is ignored, so it cannot overwrite that status.
        if (state == SyncState.AllLinkLyrics || state == SyncState.NewLinkLyrics
            || state == SyncState.None) {
            if (localScanButton != null) {
                // The buttons are enabled again only by the call whose finished flag is true.
                localScanButton.setEnabled(!finished);
            }

            if (lyricAllButton != null) {
                lyricAllButton.setEnabled(!finished);
            }

            if (lyricNewButton != null) {
                lyricNewButton.setEnabled(!finished);
            }

            // 1: all link mode
            if (nowMode == 1) {
                // Any mode other than 1 is treated as difference linking. The state changes only
                // when the date view exists, so with the view gone the state stays as it was.
                if (lastAutoSearchDateText != null) {
                    lastAutoSearchDateText.setText("全曲紐付け中");
                    state = SyncState.AllLinkLyrics;
                }
            } else {
                if (lastAutoSearchDateText != null) {
                    lastAutoSearchDateText.setText("差分紐付け中");
                    state = SyncState.NewLinkLyrics;
                }
            }

            if (searchProgressText != null) {
                searchProgressText.setVisibility(View.VISIBLE);
                // For example, index 12 and total 40 show "12曲 / 40曲".
                searchProgressText.setText(index + "曲 / " + total + "曲");
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            // At index 0 the recount is skipped; each later progress call starts another
            // background count.
            if (index != 0) {
                updateLyricSyncCount();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * jp.co.renbezo.jml.activity.MainTabActivity.MusicInfoListener#onLyricsLinkFinished()
     */
    @Override
    public void onLyricsLinkFinished() {
        // The state is reset first so that updateLinkUiState decides afresh from the running
        // services; the last search time is then read again from AppPreferences.
        state = SyncState.None;
        updateLinkUiState();
        updateLyricSyncCount();
        updateLastAutoSearchDate();
    }

    /**
     * Update UI state
     */
    private void updateLinkUiState() {
        // Checks in priority order: a running LyricsLinkService, then a running
        // MusicInfoUpdateService, then AndroidUtil.isExternalVolumeReady, and otherwise idle with
        // all buttons enabled.
        if (isLyricsLinkRunning()) {
            if (mLyricsLinkService == null) {
                Intent intent = new Intent(JmlApplication.getAppContext(),
                    LyricsLinkService.class);
                // When not yet bound, it binds with flag 0, which does not create the service, and
                // returns. onServiceConnected calls this method again, which then takes the branch
                // below.
                JmlApplication.getAppContext().bindService(intent, this, 0);
            } else {
                // The buttons stay enabled while a link runs that isStartedByUser reports false
                // for; only a user-started link locks them.
                boolean active = mLyricsLinkService.isStartedByUser();

                if (localScanButton != null) {
                    localScanButton.setEnabled(!active);
                }
                if (lyricAllButton != null) {
                    lyricAllButton.setEnabled(!active);
                }
                if (lyricNewButton != null) {
                    lyricNewButton.setEnabled(!active);
                }

                // 1: all link mode, 2: new music link mode
                switch (mLyricsLinkService.getLinkMode()) {
                    // Mode 1 is all-track linking and 2 is difference linking; any other value
                    // leaves the state and the date text unchanged.
                    case 1:
                        state = SyncState.AllLinkLyrics;
                        if (lastAutoSearchDateText != null) {
                            lastAutoSearchDateText.setText("全曲紐付け中");
                        }
                        break;
                    case 2:
                        state = SyncState.NewLinkLyrics;
                        if (lastAutoSearchDateText != null) {
                            lastAutoSearchDateText.setText("差分紐付け中");
                        }
                        break;
                    default:
                        break;
                }

                if (searchProgressText != null) {
                    searchProgressText.setVisibility(View.VISIBLE);
                    int total = mLyricsLinkService.getTotalCount();
                    // A negative total shows the preparing text; otherwise completed over total is
                    // shown, so 7 and 30 give "7曲 / 30曲".
                    if (total < 0) {
                        searchProgressText.setText("紐付け準備中");
                    } else {
                        int index = mLyricsLinkService.getCompleteCount();
                        searchProgressText.setText("" + index + "曲 / " + total + "曲");
                    }
                }

                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        } else if (isMusicInfoUpdateRunning()) {
            if (localScanButton != null) {
                localScanButton.setEnabled(false);
            }
            if (lyricAllButton != null) {
                lyricAllButton.setEnabled(false);
            }
            if (lyricNewButton != null) {
                lyricNewButton.setEnabled(false);
            }
            if (searchProgressText != null) {
                searchProgressText.setVisibility(View.VISIBLE);
                searchProgressText.setText("楽曲情報更新中");
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            state = SyncState.UpdateMusic;
        } else if (AndroidUtil.isExternalVolumeReady(JmlApplication.getAppContext())) {
            if (localScanButton != null) {
                localScanButton.setEnabled(false);
            }
            if (lyricAllButton != null) {
                lyricAllButton.setEnabled(false);
            }
            if (lyricNewButton != null) {
                lyricNewButton.setEnabled(false);
            }
            if (searchProgressText != null) {
                searchProgressText.setVisibility(View.VISIBLE);
                searchProgressText.setText("メディアスキャン中");
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            state = SyncState.MediaScan;
        } else {
            // Nothing is running: all buttons are enabled, and the progress views are hidden with
            // GONE so they take no layout space.
            if (localScanButton != null) {
                localScanButton.setEnabled(true);
            }
            if (lyricAllButton != null) {
                lyricAllButton.setEnabled(true);
            }
            if (lyricNewButton != null) {
                lyricNewButton.setEnabled(true);
            }
            if (searchProgressText != null) {
                searchProgressText.setVisibility(View.GONE);
                searchProgressText.setText("");
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            state = SyncState.None;
        }
    }

    /**
     * LyricsLinkService connect
     * 
     * @param name Component name
     * @param service Binder
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        DebugLog.logDebug(getClass().getSimpleName(), "onServiceConnected");
        // The binder is cast to LyricsLinkService.LocalBinder, so this connection serves only the
        // bindService call in updateLinkUiState; once the reference is set, the UI is rebuilt from
        // the service's progress.
        LyricsLinkService.LocalBinder binder = (LyricsLinkService.LocalBinder) service;
        mLyricsLinkService = binder.getService();

        if (mLyricsLinkService != null) {
            updateLinkUiState();
        }
    }

    /**
     * LyricsLinkService disconnect
     * 
     * @param name Disconnected component name
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        DebugLog.logDebug(getClass().getSimpleName(), "onServiceDisconnected");
        // Only the reference is dropped; while it is null, a later updateLinkUiState with the
        // service still running issues a new bindService.
        mLyricsLinkService = null;
    }

    /**
     * Check MusicInfoUpdateService.
     * 
     * @return true : service running. false : service stopping.
     */
    public boolean isMusicInfoUpdateRunning() {
        // Looks at no more than 100 entries from ActivityManager.getRunningServices and matches
        // the class name exactly; the lookup runs synchronously on the caller's thread.
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) JmlApplication.getAppContext()
            .getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo serviceInfo : activityManager
            .getRunningServices(100)) {
            if (MusicInfoUpdateService.class.getName().equals(serviceInfo.service.getClassName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * Check LyricsLinkService.
     * 
     * @return true : service running. false : service stopping.
     */
    public boolean isLyricsLinkRunning() {
        // Same lookup as isMusicInfoUpdateRunning, matching LyricsLinkService; updateLinkUiState
        // uses it to choose its first branch and to decide whether to bind.
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) JmlApplication.getAppContext()
            .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo serviceInfo : activityManager
            .getRunningServices(100)) {
            if (LyricsLinkService.class.getName().equals(serviceInfo.service.getClassName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /** Reception BroadcastReceiver for PlayerService operation notification */
    private class PlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.logDebug(getClass().getSimpleName(), "PlayerServiceReceiver onReceive intent:"
                + intent);
            // A play-status change starts or stops the timer according to the boolean extra, which
            // defaults to false, so a missing extra stops it; a play-item change only recounts
            // listens.
            String action = intent.getAction();
            if ("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_PLAYSTATUS".equals(action)) {
                boolean isPlaying = intent.getBooleanExtra(
                    "jp.co.renbezo.jml.service.MusicPlayerManager.KEY_PLAY_STATUS", false);
                if (isPlaying) {
                    startRefreshTimer();
                } else {
                    stopRefreshTimer();
                }
            } else if ("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_PLAYITEM".equals(action)) {
                updateListenCount();
            }
        }
    }
}
