/*
 * Keeps the lyric-to-track link state for the track a parent fragment shows, and drives the lookup
 * and selection UI. A parent sets a track through setMusicFile or setMusicFileForced, or a lyric
 * through showLinkByLyricId. The fragment reads stored links from LinkInfoDBManager, and when
 * there are none it starts a LyricLinkLoader request; onLoadDone saves the result to the lyric and
 * link databases and broadcasts it. Calls made before onResume are parked in the pending fields
 * and replayed there, and onPause stops the loaders. One link is reported directly, several open a
 * selection dialog, and a choice is stored only when the decide button is pressed.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.MusicQueries;
import jp.co.renbezo.jml.data.SongInfo;
import jp.co.renbezo.jml.db.LinkInfoDBManager;
import jp.co.renbezo.jml.db.LyricSegment;
import jp.co.renbezo.jml.db.LyricsDBManager;
import jp.co.renbezo.jml.dialog.LyricListDialog;
import jp.co.renbezo.jml.dialog.MessageDialogFragment;
import jp.co.renbezo.jml.loader.AbstractApiLoader;
import jp.co.renbezo.jml.loader.LyricLinkLoader;
import jp.co.renbezo.jml.util.ApiResult;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;

/**
 * 歌詞紐づけ関係のUIを提供
 */
public class LyricLinkFragment extends Fragment
        implements View.OnClickListener,
        MessageDialogFragment.MessageDialogListener,
        LyricListDialog.LyricSelectListener,
        AbstractApiLoader.LoadListener {


    /**
     * 歌詞リンク状態取得用コントローラー
     */
    private LyricLinkLoader linkController = null;
    /** 表示中の曲のファイルパスに紐づいて存在するすべての歌詞のID。存在しなければ空リスト */
    private List<Long> linkedLyricIds = new ArrayList<Long>();
    /** 表示中の歌詞データのファイルパス。歌詞がない場合null。 */
    private String currentFilePath;
    /** RESUME前にリクエストされた（まだ未表示の）表示歌詞データ */
    private long pendingLyricId = -1;
    /** RESUME前にリクエストされた（まだ未表示の）ファイルパス */
    private String pendingFilePath = null;
    /** RESUME前にリクエストされた（まだ未表示の）タイトル */
    private String pendingTitle = null;
    /** RESUME前にリクエストされた（まだ未表示の）アーティスト */
    private String pendingArtist = null;
    /** 歌詞リストで選択され、決定ボタンで紐づける予定のリンク */
    private Pair<String /*filePath*/, Long /*lyricId*/> pendingLink = null;
    /**
     * Shown only when the track has a non-empty file path. It is disabled whenever a new track or
     * a new selection starts, and updateDecideButton enables it for a song with a non-negative
     * lyric ID.
     */
    private View decideButton;
    /**
     * Refusal button, shown and hidden together with decideButton. Pressing it stores a -1 manual
     * link and offers a lyric request dialog.
     */
    private View noneButton;


    /**
     * Creates the loader once per fragment instance. onDestroy drops it, and every use checks it
     * for null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        linkController = new LyricLinkLoader(this, this);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.lyrics_link_panel, container, false);
        // Wires the three buttons and keeps decideButton and noneButton so later calls can change
        // their visibility.
        bindViews(v);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        //onPauseで終了しているのでここで復元
        Fragment targetFragment;

        //複数リンクがあればSelectLyricsダイアログ表示
        if (linkedLyricIds != null && 1 < linkedLyricIds.size()) {
            // Several links left over from before the pause mean no choice was made yet, so the
            // dialog is offered again. It appears only under a BaseScreenFragment parent while
            // this fragment is visible, and a toast replaces it when the player is in full-screen
            // lyric sync.
            targetFragment = getParentFragment();
            if (targetFragment instanceof BaseScreenFragment
                    && isVisible()) {
                if (!(targetFragment instanceof LyricsPlayerFragment)
                        || !((LyricsPlayerFragment)targetFragment).isLyricSyncFullScreen()) {
                    showSelectLyricsDialog();
                }
                else {
                    Toast.makeText(JmlApplication.getAppContext(),
                            R.string.msg_multiple_lyric_linked_for_fullscreen,
                            Toast.LENGTH_LONG
                            ).show();
                }
            }
        }

        //RESUME前にリクエストされた表示コンテンツ
        if (null != pendingTitle
                && null != pendingArtist) {
            // A track queued before resume is replayed only when both title and artist were
            // stored; the path may be null, as with setMusicTitleArtist. The pending fields are
            // cleared afterwards so the request runs once.
            setMusicFile(pendingFilePath, pendingTitle, pendingArtist);
            pendingFilePath = null;
            pendingTitle = null;
            pendingArtist = null;
        }
        // An ID of -1 means nothing is queued. It is replayed after the track, so when both were
        // queued the lyric lookup sets linkedLyricIds and currentFilePath last.
        if (0 <= pendingLyricId) {
            loadLinkedInfoByLyricId(pendingLyricId);
            pendingLyricId = -1;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Loaders are stopped on every pause, which is why onResume restores the dialog and the
        // queued requests instead of relying on an earlier request.
        if (linkController != null) {
            linkController.destroyLoaders();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Listeners are detached so the views being destroyed no longer point back at this
        // fragment.
        View v = getView();
        if (v != null) {
            View button = v.findViewById(R.id.button_link_lyric_select);
            if (button != null) {
                button.setOnClickListener(null);
            }
        }
        if (decideButton != null) {
            decideButton.setOnClickListener(null);
        }
        if (noneButton != null) {
            noneButton.setOnClickListener(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        linkController = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_link_lyric_select:
            // The select button reopens the dialog only while more than one lyric is linked.
            if (linkedLyricIds != null && 1 < linkedLyricIds.size()) {
                showSelectLyricsDialog();
            }
            break;

        case R.id.button_link_lyric_none: {
            FragmentManager fragmentManager = getChildFragmentManager();
            Fragment f
                    = fragmentManager.findFragmentByTag("REQUEST_LYRICS");
            // A second press while the request dialog is still showing does nothing, so the
            // refusal is not recorded twice.
            if (f == null) {
                Fragment targetFragment;
                targetFragment = getParentFragment();
                // Only a LyricsPlayerFragment parent can supply the current music item. Without
                // one, or without an item, the press has no effect.
                if (targetFragment instanceof LyricsPlayerFragment) {
                    MusicQueries.MusicItem musicInfo
                            = ((LyricsPlayerFragment)targetFragment).getCurrentMusicItem();
                    if (musicInfo != null) {
                        Context context = JmlApplication.getAppContext();
                        MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                                context.getString(R.string.title_request_lyric_dialog)
                                , context.getString(R.string.dialog_text_request_lyric)
                                , "Yes"
                                , "No"
                                );
                        // Title and artist travel in the dialog arguments so that onPositive can
                        // read them back from the dialog.
                        Bundle args = dialog.getArguments();
                        args.putString(
                                "MUSIC_TITLE", musicInfo.getTitleOrg());
                        args.putString(
                                "MUSIC_ARTIST"
                                , musicInfo.getArtistOrg());

                        dialog.show(
                                fragmentManager
                                , "REQUEST_LYRICS"
                                );

                        //拒否リストへ登録
                        unlinkFile(musicInfo.getPath());
                        // The refusal has been stored through unlinkFile as a -1 manual link. The
                        // local list and any lyric picked in the dialog are dropped as well.
                        linkedLyricIds.clear();
                        pendingLink = null;
                    }
                }
            }
            break;
        }

        case R.id.button_link_lyric_decide:
            // A decision needs a lyric picked in the dialog first: onLyricSelected fills
            // pendingLink and onNoneSelected clears it.
            if (pendingLink != null) {
                //歌詞リストで選択後に決定ボタンを押して完全に紐づけ
                if (linkController != null) {
                    // Any running lookup is stopped and the parent's progress indicator hidden
                    // before the choice is applied.
                    linkController.destroyLoaders();
                }
                Fragment targetFragment = getParentFragment();
                if (targetFragment instanceof LyricsPlayerFragment) {
                    ((LyricsPlayerFragment)targetFragment).setProgressVisible(false);
                }

                // Local state becomes exactly the chosen lyric; for example, path /m.mp3 with ID
                // 42 gives linkedLyricIds [42]. linkLyric then stores it as a manual link, and the
                // parent hears it with writeNow true.
                linkedLyricIds.clear();
                linkedLyricIds.add(pendingLink.second);
                currentFilePath = pendingLink.first;
                linkLyric(pendingLink.first, pendingLink.second);
                notifyLinkChanged(pendingLink, true);
                pendingLink = null;
            }
            break;
        }
    }

    /**
     * 歌詞ID指定でリンクを確認して表示状態を復元する。
     *
     * @param lyricId リンク確認をする歌詞ID
     */
    public void getLinkedInfoByLyricId(long lyricId) {

        DebugLog.logVerbose(this.getClass().getSimpleName(), "getLinkedInfoByLyricId");

        // Unlike showLinkByLyricId, this runs at once even before resume.
        loadLinkedInfoByLyricId(lyricId);
    }

    /**
     * 歌詞ID指定でリンクを表示する。resume前の場合はresume時に処理する。
     *
     * @param lyricId リンク確認をする歌詞ID
     */
    public void showLinkByLyricId(long lyricId) {
        // Before resume the ID waits in pendingLyricId, and a later call made before resume
        // replaces it.
        if (isResumed()) {
            getLinkedInfoByLyricId(lyricId);
        } else {
            pendingLyricId = lyricId;
        }
    }

    /**
     * 歌詞IDに紐づくファイルパスを取得してリンクを通知する
     *
     * @param lyricId リンク確認をする歌詞ID
     */
    private void loadLinkedInfoByLyricId(long lyricId) {
        // The list is reset to just this ID whether or not any file links to it.
        linkedLyricIds.clear();
        linkedLyricIds.add(lyricId);

        LinkInfoDBManager db = new LinkInfoDBManager(JmlApplication.getAppContext());

        List<String> links = db.getLinkedPaths(lyricId);
        // When several paths link to the lyric, the first one returned becomes currentFilePath.
        // The manual flag is read here with false as the second argument, while the other calls
        // pass true.
        if (links != null && 0 < links.size()) {
            currentFilePath = links.get(0);
            notifyLinkChanged(
                    Pair.create(currentFilePath, lyricId)
                    , db.isLinkedManually(currentFilePath, false));
        }
        else {
            // With no linked file the path is cleared and status -1 is sent, the status used
            // elsewhere when no lyric is available.
            currentFilePath = null;
            notifyLinkStatus(
                    -1
                    );
        }
    }

    /**
     * 楽曲のタイトルとアーティストをセットして歌詞の紐づけと表示をする。
     * ファイルパスなしで{@link LyricLinkFragment#setMusicFile(String, String, String)}を呼ぶ。
     * @param title タイトル
     * @param artist アーティスト
     * @return {@link LyricLinkFragment#setMusicFile(String, String, String)}の結果
     */
    public boolean setMusicTitleArtist(String title, String artist) {

        DebugLog.logVerbose(this.getClass().getSimpleName()
                , "setMusicData title[" + title + "] artist[" + artist + "]"
        );

        // With a null path, setMusicFileForced always takes its lookup branch, and
        // startLinkRequest rejects the null path. So no request starts from this call, and it
        // returns false in every case shown.
        return setMusicFile(null, title, artist);
    }


    /**
     * 曲に紐づいてる歌詞を削除して取得し直す
     * @param musicItem 歌詞を更新する曲
     */
    public void updateTrackLink(MusicQueries.MusicItem musicItem) {
        if (musicItem == null) {
            return;
        }

        LinkInfoDBManager db = new LinkInfoDBManager(JmlApplication.getAppContext());
        // The parent is notified and a new lookup started only when removeLinks returns true.
        if (db.removeLinks(musicItem.getPath())) {
            // For the displayed track the parent first hears an empty link (-1, writeNow true) and
            // status -1. currentFilePath is kept, so onLoadDone can match the reply against it
            // directly.
            if (musicItem.getPath().equals(currentFilePath)) {
                //表示曲の場合
                notifyLinkChanged(
                        Pair.create(currentFilePath, -1L)
                        , true
                        );
                notifyLinkStatus(
                        -1
                        );
            }

            // The lookup uses the item's original title and artist. When either is empty,
            // downloadLink only reports status -1.
            downloadLink(
                    musicItem.getPath(),
                    musicItem.getTitleOrg(),
                    musicItem.getArtistOrg());
        }
    }


    /**
     * 楽曲のファイルパス、タイトル、アーティストをセットして歌詞の紐づけと表示をする。
     * {@link #setMusicFileForced(String, String, String, boolean)}を強制なしで呼ぶ。
     * @param filePath 楽曲のファイルパス
     * @param title タイトル
     * @param artist アーティスト
     * @return 表示中のファイルと同じ場合、または歌詞の取得リクエストを開始した場合true
     */
    public boolean setMusicFile(String filePath, String title, String artist) {
        return setMusicFileForced(filePath, title, artist, false);
    }

    /**
     * 紐づけと表示をする。
     * 強制でなく表示中のファイルと同じ場合は、現在のリンク状態を通知し直す。
     * resume前の場合はresume時に処理する。
     * @param filePath 楽曲のファイルパス
     * @param title タイトル
     * @param artist アーティスト
     * @param forled 強制的に検索するとtrue
     * @return 表示中のファイルと同じ場合、または歌詞の取得リクエストを開始した場合true
     */
    public boolean setMusicFileForced(
            String filePath, String title, String artist, boolean forled) {
        // Stays false on every path of the lookup branch except a started download; the same-track
        // branch sets it to true.
        boolean result = false;

        // A new lookup runs when forced, when nothing is displayed, or when the path differs. For
        // example, a second call with the current path and forled false only re-sends the known
        // state.
        if (forled
                || null == currentFilePath
                || !currentFilePath.equals(filePath)) {

            // resetState clears currentFilePath and the lists before anything else is decided, so
            // a queued call does not keep the previous track's links.
            resetState();

            // Before resume only the arguments are kept. A later call before resume overwrites
            // them, and onResume replays the last one.
            if (!isResumed()) {

                //onResume前にリクエストされた
                pendingFilePath = filePath;
                pendingTitle = title;
                pendingArtist = artist;
            }
            else {
                //リンクの取得開始リクエストの前に以前検索中のリクエストは終了しておく
                if (linkController != null) {
                    // The previous track's lookup is stopped and its progress indicator hidden
                    // before this track is handled.
                    linkController.destroyLoaders();
                }
                Fragment targetFragment = getParentFragment();
                if (targetFragment instanceof LyricsPlayerFragment) {
                    ((LyricsPlayerFragment)targetFragment).setProgressVisible(false);
                }
                pendingFilePath = null;
                pendingTitle = null;
                pendingArtist = null;
                // The decide button starts disabled for every new track. It is shown, together
                // with the refusal button, only when there is a non-empty path to link to.
                decideButton.setEnabled(false);
                if (filePath != null && !filePath.isEmpty()) {
                    decideButton.setVisibility(View.VISIBLE);
                    noneButton.setVisibility(View.VISIBLE);
                }
                else {
                    decideButton.setVisibility(View.GONE);
                    noneButton.setVisibility(View.GONE);
                }

                currentFilePath = filePath;

                //リンクを取得・表示
                LinkInfoDBManager db = new LinkInfoDBManager(JmlApplication.getAppContext());
                // linkedLyricIds now refers to the list returned by the database, which may be
                // null; readers elsewhere check for null.
                linkedLyricIds = db.getLinkIds(filePath);
                if (linkedLyricIds == null || linkedLyricIds.size() == 0) {
                    //リンク情報取得エラー
                    DebugLog.logDebug(this.getClass().getSimpleName()
                            , "getLinkedInfoByMusicFile Get Link Error["
                                    + filePath
                                    + "]");
                    // With no stored IDs, a track whose link was set by hand is reported as
                    // unlinked (-1, writeNow true) and is not looked up again. Otherwise a
                    // download starts from the title and artist.
                    if (!db.isLinkedManually(filePath, true)) {
                        //表示タイトルとアーティストからとってくる
                        result = downloadLink(filePath, title, artist);
                    }
                    else {
                        notifyLinkChanged(
                                Pair.create(currentFilePath, -1L), true);
                    }
                    return result;

                }

                if (1 == linkedLyricIds.size()) {
                    //単一のリンクを取得
                    long lyricId = linkedLyricIds.get(0);
                    DebugLog.logVerbose(this.getClass().getSimpleName()
                            , "getLinkedInfoByMusicFile 1link lyricid[" + lyricId + "]");

                    // A single negative ID is treated as no link and triggers a download. A
                    // non-negative one is reported at once, with the manual flag passed as
                    // writeNow.
                    if (lyricId < 0) {
                        //歌詞リンクなし
                        result = downloadLink(filePath, title, artist);
                    }
                    else {

                        boolean writeNow = db.isLinkedManually(filePath, true);

                        //データがあれば表示する
                        notifyLinkChanged(Pair.create(filePath, lyricId), writeNow);

                    }
                }
                else {
                    //複数のリンクを取得 ユーザーにリンク選択させる
                    notifyMultipleLinks();

                    // With several IDs, the parent is told the links were cleared, this panel is
                    // made visible, and the dialog is offered under the same conditions as in
                    // onResume.
                    View v = getView();
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (targetFragment instanceof BaseScreenFragment
                            && isVisible()) {
                        if (!(targetFragment instanceof LyricsPlayerFragment)
                                || !((LyricsPlayerFragment)targetFragment).isLyricSyncFullScreen()) {
                            showSelectLyricsDialog();
                        }
                        else {
                            Toast.makeText(JmlApplication.getAppContext(),
                                    R.string.msg_multiple_lyric_linked_for_fullscreen,
                                    Toast.LENGTH_LONG
                                    ).show();
                        }
                    }
                }
            }
        }
        else {

            // Same track and not forced: only the manual flag is read again, and the cached list
            // decides what is re-sent. For example, [42] re-sends (path, 42), an empty list
            // re-sends (path, -1), and two or more IDs only trigger onLinksCleared.
            boolean writeNow =
                    new LinkInfoDBManager(JmlApplication.getAppContext()).isLinkedManually(
                            filePath, true);
            if (linkedLyricIds == null || linkedLyricIds.size() == 0) {
                notifyLinkChanged(Pair.create(filePath, -1L), writeNow);
            }
            else if (linkedLyricIds.size() == 1) {
                notifyLinkChanged(Pair.create(filePath, linkedLyricIds.get(0)), writeNow);
            }
            else {
                notifyMultipleLinks();
            }
            result = true;
        }

        return result;
    }

    /**
     * タイトルとアーティストから新しい歌詞を取得
     *
     * @param filePath 保存する楽曲のファイルパス
     * @param title 楽曲のタイトル
     * @param artist 楽曲のアーティスト
     * @return 取得リクエストを送信した場合true、送信しなかった場合はfalse
     */
    private boolean downloadLink(String filePath, String title, String artist) {

        boolean result = false;

        DebugLog.logVerbose(this.getClass().getSimpleName()
                , "downloadLink[" + title + "][" + artist + "]"
        );

        // Both title and artist must be non-empty; otherwise status -1 is sent and no request is
        // made.
        if (null != title && 0 != title.length()
                && null != artist && 0 != artist.length()) {
            // The buttons are touched only after bindViews has found them. A null path hides them,
            // since there is no file to link a choice to.
            if (decideButton != null &&
                    noneButton != null) {

                //ファイルパスがある場合のみボタンを表示
                if (filePath == null) {
                    decideButton.setVisibility(View.GONE);
                    noneButton.setVisibility(View.GONE);
                }
                else {
                    decideButton.setVisibility(View.VISIBLE);
                    noneButton.setVisibility(View.VISIBLE);
                }
            }

            // startLinkRequest also rejects a null or empty path. For example, downloadLink(null,
            // "T", "A") shows no progress and returns false.
            if (startLinkRequest(filePath, title, artist)) {
                result = true;

                Fragment targetFragment = getParentFragment();
                if (targetFragment instanceof LyricsPlayerFragment) {
                    ((LyricsPlayerFragment)targetFragment).setProgressVisible(true);
                }
            }
        }
        else {
            //歌詞なし
            notifyLinkStatus(-1);
        }

        return result;
    }

    /**
     * リソースの状態をリセットする
     */
    public void resetState() {
        // Open selection and request dialogs are closed only while the fragment is resumed; the
        // fields below are cleared in every state.
        if (isResumed()) {
            FragmentManager fragmentManager = getChildFragmentManager();
            Fragment f
                    = fragmentManager.findFragmentByTag("SELECT_LYRICS");
            if (f instanceof LyricListDialog) {
                ((LyricListDialog)f).dismiss();
            }
            f = fragmentManager.findFragmentByTag("REQUEST_LYRICS");
            if (f instanceof MessageDialogFragment) {
                ((MessageDialogFragment)f).dismiss();
            }
        }

        pendingFilePath = null;
        pendingTitle = null;
        pendingArtist = null;
        // clear() empties the current list in place, so a list handed out by getLinkedState is
        // emptied too.
        linkedLyricIds.clear();
        currentFilePath = null;
        pendingLink = null;
    }

    /**
     * @return 表示中のファイルパスと、紐づいている歌詞IDのリスト
     */
    public Pair<String, List<Long>> getLinkedState() {
        // The pair holds the live list, not a copy. Later changes to its contents show through the
        // pair until the field is reassigned.
        return Pair.create(currentFilePath, linkedLyricIds);
    }

    /**
     *
     * @return リンクしている歌詞数（拒否歌詞があると0になる）
     */
    public int getLinkedLyricCount() {
        if (linkedLyricIds == null) {
            return 0;
        }

        // A lone negative ID is the stored refusal and counts as zero. For example, [-1] gives 0,
        // while [12, 15] with a path gives 2.
        if (linkedLyricIds.size() == 1
                && linkedLyricIds.get(0) < 0) {
            return 0;
        }

        // Without a displayed path nothing counts, even when an ID was loaded by lyric ID with no
        // linked file.
        if (currentFilePath == null || currentFilePath.length() == 0) {
            return 0;
        }

        return linkedLyricIds.size();
    }

    /**
     *
     * @return 表示中のファイルに手動で歌詞リンク設定されているか
     */
    public boolean hasValidLink() {
        if (currentFilePath == null) {
            return false;
        }

        LinkInfoDBManager db = new LinkInfoDBManager(JmlApplication.getAppContext());

        // Answers from the database on each call, not from linkedLyricIds.
        return db.isLinkedManually(currentFilePath, true);
    }

    /**
     * 外部から歌詞とコンテンツ(楽曲)のリンク拒否
     *
     * @param filePath 楽曲のファイルパス
     */
    public void unlinkFile(String filePath) {

        LinkInfoDBManager db = new LinkInfoDBManager(JmlApplication.getAppContext());

        // The refusal is stored as a manual link to ID -1. The local state changes, and the parent
        // hears an empty link and status -1, only when that write succeeds and the file is the
        // displayed one.
        if (db.setManualLink(filePath, -1)) {
            if (filePath.equals(currentFilePath)) {
                linkedLyricIds.clear();
                notifyLinkChanged(Pair.create(currentFilePath, -1L), true);
                notifyLinkStatus(-1);
            }
        }

        // The update broadcast carries the file URI as data and is sent whether or not the
        // database write succeeded.
        Intent intent = new Intent();
        intent.setAction("ACTION_MUSICINFO_UPDATE_FINISHED");
        intent.setData(Uri.fromFile(new File(filePath)));
        JmlApplication.getAppContext().sendBroadcast(intent);
    }

    /**
     * 外部から歌詞とコンテンツ(楽曲)のリンク
     *
     * @param filePath 楽曲のファイルパス
     * @param lyricId リンクする歌詞ID
     * @return trueでリンク設定を試みている
     */
    public boolean linkLyric(String filePath, long lyricId) {

        boolean result = true;

        Fragment targetFragment = getParentFragment();
        // Linking happens only under a LyricsPlayerFragment parent; otherwise nothing is written
        // and false is returned.
        if (targetFragment instanceof LyricsPlayerFragment) {

            Context context = JmlApplication.getAppContext();

            LinkInfoDBManager db = new LinkInfoDBManager(context);

            // The return value of setManualLink is not used, so the result reflects only the
            // parent check.
            db.setManualLink(filePath, lyricId);

            // Local state and onLinkUpdated follow only for the displayed file. Any other file is
            // just written and broadcast.
            if (filePath.equals(currentFilePath)) {
                linkedLyricIds.clear();
                linkedLyricIds.add(lyricId);
                notifyLinkUpdated(Pair.create(filePath, lyricId));
            }

            Intent intent = new Intent();
            intent.setAction("ACTION_MUSICINFO_UPDATE_FINISHED");
            intent.setData(Uri.fromFile(new File(filePath)));
            context.sendBroadcast(intent);
        }
        else {
            result = false;
        }

        return result;
    }

    /**
     * 決定ボタンの有効状態を歌詞情報に応じたものにする
     *
     * @param song 設定したい歌詞情報
     */
    public void updateDecideButton(SongInfo song) {
        if (decideButton == null) {
            return;
        }

        // Negative lyric IDs, such as -1 for no link, keep the button disabled.
        if (song.getLyricId() < 0) {
            decideButton.setEnabled(false);
        }
        else {
            decideButton.setEnabled(true);
        }
    }

    /**
     * リンク状態取得リクエストの実行
     *
     * @param filePath 楽曲のファイルパス
     * @param title 楽曲のタイトル
     * @param artist 楽曲のアーティスト
     * @return 開始リクエストをだせた場合true
     */
    public boolean startLinkRequest(String filePath, String title, String artist) {
        boolean result = false;

        // All three values must be non-empty. They are passed in the loader arguments under
        // FILE_PATH, TITLE and ARTIST.
        if (filePath == null
                || filePath.isEmpty()
                || title == null
                || title.isEmpty()
                || artist == null
                || artist.isEmpty()) {
            return false;
        }

        Bundle args = new Bundle();
        args.putString("FILE_PATH", filePath);
        args.putString("TITLE", title);
        args.putString("ARTIST", artist);

        // Loader ID 0 is used for every request. The result is true only if the controller exists
        // and startLoader accepted the request.
        if (linkController != null
                && linkController.startLoader(0, args)) {
            result = true;
        }

        return result;
    }

    @Override
    public void onLoadDone(int loaderId, boolean cancelled) {

        // The progress indicator is hidden first, so it goes away even for a cancelled or missing
        // result.
        Fragment targetFragment = getParentFragment();
        if (targetFragment instanceof LyricsPlayerFragment) {
            ((LyricsPlayerFragment)targetFragment).setProgressVisible(false);
        }

        if (cancelled || linkController == null) {
            return;
        }

        ApiResult<Pair<Integer, List<LyricSegment>>> result
                = linkController.getResult(loaderId);
        if (result == null) {
            return;
        }

        // Any status other than 200 sends status -2 and hides this panel.
        if (result.getStatusCode() != 200) {
            //歌詞なし／リンクなし／エラー
            notifyLinkStatus(-2);
            View v = getView();
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            return;
        }

        Pair<Integer, List<LyricSegment>> body = result.getBody();
        // A reply without a body or without a segment list sends status -3 after the toast.
        if (body == null || body.second == null) {
            //パース失敗とか
            Toast.makeText(
                    JmlApplication.getAppContext()
                    , R.string.msg_receive_data_err
                    , Toast.LENGTH_LONG
                    ).show();
            notifyLinkStatus(-3);
            return;
        }

        //取得した歌詞をDBへ記録しておく
        LyricsDBManager lyricsdb
                = new LyricsDBManager(JmlApplication.getAppContext());
        // Each returned segment is saved to the lyrics database, and its getCid value becomes a
        // link ID, in the order received.
        List<Long> links = new ArrayList<Long>(body.second.size());
        for (LyricSegment segment : body.second) {
            lyricsdb.updateLyrics(segment);
            links.add(segment.getCid());
        }

        //取得した歌詞をリンクとして登録
        String filePath = null;
        // body.first identifies the track by hash, and null or 0 stores nothing in the link
        // database. A match with String.hashCode of currentFilePath avoids a media lookup;
        // otherwise MusicQueries.findPathByHash resolves the path.
        if (body.first != null && 0 != body.first) {

            //返ってきたハッシュから紐づけ先のファイルパスを求める
            if (this.currentFilePath != null && this.currentFilePath.hashCode() == body.first) {
                filePath = this.currentFilePath;
            }
            else {
                filePath = MusicQueries.findPathByHash(
                        JmlApplication.getAppContext(), body.first);
            }

            // Links are saved and announced for the resolved file even when it is no longer the
            // playing track.
            if (filePath != null) {
                new LinkInfoDBManager(JmlApplication.getAppContext()).setLinks(filePath, links);

                //歌詞取得に成功したので曲のリンク数が変更された
                Intent intent = new Intent();
                intent.setAction("ACTION_MUSICINFO_UPDATE_FINISHED");
                intent.setData(Uri.fromFile(new File(filePath)));
                JmlApplication.getAppContext().sendBroadcast(intent);
            }
        }

        String fragmentFilePath = null;
        if (targetFragment instanceof LyricsPlayerFragment) {
            fragmentFilePath = ((LyricsPlayerFragment)targetFragment).getCurrentPlayItemPath();
        }
        // The reply reaches the UI only when the resolved path equals the parent's playing path.
        // For example, a reply resolved to /a.mp3 while /b.mp3 plays stops here, after its links
        // were saved. If no path was resolved, the reply is still shown, with currentFilePath
        // cleared.
        if (fragmentFilePath == null
                || !fragmentFilePath.equals(filePath)) {

            //すでにfilepathが変更されていた
            if (filePath != null) {
                return;
            }

            //lyricに今回のファイルはリンクなし
            currentFilePath = null;
        }
        else {
            currentFilePath = filePath;

        }

        // The fetched list replaces linkedLyricIds, so the select and decide buttons and
        // getLinkedLyricCount now see these IDs.
        linkedLyricIds = links;

        //リストが複数あればユーザーにリンク選択させる
        View v = getView();
        // Zero IDs, or one negative ID, send status -1. One valid ID is reported with writeNow
        // false, since it came from the lookup and not from the user. The panel is hidden for a
        // single result and shown for several.
        if (linkedLyricIds.size() == 0) {
            //歌詞なし
            notifyLinkStatus(-1);
        }
        else if (linkedLyricIds.size() == 1) {
            //単一リンク
            if (linkedLyricIds.get(0) < 0) {
                notifyLinkStatus(-1);
            }
            else {
                notifyLinkChanged(
                        Pair.create(currentFilePath, linkedLyricIds.get(0)), false);
            }
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
        else {
            //複数リンク
            notifyMultipleLinks();

            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }

            // Several fetched links follow the same dialog rules as in onResume.
            if (targetFragment instanceof BaseScreenFragment
                    && isVisible()) {
                if (!(targetFragment instanceof LyricsPlayerFragment)
                        || !((LyricsPlayerFragment)targetFragment).isLyricSyncFullScreen()) {
                    showSelectLyricsDialog();
                }
                else {
                    Toast.makeText(JmlApplication.getAppContext(),
                            R.string.msg_multiple_lyric_linked_for_fullscreen,
                            Toast.LENGTH_LONG
                            ).show();
                }
            }
        }
    }

    @Override
    public void onLyricSelected(LyricListDialog dialog,
                                 Pair<String, Long> lyric) {
        // The decide button is disabled on every selection; updateDecideButton is what enables it
        // for a valid song.
        decideButton.setEnabled(false);

        //自分の楽曲のことか
        Fragment targetFragment = getParentFragment();
        String fragmentFilePath = null;
        if (targetFragment instanceof LyricsPlayerFragment) {
            fragmentFilePath = ((LyricsPlayerFragment) targetFragment).getCurrentPlayItemPath();
        }
        String selectFilePath = null;
        Bundle dargs = dialog.getArguments();
        if (dargs != null) {
            selectFilePath = dargs.getString("FILE_PATH");
        }
        // Selections from a dialog for another track are ignored. FILE_PATH must be present and
        // either empty, as set by the lyric-ID list dialog, or equal to the parent's playing path.
        if (selectFilePath == null
                || (selectFilePath.length() != 0
                && !selectFilePath.equals(fragmentFilePath))) {
            return;
        }

        //選択したリストを決定歌詞へ
        pendingLink = lyric;
        // The choice is only held in pendingLink and shown to the parent; it is stored when the
        // decide button is pressed.
        notifyLinkSelected(pendingLink);

    }

    @Override
    public void onNoneSelected(LyricListDialog dialog) {
        decideButton.setEnabled(false);

        //自分の楽曲のことか
        Fragment targetFragment = getParentFragment();
        String fragmentFilePath = null;
        if (targetFragment instanceof LyricsPlayerFragment) {
            fragmentFilePath = ((LyricsPlayerFragment)targetFragment).getCurrentPlayItemPath();
        }
        Bundle dargs = dialog.getArguments();
        String selectFilePath = dargs == null ?
                null : dargs.getString("FILE_PATH");
        // Uses the same track filter as onLyricSelected. A valid "none" choice drops pendingLink,
        // so the decide button has nothing to apply.
        if (selectFilePath == null
                || (selectFilePath.length() != 0
                && !selectFilePath.equals(fragmentFilePath))) {
            return;
        }

        //該当楽曲の歌詞なしに
        pendingLink = null;
        notifyLinkSelected(null);
    }

    @Override
    public void onPositive(MessageDialogFragment dialog, String tag) {
        Fragment targetFragment = getParentFragment();
        if (targetFragment instanceof LyricsPlayerFragment) {
            // Reads back the title and artist put into the dialog arguments when the refusal
            // button opened it.
            Bundle args = dialog.getArguments();
            if (args != null) {
                ((LyricsPlayerFragment)targetFragment)
                        .openRequestPage(
                                args.getString("MUSIC_TITLE")
                                , args.getString("MUSIC_ARTIST")
                        );
            }
        }

    }

    /**
     * Declining needs no action, because the refusal was already stored before the dialog was
     * shown.
     */
    @Override
    public void onNegative(MessageDialogFragment dialog, String tag) {
    }

    /**
     * 歌詞リストの表示を試みる。
     */
    private void showSelectLyricsDialog() {

        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment f
                = fragmentManager.findFragmentByTag("SELECT_LYRICS");
        // Only one selection dialog is kept under the SELECT_LYRICS tag, so repeated calls from
        // onResume, onClick and onLoadDone do not stack dialogs.
        if ( f == null) {

            // The mode comes from this fragment's arguments, with 0 as the default; only mode 5 is
            // handled differently.
            int displayMode = getArguments().getInt(
                    "KEY_DISPLAY_MODE",
                    0);
            switch (displayMode) {
            // Mode 5 lists the IDs in linkedLyricIds, copied into a long array, and sets FILE_PATH
            // to an empty string, which the selection callbacks accept for any playing track.
            case 5: {

                //歌詞IDのリストから選択させる。ファイルパスは空にしておく
                int size = linkedLyricIds.size();
                long[] lyrics = new long[size];
                for (int i = 0; i < size; i++) {
                    lyrics[i] = linkedLyricIds.get(i);
                }
                LyricListDialog listDialog = LyricListDialog.newInstance(
                        JmlApplication.getAppContext().getString(R.string.title_select_lyric),
                        lyrics,
                        false
                        );
                Bundle dargs = listDialog.getArguments();
                dargs.putString("FILE_PATH", "");

                listDialog.show(
                        fragmentManager,
                        "SELECT_LYRICS"
                        );
                break;
            }

            // Other modes list the lyrics linked to currentFilePath and tag the dialog with that
            // path, so a later selection is accepted only while the same track plays.
            default: {

                //表示中のファイルに紐づく歌詞から選択させる
                LyricListDialog listDialog = LyricListDialog.newInstance(
                        JmlApplication.getAppContext().getString(R.string.title_select_lyric),
                        currentFilePath,
                        true
                        );
                Bundle dargs = listDialog.getArguments();
                dargs.putString(
                        "FILE_PATH"
                        , currentFilePath
                        );

                listDialog.show(
                        fragmentManager,
                        "SELECT_LYRICS"
                        );
                break;
            }
            }
        }
    }


    private void bindViews(View root) {

        //複数歌詞ある場合→選択ボタン
        View button = root.findViewById(R.id.button_link_lyric_select);
        // Each button is optional in the layout. Missing ones stay null, which downloadLink and
        // updateDecideButton check for.
        if (button != null) {
            button.setOnClickListener(this);
        }
        //歌詞選択後決定ボタン
        decideButton = root.findViewById(R.id.button_link_lyric_decide);
        if (decideButton != null) {
            decideButton.setOnClickListener(this);
        }
        //NGボタン
        noneButton = root.findViewById(R.id.button_link_lyric_none);
        if (noneButton != null) {
            noneButton.setOnClickListener(this);
        }
    }


    /**
     * リンク変更をFragmentに通知
     *
     * @param link リンク先
     * @param writeNow ユーザーの手動による設定
     */
    private void notifyLinkChanged(Pair<String, Long> link, boolean writeNow) {

        Fragment parentFragment = getParentFragment();
        // Each notify method delivers only to a parent that implements LinkCallback; otherwise the
        // event is dropped.
        if (parentFragment instanceof LinkCallback) {
            ((LinkCallback)parentFragment).onLinkChanged(
                    link
                    , writeNow);
        }
    }

    /**
     * 複数リンクをFragmentに通知
     */
    private void notifyMultipleLinks() {

        Fragment parentFragment = getParentFragment();
        // Several links are reported through onLinksCleared, with no IDs passed.
        if (parentFragment instanceof LinkCallback) {
            ((LinkCallback)parentFragment).onLinksCleared();
        }
    }

    /**
     * リンク選択をFragmentに通知
     *
     * @param link 選択リンク先
     */
    private void notifyLinkSelected(Pair<String, Long> link) {

        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof LinkCallback) {
            ((LinkCallback)parentFragment).onLinkSelected(link);
        }
    }

    /**
     * ステータス変更をFragmentへ通知
     *
     * @param status　リンク状態
     */
    private void notifyLinkStatus(int status) {

        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof LinkCallback) {
            ((LinkCallback)parentFragment).onLinkStatusChanged(
                    status);
        }
    }

    /**
     * リンク更新を通知
     *
     * @param link 更新したリンクの情報
     */
    private void notifyLinkUpdated(Pair<String, Long> link) {

        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof LinkCallback) {
            ((LinkCallback)parentFragment).onLinkUpdated(link);
        }
    }

    /**
     * ファイルパス・ステータス変更通知用インターフェース
     */
    interface LinkCallback {

        /**
         * writeNow is true from the decide button, refusals, removals and manually flagged tracks,
         * and false for lookup results; an ID of -1 means no lyric.
         */
        void onLinkChanged(Pair<String, Long> link, boolean writeNow);
        void onLinksCleared();
        void onLinkSelected(Pair<String, Long> link);
        /**
         * Statuses sent here are -1 when no lyric is available, -2 for a reply other than 200, and
         * -3 for a reply without a usable body.
         */
        void onLinkStatusChanged(int status);
        void onLinkUpdated(Pair<String, Long> link);
    }
}
