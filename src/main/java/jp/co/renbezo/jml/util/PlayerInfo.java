/*
 * Turns a request code into text about current playback: INVOKE_DURATION reads the duration from
 * the fragment's player interface, and INVOKE_VIDEO_ID reads the current video ID from the
 * fragment's functions panel.
 */
package jp.co.renbezo.jml.util;

import jp.co.renbezo.jml.fragment.LyricsFunctionsFragment;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.media.JmlPlayerInterface;

/**
 * 再生中の各種情報を文字列で返す
 */
public final class PlayerInfo {

    // 曲長
    public static final int INVOKE_DURATION = 1;
    // 動画ID
    public static final int INVOKE_VIDEO_ID = 2;

    public static String getInfoText(LyricsPlayerFragment lyricsPlayerFragment, final int request) {
        // Stays empty for a null fragment, for an unknown request code, and when the player
        // interface or functions panel is null.
        String ret = "";

        if (null == lyricsPlayerFragment) {
            return ret;
        }
        JmlPlayerInterface playerInterface;

        switch(request) {
            case INVOKE_DURATION: {
                playerInterface = lyricsPlayerFragment.getPlayerInterface();
                if (playerInterface != null) {
                    // String.valueOf turns the number into text in whatever unit getDuration
                    // reports.
                    ret = String.valueOf(playerInterface.getDuration());
                }
                break;
            }
            case INVOKE_VIDEO_ID: {
                LyricsFunctionsFragment lyricsFunctionsFragment = lyricsPlayerFragment.getFunctionsPanel();
                if (lyricsFunctionsFragment != null) {
                    ret = lyricsFunctionsFragment.getCurrentVideoId();
                }
                break;
            }
        }

        return ret;
    }
}
