/*
 * Pairs a list row index with its top pixel offset for scroll restore.
 */
package jp.co.renbezo.jml.fragment;

/**
 * スクロール位置を管理用データ。
 */
class ScrollPosition {

    public int position = 0;
    public int offset = 0;

    public ScrollPosition(int position, int offset) {
        this.position = position;
        this.offset = offset;
    }
}
