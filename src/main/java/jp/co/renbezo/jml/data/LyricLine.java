package jp.co.renbezo.jml.data;

import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.PlayerInfo;

/**
 * 歌詞の行データ。<br />
 * 時刻・ユーザID・歌詞ID・重みを保持する。
 * 
 */
public final class LyricLine extends IntHolder {

	/**
	 * 歌詞を呼び出すフラグメント.
	 */
	private final LyricsPlayerFragment source;

	/**
	 * 種別.
	 */
	private final int kind;

	/**
	 * ユーザID.
	 */
	private final long ownerId;

	/**
	 * 鍵.
	 */
	private final String key;

	/**
	 * 歌詞ID.
	 */
	private final int weight;

	/**
	 * @param value 値.
	 * @param source フラグメント.
	 * @param kind 種別.
	 * @param ownerId ユーザID.
	 * @param key 鍵.
	 * @param weight 歌詞ID (重み)
	 */
	public LyricLine(int value, LyricsPlayerFragment source, int kind, long ownerId, String key, int weight) {
		super(value);
		this.source = source;
		this.kind = kind;
		this.ownerId = ownerId;
		this.key = key;
		this.weight = weight;
	}

    /**
     * 種別を取得する。
     */
    public int getKind() {
    	return this.kind;
    }

    /**
     * 投稿者IDを取得する。
     */
    public long getOwnerId() {
        return this.ownerId;
    }

    /**
     * 鍵を取得する
     */
    public String getKey() {
        return this.key;
    }

	/**
	 * 再生中の現在時刻との差。<br />
	 * 時刻の滞留を算出する。
	 * @return 時刻の滞留 マイナス値はエラーを表す
	 */
    public int timeGap() {
    	try {
    		// Compares the player's info text 1 with this line's key, both parsed as integers. For
    		// example, 1200 and 1150 give 50. The order of the two values does not matter because
    		// of Math.abs.
    		return Math.abs(Integer.valueOf(PlayerInfo.getInfoText(this.source, 1)) - Integer.valueOf(this.key));
    	} catch (NumberFormatException e) {
    		// 想定外のことが発生しているが継続する
    		DebugLog.logError(getClass().getSimpleName(), e.getMessage());
    		e.printStackTrace();
    		// -1 marks a non-numeric or null text. The lookup in LyricList treats any negative gap
    		// as a failed lookup.
    		return -1;
    	}
    }

	/**
	 * 歌詞ID (歌詞の重み) を取得する。
	 */
    public int getWeight() {
    	return this.weight;
    }
}
