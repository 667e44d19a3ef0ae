/*
 * Sorts lyric lines in place by ascending timeGap through Collections.sort. Comparing with
 * Integer.compare avoids the overflow that subtracting two large gaps could give.
 */
package jp.co.renbezo.jml.sort;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.renbezo.jml.data.LyricLine;

/**
 * 歌詞行の候補を再生中の時刻に近い順(時刻の滞留の小さい順)に並べる。
 */
public class SortByOrder {

	/**
	 * リストをその場で並べ替える。滞留が同じ行は元の順を保つ。
	 */
	public void sort(List<LyricLine> items) {
		Collections.sort(items, new Comparator<LyricLine>() {
			@Override
			public int compare(LyricLine lhs, LyricLine rhs) {
				return Integer.compare(lhs.timeGap(), rhs.timeGap());
			}
		});
	}
}
