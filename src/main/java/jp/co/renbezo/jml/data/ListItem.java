package jp.co.renbezo.jml.data;

import jp.co.renbezo.jml.view.CustomListView;

/**
 * リストの各項目を表します。
 *
 */
public abstract class ListItem {

    /**
     * リストの項目表示用ViewItemを生成します。
     *
     * @return 各項目のViewItem
     */
    public abstract CustomListView.CustomListViewItemView createItemView();

}
