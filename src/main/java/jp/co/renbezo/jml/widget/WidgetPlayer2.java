/*
 * Smaller home-screen widget provider with only the title, lyric and play/pause click targets,
 * kept current by the player service's broadcasts through a track path and a play state held in
 * static fields. Bit 2 of the shared widget-use flag in AppPreferences marks it as placed, so it
 * can coexist with WidgetPlayer1's bit 1. onUpdate redraws from the stored state and starts
 * MusicPlayerService with the operation action and no event extra.
 */
package jp.co.renbezo.jml.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.MusicQueries;
import jp.co.renbezo.jml.service.MusicPlayerService;
import jp.co.renbezo.jml.util.DebugLog;

public class WidgetPlayer2 extends AppWidgetProvider {

    /**
     * Static so the state survives between broadcasts, which each get a new provider instance; it
     * is lost when the process ends.
     */
    private static boolean playing = false;
    private static String playPath = null;

    @Override
    public void onEnabled(Context context) {
        Log.v(getClass().getSimpleName(), "onEnabled");
        super.onEnabled(context);

        // Sets bit 2 and keeps the others, so a status of 1 becomes 3.
        AppPreferences.setWidgetUseStatus(context, AppPreferences.getWidgetUseStatus(context) | 2);
        DebugLog.logVerbose(getClass().getSimpleName(), "WidgetFlag:" + AppPreferences.getWidgetUseStatus(context));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.v(getClass().getSimpleName(), "onUpdate");
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // すべてのウィジット画面を更新
        if (null != appWidgetIds) {
            // Widget更新
            updateViews(context, playPath, playing, 0);
            //サービスに対して通知
            Intent serviceIntent = MusicPlayerService.createServiceIntent(context);
            serviceIntent.setAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_MUSIC_PLAYER_OPERATION");
            context.startService(serviceIntent);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.v(getClass().getSimpleName(), "onDeleted");
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        Log.v(getClass().getSimpleName(), "onDisabled");

        int widgetFlg;
        // Clears only bit 2: a status of 3 becomes 1.
        widgetFlg = (AppPreferences.getWidgetUseStatus(context) & ~2);
        DebugLog.logVerbose(getClass().getSimpleName(), "WidgetFlag:" + widgetFlg);
        AppPreferences.setWidgetUseStatus(context, widgetFlg);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(getClass().getSimpleName(), "onReceive");
        // Item and status broadcasts are handled independently, and broadcasts without extras are
        // ignored; getAction() must not be null.
        if (intent.getAction().equals("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_PLAYITEM")) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                // 処理しない
            } else {
                // Keyに対する値はStringであるこおが確定しているので直接取得する
                playPath = bundle.getString("jp.co.renbezo.jml.service.MusicPlayerManager.KEY_PLAY_ITEM_PATH");
                DebugLog.logVerbose(getClass().getSimpleName(), "path:" + playPath);
                updateViews(context, playPath, playing, 0);
            }
        }
        
        if (intent.getAction().equals("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_CHANGED_PLAYSTATUS")) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                // 処理しない
            } else {
                // Keyに対する値はbooleanであるこおが確定しているので直接取得する
                playing = bundle.getBoolean("jp.co.renbezo.jml.service.MusicPlayerManager.KEY_PLAY_STATUS", false);
                DebugLog.logVerbose(getClass().getSimpleName(), "play:" + playing);
                updateViews(context, playPath, playing, 0);
            }
        }

        // Left to the end so the standard widget actions still reach onUpdate, onEnabled and
        // onDisabled.
        super.onReceive(context, intent);
    }

    /**
     * Recreates every click target and text on each call, since updateAppWidget replaces the whole
     * layout; button is 0 at every call here, so a found track's title and artist are always
     * saved.
     */
    private void updateViews(Context context, String path, boolean play, int button) {
        // PendingIntent の生成(プレイヤー画面)
        Intent intentPlayer = new Intent(context, MainTabActivity.class);
        // Different types keep the player, lyric and play intents from matching one another, so
        // the PendingIntents sharing request code 0 stay distinct.
        intentPlayer.setType("Player");
        intentPlayer.putExtra("InitialTabNumber", "mymusic");
        PendingIntent pendingIntentPlayer = PendingIntent.getActivity(context, 0, intentPlayer, 134217728);

        // PendingIntent の生成(歌詞画面)
        Intent intentLyric = new Intent(context, MainTabActivity.class);
        intentLyric.setType("Lyric");
        intentLyric.putExtra("InitialTabNumber", "search");
        PendingIntent pendingIntentLyric = PendingIntent.getActivity(context, 0, intentLyric, 134217728);

        // PendingIntent の生成(PLAY)
        Intent intentPlay = MusicPlayerService.createServiceIntent(context);
        intentPlay.setType("PLAY");
        intentPlay.setAction("jp.co.renbezo.jml.service.MusicPlayerService.ACTION_MUSIC_PLAYER_OPERATION");
        intentPlay.putExtra("jp.co.renbezo.jml.service.MusicPlayerService.KEY_PLAYER_EVENT", 1);
        PendingIntent pendingIntentPlay = PendingIntent.getService(context, 0, intentPlay, 134217728);

        // RemoteViewの生成
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_player2_layout);

        // 遷移可能なビューにPendingIntentを設定
        remoteViews.setOnClickPendingIntent(R.id.linearLayout_title, pendingIntentPlayer);
        remoteViews.setOnClickPendingIntent(R.id.btn_lyric, pendingIntentLyric);
        remoteViews.setOnClickPendingIntent(R.id.imageButton_play, pendingIntentPlay);

        // 再生ステータスが再生中の場合
        if (play) {
            // Pause をセット
            remoteViews.setImageViewResource(R.id.imageButton_play, R.drawable.btn_widget_pause_stateful);
        } else {
            // Play をセット
            remoteViews.setImageViewResource(R.id.imageButton_play, R.drawable.btn_widget_play_stateful);
        }

        DebugLog.logVerbose(getClass().getSimpleName(), "path:" + path);
        // With no path, or no media entry for it, both text fields show the default strings.
        if (path == null) {
            remoteViews.setTextViewText(R.id.text_title, context.getString(R.string.title_widget_default_1));
            remoteViews.setTextViewText(R.id.text_artist, context.getString(R.string.title_widget_default_2));
        } else {
            // 通知する楽曲の情報を取得
            MusicQueries.MusicItem musicInfo = MusicQueries.findMusicItem(context, path);
            // 通知する楽曲の情報を設定
            if (musicInfo == null) {
                remoteViews.setTextViewText(R.id.text_title, context.getString(R.string.title_widget_default_1));
                remoteViews.setTextViewText(R.id.text_artist, context.getString(R.string.title_widget_default_2));
            } else {
                final String title = musicInfo.getTitle();
                final String artistName = musicInfo.getArtistOrDefault(context.getResources().getString(R.string.text_no_artist_name));
                // 楽曲名とアーティスト名をセット
                remoteViews.setTextViewText(R.id.text_title, title);
                remoteViews.setTextViewText(R.id.text_artist, artistName);
                
                //再生情報を保存
                if(0 == button)
                {
                    AppPreferences.setPlayTitle(context, title);
                    AppPreferences.setPlayArtist(context, artistName);
                }
            }
        }

        // 通知
        ComponentName thisWidget = new ComponentName(context, WidgetPlayer2.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(thisWidget, remoteViews);
    }
}
