package jp.co.renbezo.jml.data;

/**
 * getValue and fromValue exchange these numbers, so changing one changes which constant an
 * existing int maps back to.
 */
public enum SortKey {
	/** ソートキー Unknown */
	Unknown(-1),
	/** ソートキー タイトル */
	Title(0),
	/** ソートキー アーティスト */
	Artist(1),
	/** ソートキー アルバム */
	Album(2),
	/** ソートキー 再生数 */
	Count(3),
	/** ソートキー 評価 */
	Rate(4),
	/** ソートキー お気に入り */
	Favorite(5),
	/** ソートキー プレイリスト */
	Playlist(6),
	/** ソートキー フォルダ */
	Folder(7),
	/** ソートキー 下フォルダ */
	UnderFolder(8);
	private int value;
	private SortKey(int value) {
		this.value = value;
	}
	/**
	 * ソートシーケンスを取得
	 * 
	 * @return int型シーケンス
	 */
	public int getValue() {
		return this.value;
	}
	/**
	 * int型シーケンスからSortKey型ソートキーに変換
	 * 
	 * @param value	int
	 * @return	SortKey
	 */
	public static SortKey fromValue(int value) {
		// Any int with no match, including -1, returns Unknown. Values must stay unique because
		// the first match wins.
		SortKey result = Unknown;
		for (SortKey sortKey : SortKey.values()) {
			if (sortKey.getValue() == value) {
				result = sortKey;
				break;
			}
		}
		return result;
	}
}
