/*
 * Starts a lock-screen player activity only when audio is playing and the settings allow it,
 * choosing between two activities by a mode stored in preferences. One eagerly created instance is
 * shared through getInstance; it holds no fields, so every call reads the settings afresh.
 */
package jp.co.renbezo.jml.util;

import android.content.Context;
import android.content.Intent;

import jp.co.renbezo.jml.activity.LockPlayerActivity;
import jp.co.renbezo.jml.activity.LockPlayerActivity2;
import jp.co.renbezo.jml.data.AppPreferences;

/**
 * ロック画面起動のクラス.
 */
public final class LockScreenLauncher {

    /** インスタンス. */
    private static LockScreenLauncher INSTANCE = new LockScreenLauncher();

    /**
     * Private, so the only instance is the one created in the INSTANCE field initializer.
     */
    private LockScreenLauncher() {
    }

    /** インスタンスの取得.
     *
     * @return LockScreenLauncher インスタンス
     */
    public static LockScreenLauncher getInstance() {

        return INSTANCE;
    }

    /** ロック画面起動.
     *
     * @param context コンテキスト
     * @param isPlaying 音源が再生中か否か(true:再生中/false:停止中)
     */
    public void launchLockScreen(Context context, boolean isPlaying) {
        // 音源が再生中でない場合は起動しない
        if (!isPlaying) {
            return;
        }

        // 設定のロック画面起動フラグをみる
        boolean lockScreenFlag = AppPreferences.getLockScreenFlag(context);
        if (!lockScreenFlag) {
            // 設定でロック画面起動しない設定の場合、起動しない
            return;
        }

        // 設定のロック画面モードを取得
        int mode = AppPreferences.getLockScreenMode(context);

        // 設定のロック画面モードで処理を分岐
        switch (mode) {
        // モード0: LockPlayerActivityで表示
        case 0:
            // Intent作成
            Intent intent = new Intent(context, LockPlayerActivity.class);
            // 起動先より上のアクティビティをクリア
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // 新しいタスクとして起動
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // ロック画面起動
            context.startActivity(intent);
            // Mode 0 ends here after adding CLEAR_TOP and NEW_TASK; Android requires NEW_TASK when
            // the context is not an Activity, such as a service or a receiver.
            break;
        // モード1: LockPlayerActivity2で表示
        case 1:
            // Intent作成
            Intent lockScreenV2Intent = new Intent(context, LockPlayerActivity2.class);
            // 起動先より上のアクティビティをクリア
            lockScreenV2Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // 新しいタスクとして起動
            lockScreenV2Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // ロック画面起動
            context.startActivity(lockScreenV2Intent);
            // Mode 1 differs only in the target activity; any other mode value matches no case and
            // starts nothing.
            break;
        }
    }
}
