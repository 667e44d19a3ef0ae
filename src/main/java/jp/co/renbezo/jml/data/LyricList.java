/*
 * Picks a weight from the held LyricLine entries for a given kind and owner id by matching each
 * entry's key against text read from the player through PlayerInfo. Kind 1 compares numbers with a
 * tolerance, kind 2 needs an exact string match, and 0 is returned whenever nothing matches.
 */
package jp.co.renbezo.jml.data;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.sort.SortByOrder;
import jp.co.renbezo.jml.util.PlayerInfo;

/**
 * 歌詞の行一覧。<br />
 * 歌詞行のリストを保持する。
 * 
 */
public class LyricList extends DelegatingList<LyricLine> {

	/**
	 * 歌詞を呼び出すフラグメント.
	 */
	private final LyricsPlayerFragment source;

    /**
     * @param source フラグメント.
     */
    public LyricList(LyricsPlayerFragment source) {
        this.source = source;
    }

    /**
     * 重み(歌詞ID)を取得する。
     * @param kind 分類 1 / 2
     * @param id 分類毎の識別値
     */
    public int lookup(final int kind, long id) {
    	if (this.size() == 0) {
    		return 0;
    	}
    	if (kind == 1) {
    		List<LyricLine> items = new ArrayList<LyricLine>();
    		// Iterates over a copy of the delegate, so changes to the list during the scan do not
    		// disturb the loop.
    		for (LyricLine item : new CopyOnWriteArrayList<LyricLine>(getDelegate())) {
    			if (kind != item.getKind() || id != item.getOwnerId()) {
    				continue;
    			}
                int diff = item.timeGap();
                // A gap of -1 means a key or the player text failed to parse; the whole lookup
                // then gives up with 0 rather than skipping the entry.
                if (diff < 0) {
                	return 0;
                }
    			if (diff == 0) {
    				return item.getWeight();
    			}
    			// Entries within 100 of the player value become candidates; with player text 1500,
    			// keys 1450 and 1600 qualify and 1601 does not.
    			if (diff <= 100) {
    				items.add(item);
    			}
    		}
    		// 候補をソートし先頭の重みを返す
    		if (items.size() > 0) {
    			new SortByOrder().sort(items);
    			return items.get(0).getWeight();
    		}
    	} else if (kind == 2) {
            String target = PlayerInfo.getInfoText(this.source, 2);
            if (target == null || target.isEmpty()) {
            	return 0;
            }
    		for (LyricLine item : new CopyOnWriteArrayList<LyricLine>(getDelegate())) {
    			if (kind != item.getKind() || id != item.getOwnerId()) {
    				continue;
    			}
    			if (target.equals(item.getKey())) {
    				return item.getWeight();
    			}
    		}
    	}
    	return 0;
    }
}
