/*
 * Builds a fixed table of function menu items in three groups when the class loads, and offers
 * static helpers around it. The helpers look items up by ID, decide whether an item is enabled
 * from the song, the maintenance state and whether details exist, and open other apps, a video
 * search page or a web search. Each launcher for another app first checks whether that app is
 * installed. If it is, the launcher sends an ACTION_VIEW intent and writes a life log with result
 * 0 or -1. Otherwise it shows a message dialog whose positive button opens a URL read from
 * preferences.
 */
package jp.co.renbezo.jml.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppLinkLog;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.SongInfo;
import jp.co.renbezo.jml.data.UrlResultLog;
import jp.co.renbezo.jml.dialog.MessageDialogFragment;
import jp.co.renbezo.jml.fragment.BaseScreenFragment;
import jp.co.renbezo.jml.sns.GoogleSearchLauncher;
import jp.co.renbezo.jml.view.FunctionListView;

/**
 * 「機能」メニューのグループと項目等の情報を保持する.
 */
public class FunctionMenu {

    /**
     * メニューグループごとの項目を表すマップ.
     */
    public static final Map<Integer, List<FunctionItem>> functionGroups;

    /** ツイート01のID. */
    public static final int TWEET01_ID;

    /** ツイート02のID. */
    public static final int TWEET02_ID;

    /** ツイート03のID. */
    public static final int TWEET03_ID;

    /** ツイート04のID. */
    public static final int TWEET04_ID;

    static {
        // メニュー項目のIDは初期化順に割り振る
        TWEET01_ID = 8;
        TWEET02_ID = 9;
        TWEET03_ID = 10;
        TWEET04_ID = 11;

        // A LinkedHashMap keeps the groups in insertion order (link, app, tweet), so iterating
        // functionGroups.values() yields them in that order, and findItemById searches them in
        // that order.
        Map<Integer, List<FunctionItem>> groups = new LinkedHashMap<Integer, List<FunctionItem>>();

        // リンク

        List<FunctionItem> items = new ArrayList<FunctionItem>();

        // IDs 0-3 form the link group; isItemEnabled has special rules for 0, 1 and 2, while 3
        // falls to its default and is always enabled.
        items.add(new FunctionItem(0, R.drawable.btnicon_karaokeplus_stateful, R.string.function_text_karaokeplus,
                R.string.function_text_karaokeplus_s));
        items.add(new FunctionItem(1, R.drawable.btnicon_kyokunavi_stateful, R.string.function_text_kyokunavi,
                R.string.function_text_kyokunavi_s));
        items.add(new FunctionItem(2, R.drawable.btnicon_utasuki_stateful, R.string.function_text_utasuki,
                R.string.function_text_utasuki_s));
        items.add(new FunctionItem(3, R.drawable.btnicon_websearch_stateful, R.string.function_text_websearch,
                R.string.function_text_websearch_s));

        // Keys are the string resource IDs of the group titles, so each group needs a distinct
        // title resource, or a later put would replace the earlier list.
        groups.put(R.string.function_group_text_link, items);

        // アプリ

        items = new ArrayList<FunctionItem>();

        // IDs 4-7 form the app group; only 5 has an enabling rule, and the others are always
        // enabled by isItemEnabled.
        items.add(new FunctionItem(4, R.drawable.btnicon_lyricsyncbg_stateful,
                R.string.function_text_lyricsyncbg, R.string.function_text_lyricsyncbg_s));
        items.add(new FunctionItem(5, R.drawable.btnicon_lyricsynctiming_stateful,
                R.string.function_text_lyricsynctiming, R.string.function_text_lyricsynctiming_s));
        items.add(new FunctionItem(6, R.drawable.btnicon_help_stateful,
                R.string.function_text_help, R.string.function_text_help_s));
        items.add(new FunctionItem(7, R.drawable.btnicon_details_stateful,
                R.string.function_text_details, R.string.function_text_details_s));

        groups.put(R.string.function_group_text_app, items);

        // ツイート

        items = new ArrayList<FunctionItem>();

        // The tweet items use the TWEET constants (8-11), which continue the numbering after 7, so
        // every ID in the table stays distinct and other code can refer to these items by name.
        items.add(new FunctionItem(TWEET01_ID, R.drawable.btnicon_tweet01_stateful,
                R.string.function_text_tweet01, R.string.function_text_tweet01_s));
        items.add(new FunctionItem(TWEET02_ID, R.drawable.btnicon_tweet02_stateful,
                R.string.function_text_tweet02, R.string.function_text_tweet02_s));
        items.add(new FunctionItem(TWEET03_ID, R.drawable.btnicon_tweet03_stateful,
                R.string.function_text_tweet03, R.string.function_text_tweet03_s));
        items.add(new FunctionItem(TWEET04_ID, R.drawable.btnicon_tweet04_stateful,
                R.string.function_text_tweet04, R.string.function_text_tweet04_s));

        groups.put(R.string.function_group_text_tweet, items);

        functionGroups = groups;
    }

    /**
     * 機能メニューの1項目を表す.
     */
    public static class FunctionItem {
        /** ID. */
        public final int id;
        /** アイコンリソースID. */
        public final int iconRes;
        /** 項目名テキストリソースID. */
        public final int titleRes;
        /** 項目説明テキストリソースID. */
        public final int summaryRes;

        /** コンストラクタ.
         * @param id ID
         * @param iconRes アイコンリソースID
         * @param titleRes 項目名テキストID
         * @param summaryRes 項目説明テキストID
         */
        public FunctionItem(int id, int iconRes, int titleRes, int summaryRes) {
            this.id = id;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.summaryRes = summaryRes;
        }
    }

    /** 機能メニュー項目.
     *
     * @param id IDを指定
     * @return 検索した項目. 見つからなければnull
     */
    public static FunctionItem findItemById(int id) {
        FunctionItem item = null;

        // Linear search over each group in map order, then over its items in list order. Example:
        // id 9 is not in the link or app groups and is found as the second tweet item; id 12
        // matches nothing, so null is returned.
        for (List<FunctionItem> items : functionGroups.values()) {
            for (FunctionItem i : items) {
                if (id == i.id) {
                    item = i;
                    break;
                }
            }

            // Needed because the break above leaves only the inner loop; without this check the
            // search would go on into later groups.
            if (item != null) {
                break;
            }
        }

        return item;
    }

    /** 機能メニューの各項目の状態を更新する.
     *
     * @param listView リストビュー
     * @param song 再生対象の楽曲情報
     * @param hasDetails 楽曲詳細情報がDBに存在するか否か
     * @param isMaintenance メンテナンスの場合はtrue
     */
    public static void updateItemStates(FunctionListView listView, SongInfo song,
            boolean hasDetails, boolean isMaintenance) {

        // Only IDs 0, 1, 2 and 5 are refreshed, because isItemEnabled reports every other ID as
        // enabled; the same value is passed both as the item ID and as the first argument of
        // setEnabled.
        listView.setEnabled(0, isItemEnabled(0, song, hasDetails, isMaintenance));
        listView.setEnabled(1, isItemEnabled(1, song, hasDetails, isMaintenance));
        listView.setEnabled(2, isItemEnabled(2, song, hasDetails, isMaintenance));
        listView.setEnabled(5, isItemEnabled(5, song, hasDetails, isMaintenance));
    }

    /** 機能メニュー項目の有効/無効を取得する.
     *
     * @param id ID
     * @param song 再生対象の楽曲情報
     * @param hasDetails 楽曲詳細情報がDBに存在するか否か
     * @param isMaintenance メンテナンスの場合はtrue
     * @return 有効な場合はtrue
     */
    public static boolean isItemEnabled(int id, SongInfo song, boolean hasDetails, boolean isMaintenance) {
        // Starts false so that a break out of a case block leaves the item disabled; each guarded
        // case sets true only when its conditions pass.
        boolean enable = false;

        switch (id) {
        // Cases 0, 1 and 2 share one rule, each checking a different code from the song: disabled
        // during maintenance, with no song, or when that code is null or empty. For example, a
        // song whose code is empty gives false. The break inside the block skips enable = true.
        case 0: {
            if (isMaintenance || song == null || song.getKaraokePlusCode() == null
                    || song.getKaraokePlusCode().length() == 0) {
                break;
            }
            enable = true;
        }
        break;

        case 1: {
            if (isMaintenance || song == null || song.getKyokunaviCode() == null
                    || song.getKyokunaviCode().length() == 0) {
                break;
            }
            enable = true;
        }
        break;

        case 2: {
            if (isMaintenance || song == null || song.getUtasukiCode() == null
                    || song.getUtasukiCode().length() == 0) {
                break;
            }
            enable = true;
        }
        break;

        // Unlike 0-2, case 5 ignores maintenance: it needs a song whose hasSync() is true and
        // hasDetails true. Example: hasSync() true but hasDetails false gives false.
        case 5: {
            if (song == null || !song.hasSync() || !hasDetails) {
                break;
            }
            enable = true;
        }
        break;

        // Any other ID, including one not in the table such as 99, is reported as enabled.
        default:
            enable = true;
        }

        return enable;
    }

    /** スペシャル楽曲詳細画面をナビアプリで起動する.
     *
     * @param naviGroupId ナビグループID
     * @param fragment フラグメント
     */
    public static void openSpNaviSongDetails(final BaseScreenFragment fragment, String naviGroupId) {

        // 利用アプリインストール判定
        if (JmlUtil.isSpnaviInstalled(JmlApplication.getAppContext())) {
            // インストールされていたら楽曲詳細画面表示処理

            // アプリ連携楽曲詳細URL作成処理
            // 引数の楽曲情報が未定の場合は処理を行わない
            if (naviGroupId == null || 0 == naviGroupId.length()) {
                // Returns without starting anything or writing a log when the group ID is null or
                // empty.
                return;
            }

            // インテント作成
            Uri uri = Uri.parse(
                    "xgi-js-spnavi://navigation" +
                            "?view=songDetails" +
                            "&naviGrpId=" + naviGroupId +
                            "&backAppScheme=xgi-js-jml");
            // The URI carries the view name, the group ID and this app's own scheme as
            // backAppScheme; the flags below are added before the start.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // 新しいタスクとして起動
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 最上位にある場合は再生成しない
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // 複数タスクでの起動を許可
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            // 最近使ったアプリに残さない
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            // Success and ActivityNotFoundException write the same UrlResultLog apart from the
            // result: 0 after startActivity returns, -1 when no activity handles the URI. Other
            // exceptions are not caught here.
            try {
                // スペシャルナビアプリ楽曲詳細起動
                fragment.startActivity(intent);

                // 使ったURLのロギング
                JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                        new UrlResultLog.UrlResultLogBuilder(1)
                                .setUrl(uri.toString())
                                .setResult(0)
                                .build());

            } catch (ActivityNotFoundException e) {
                // 起動エラー
                JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                        new UrlResultLog.UrlResultLogBuilder(1)
                                .setUrl(uri.toString())
                                .setResult(-1)
                                .build());
                e.printStackTrace();
            }
        } else {
            // 未インストールの場合はダイアログ表示

            // Googleプレイ表示ダイアログ表示処理
            final MessageDialogFragment dialog = MessageDialogFragment
                    .newInstance(JmlApplication.getAppContext().getString(R.string.title_dialog_open_googleplay),
                            JmlApplication.getAppContext().getString(R.string.dialog_text_open_googleplay));

            // The listener captures the final fragment, so the positive action can start the
            // activity later, after this method has returned.
            dialog.setListener(new MessageDialogFragment.MessageDialogListener() {

                @Override
                public void onPositive(MessageDialogFragment dialogFragment,
                                       String dialogTag) {

                    // 連携に使うURLを取得する
                    String uriString = AppPreferences.getInteractionKyokunaviUrl(JmlApplication.getAppContext());

                    // 引数のURLが未定の場合は処理を行わない
                    if (uriString == null || 0 == uriString.length()) {
                        // With no URL stored in preferences, the positive button opens nothing and
                        // logs nothing.
                        return;
                    }

                    // インテント作成
                    Uri uri = Uri.parse(uriString);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    // Unlike the installed path, any Exception is caught and only printed; the
                    // AppLinkLog, tagged with getSubAppIdA(), is written only if startActivity did
                    // not throw.
                    try {
                        // アプリ連携URLに遷移
                        fragment.startActivity(intent);

                        // AppLinkLogを出力
                        JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                                new AppLinkLog.AppLinkLogBuilder(
                                        JmlUtil.getSubAppIdA())
                                        .setUrl(uriString).build());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The negative button performs no action.
                @Override
                public void onNegative(MessageDialogFragment dialogFragment,
                                       String dialogTag) {
                }
            });

            // Shown through the fragment's child fragment manager under the tag kyokunavi_dl.
            dialog.show(fragment.getChildFragmentManager(), "kyokunavi_dl");
        }
    }

    /** スペシャル楽曲詳細画面をスペシャルカラオケ+アプリで起動する.
     *
     * @param slc 楽曲情報
     * @param fragment フラグメント
     */
    public static void openKaraokePlusSongDetails(final BaseScreenFragment fragment, String slc) {

        // 利用アプリインストール判定
        if (JmlUtil.isKaraokePlusInstalled(JmlApplication.getAppContext())) {
            // インストールされていたら楽曲詳細画面表示処理

            // アプリ連携楽曲詳細URL作成処理
            // 引数の楽曲情報が未定の場合は処理を行わない
            if (slc == null || 0 == slc.length()) {
                // Same guard as the navi launcher: a null or empty slc returns with no intent and
                // no log.
                return;
            }

            // インテント作成
            Uri uri = Uri.parse(
                    "xgi-js-karaokeplus://navigation" +
                            "?view=songDetails" +
                            "&slc=" + slc +
                            "&backAppScheme=xgi-js-jml");
            // Gets the same four flags as openSpNaviSongDetails: new task, single top, multiple
            // task and excluded from recents.
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            // Logs result 0 after a successful start and -1 on ActivityNotFoundException, with the
            // same builder argument as the navi launcher.
            try {
                // 起動
                fragment.startActivity(i);

                // 使ったURLのロギング
                JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                        new UrlResultLog.UrlResultLogBuilder(1)
                                .setUrl(uri.toString())
                                .setResult(0)
                                .build());

            } catch (ActivityNotFoundException e) {

                JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                        new UrlResultLog.UrlResultLogBuilder(1)
                                .setUrl(uri.toString())
                                .setResult(-1)
                                .build());

                e.printStackTrace();
            }
        } else {
            // 未インストールの場合はダイアログ表示

            // Googleプレイ表示ダイアログ表示処理
            final MessageDialogFragment dialog = MessageDialogFragment
                    .newInstance(JmlApplication.getAppContext().getString(R.string.title_dialog_open_googleplay),
                            JmlApplication.getAppContext().getString(R.string.dialog_text_open_googleplay));

            dialog.setListener(new MessageDialogFragment.MessageDialogListener() {

                @Override
                public void onPositive(MessageDialogFragment dialogFragment, String dialogTag) {
                    // 連携に使うURLを取得する
                    String uriString = AppPreferences.getInteractionKaraokeUrl(JmlApplication.getAppContext());

                    // 引数のURLが未定の場合は処理を行わない
                    if (uriString == null || 0 == uriString.length()) {
                        // A missing karaoke URL in preferences makes the positive button do
                        // nothing.
                        return;
                    }

                    // インテント作成
                    Uri uri = Uri.parse(uriString);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    // Writes an AppLinkLog tagged with getSubAppIdB(), where the navi dialog uses
                    // getSubAppIdA(); any exception is printed, and the log is then skipped.
                    try {
                        // アプリ連携URLに遷移
                        fragment.startActivity(intent);

                        // AppLinkLogを出力
                        JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                                new AppLinkLog.AppLinkLogBuilder(
                                        JmlUtil.getSubAppIdB())
                                        .setUrl(uriString).build());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNegative(MessageDialogFragment dialogFragment, String dialogTag) {
                }
            });

            // The tag karaoke_dl tells this dialog apart from the kyokunavi_dl one.
            dialog.show(fragment.getChildFragmentManager(), "karaoke_dl");
        }
    }

    /** 動画検索画面を起動する.
     *
     * @param keyword 検索キーワード
     * @param fragment フラグメント
     */
    public static void openMovieSearch(BaseScreenFragment fragment, String keyword) {

        // 動画サイト表示
        Uri uri = Uri.parse("https://www.karaoke-movies.example/web/movie/search/index?searchType=04&keyword="
                + Uri.encode(keyword));
        // Unlike the app launchers, there is no install check and no flags. The keyword is
        // URI-encoded so that characters such as & stay inside the keyword parameter; for example,
        // "A&B" is sent as A%26B.
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        // Result logging matches the other launchers: 0 on success, -1 when no activity handles
        // the URI.
        try {

            // 起動
            fragment.startActivity(i);

            // 使ったURLのロギング
            JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                    new UrlResultLog.UrlResultLogBuilder(1)
                            .setUrl(uri.toString())
                            .setResult(0)
                            .build());

        } catch (ActivityNotFoundException e) {

            JmlUtil.writeLifeLog(JmlApplication.getAppContext(),
                    new UrlResultLog.UrlResultLogBuilder(1)
                            .setUrl(uri.toString())
                            .setResult(-1)
                            .build());

            e.printStackTrace();
        }
    }

    /** ブラウザでググる.
     * @param activity アクティビティ
     * @param songTitle 歌唱曲タイトル
     * @param artistName 歌唱曲アーティスト名
     */
    public static void openWebSearch(Activity activity, String songTitle, String artistName) {

        // 検索条件チェック
        if (!isValidSearchParams(activity, songTitle, artistName)) {

            // トースト表示
            Toast.makeText(activity.getApplicationContext(),
                    activity.getString(R.string.msg_web_button_disable), Toast.LENGTH_LONG).show();
        } else {

            // ブラウザを使ったGoogle検索処理
            GoogleSearchLauncher.searchInBrowser(activity, songTitle, artistName);
        }
    }

    /** 検索条件が有効か否か.
     * @param activity アクティビティ
     * @param songTitle 歌唱曲タイトル
     * @param artistName 歌唱曲アーティスト名
     * @return 検索条件が有効な場合はtrue
     */
    private static boolean isValidSearchParams(Activity activity, String songTitle, String artistName) {
        // A null or empty title fails the check, so openWebSearch shows the toast instead of
        // searching.
        if ((songTitle == null) || (songTitle.equals(""))) {
            return false;
        }

        // The artist must be non-null, non-empty and different from the text_no_artist_name
        // string; a song showing that string as its artist cannot be web-searched.
        if ((artistName == null) || (artistName.equals(""))
                || (artistName.equals(activity.getString(R.string.text_no_artist_name)))) {
            return false;
        }

        return true;
    }
}
