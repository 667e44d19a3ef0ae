/*
 * Mutable holder of group, item and row indexes, set at construction.
 */
package jp.co.renbezo.jml.fragment;

/** リスト項目のグループ位置・アイテム位置・表示位置 */
class ItemPosition {

	int group;
	int item;
	int row;

	ItemPosition(int group, int item, int row) {
		this.group = group;
		this.item = item;
		this.row = row;
	}
}
