/*
 * ListView that always shows its own array adapter of ListItem objects. Each row's view is built
 * by the item itself. The listener supplies CustomListViewItemView objects: their positions in its
 * array give the row types, and their count gives the type count. Items are appended through
 * addItemList, which also refreshes the list.
 */
package jp.co.renbezo.jml.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.renbezo.jml.data.ListItem;
import jp.co.renbezo.jml.util.JmlApplication;

public class CustomListView extends ListView {

    private final CustomListViewAdapter mCustomListViewAdapter;

    /**
     * コンストラクタ.
     */
    public CustomListView(Context context, AttributeSet attribute) {
        super(context, attribute);
        // A null context falls back to the application context for the adapter and its inflater.
        mCustomListViewAdapter = new CustomListViewAdapter(context == null ? JmlApplication.getAppContext() : context, new ArrayList<ListItem>());
        setAdapter(mCustomListViewAdapter);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // 外部からのAdapterの設定は許可しない。
        super.setAdapter(adapter != null && !(adapter instanceof CustomListViewAdapter) ? mCustomListViewAdapter : adapter);
    }

    public void addItemList(final List<ListItem> addList) {
        // An empty list changes nothing.
        if (addList.size() > 0) {
            mCustomListViewAdapter.addAll(addList);
            notifyDataSetChanged();
        }
    }

    public void notifyDataSetChanged() {
        mCustomListViewAdapter.notifyDataSetChanged();
    }

    public void setOnCustomListViewSettingListener(OnCustomListViewSettingListener listener) {
        mCustomListViewAdapter.setOnCustomListViewSettingListener(listener);
    }

    /**
     * CustomListViewのアダプター.<br>
     */
    private class CustomListViewAdapter extends ArrayAdapter<ListItem> {
        /** 表示用アイテムのリスト. */
        private final List<ListItem> mCustomListViewItemList;

        /** 表示用アイテムViewのリスト. */
        private final List<CustomListViewItemView> mCustomListViewItemViewList = new ArrayList<CustomListViewItemView>();

        /** レイアウトインフレーター */
        private final LayoutInflater mInflater;

        /** リスナー */
        private OnCustomListViewSettingListener mListener = null;

        /**
         * コンストラクタ.
         */
        public CustomListViewAdapter(final Context context, final List<ListItem> listViewItemList) {
            // The same list is handed to ArrayAdapter and kept here, so items added through addAll
            // are the ones getItem reads.
            super(context, 0, listViewItemList);
            mCustomListViewItemList = listViewItemList;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * このビューを取得する。
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final ListItem item = getItem(position);

            if (item != null) {
                // Each call builds a new row view from the item; convertView is not reused.
                return item.createItemView().getItemView(mInflater, parent);
            } else {
                // Reached only for positions outside the list, where getItem returns null.
                return super.getView(position, convertView, parent);
            }
        }

        /**
         * 位置に関連付いた項目を取得する。
         */
        @Override
        public ListItem getItem(final int position) {
            // Out-of-range positions return null instead of throwing.
            if ((position >= 0) && (mCustomListViewItemList.size() > position)) {
                return mCustomListViewItemList.get(position);
            } else {
                return null;
            }
        }

        /**
         * getItemViewType()の返し得るビュー種別の数を返す。
         */
        @Override
        public int getViewTypeCount() {
            final int viewTypeCount = mCustomListViewItemViewList.size();
            // With no registered views, this falls back to ArrayAdapter's count.
            return viewTypeCount <= 0 ? super.getViewTypeCount() : viewTypeCount;
        }

        /**
         * 指定した位置のデータの種別を返す。
         * indexは0から始まる。
         */
        @Override
        public int getItemViewType(final int position) {
            final CustomListViewItemView itemView = getCustomListViewItemView(position);
            // The type is looked up by row position in the registered view list: row 2 takes the
            // type of the third registered view, and rows past its end use the ArrayAdapter
            // default.
            return itemView == null ? super.getItemViewType(position) : itemView.getItemViewType();
        }

        /**
         * 指定した位置のCustomListViewItemViewを取得する。
         */
        private CustomListViewItemView getCustomListViewItemView(final int position) {
            if ((position >= 0) && (mCustomListViewItemViewList.size() > position)) {
                return mCustomListViewItemViewList.get(position);
            } else {
                return null;
            }
        }


        /**
         * ListViewに設定するViewデータを登録する。
         */
        public void setCustomListViewItemViewList() {
            // Cleared first, so a new listener replaces the previous set instead of adding to it;
            // with no listener, the list stays empty.
            mCustomListViewItemViewList.clear(); // ViewList初期化

            if (mListener != null) {
                final CustomListViewItemView[] itemView = mListener.onGetCustomListViewItemViews();

                if (itemView.length > 0) {
                    mCustomListViewItemViewList.addAll(Arrays.asList(itemView));
                }
            }
        }

        public void setOnCustomListViewSettingListener(OnCustomListViewSettingListener listener) {
            mListener = listener;
            // Setting the listener immediately pulls its item views, so later changes to the
            // listener's array are not seen until it is set again.
            setCustomListViewItemViewList();
        }
    }

    /**
     * CustomListViewを生成するリスナ.
     * JMLアプリにて独自のListViewを使う場合は本クラスを実装したリスナを設定する。
     */
    public static interface OnCustomListViewSettingListener {
        /**
         * CustomListViewに設定するViewを取得する。
         */
        public CustomListViewItemView[] onGetCustomListViewItemViews();
    }

    /**
     * CustomListViewのアイテムViewクラス.<br>
     * CustomListViewを構成する各アイテムのViewを生成する際のViewの種類を保持する。
     */
    public static abstract class CustomListViewItemView {

        /**
         * Viewの種類（ViewType）を取得する。
         */
        abstract public int getItemViewType();

        /**
         * 項目のViewデータを取得する。
         */
        abstract public View getItemView(LayoutInflater inflater, ViewGroup parent);
    }
}
