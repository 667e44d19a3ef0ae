/*
 * Shows grouped items as a flat list of framed rows and reports taps on them as group and item
 * indices. buildRows flattens each ItemGroup into spacer, heading and item rows in the shared rows
 * list, and records in positions which display row holds which source item. ItemAdapter draws each
 * row from its rowType. A tap on a row's layout reads the display index stored on that row, maps
 * it back through findPosition and calls onItemClick. onCreate must run before buildRows, because
 * buildRows notifies the adapter created there.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.loader.SingleTouchListener;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;

/** 共通リスト表示画面 */
public class CommonListFragment extends BaseScreenFragment {

	// タッチリスナー
	private final SingleTouchListener touchListener = new SingleTouchListener();

	/** 画面に使用するWidget */
	private ListView listView;
	/**
	 * Built over the rows list itself, so buildRows can clear and refill that list and then only
	 * needs notifyDataSetChanged for the adapter to show the new rows.
	 */
	private ItemAdapter adapter;

	/** 表示位置リスト */
	private ArrayList<ItemPosition> positions = new ArrayList<ItemPosition>();
	/** アイテムグループリスト */
	private ArrayList<ItemInfo> rows = new ArrayList<ItemInfo>();

	/**
	 * Activityの生成
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Uses the application context, so the adapter's getContext() in getView returns that
		// context and not the hosting activity.
		this.adapter = new ItemAdapter(JmlApplication.getAppContext(),
				R.layout.common_list_view_raw01, this.rows);
	}

	@Override
	public View createContentView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.common_list_view, container, false);

		this.listView = (ListView) layout.findViewById(R.id.cmnListView);
		this.listView.setScrollingCacheEnabled(false);
		// Binds the adapter that onCreate made; createContentView therefore depends on onCreate
		// having run first.
		this.listView.setAdapter(this.adapter);

		this.listView.setFocusable(false);
		this.listView.setFocusableInTouchMode(false);
		this.listView.setItemsCanFocus(false);

		return layout;
	}

	/**
	 * 指定した位置(Position)のリスト位置をPointクラスで返す
	 * @param pos リスト配列(Position)
	 * @return リスト位置情報
	 */
	private Point findPosition(int pos) {

		// Linear scan over positions; only item rows are recorded there, so a spacer or heading
		// index yields null, and callers must check for it.
		Point item = null;
		for (ItemPosition row : this.positions) {
			if (row.row == pos) {
				// Point.x carries the zero-based group index and Point.y the zero-based item index
				// within that group.
				item = new Point(row.group, row.item);
				break;
			}
		}

		return item;
	}

	/**
	 * リストを構築する
	 * @param itemGroups アイテムグループリスト
	 * @return 実行結果
	 */
	public boolean buildRows(ArrayList<ItemGroup> itemGroups) {

		// Both lists are emptied first so a second call replaces the list instead of appending to
		// it, keeping positions in step with rows.
		this.rows.clear();
		this.positions.clear();

		// リスト上部の余白を追加
		ItemInfo header = new ItemInfo();
		header.iconResId = -1;
		header.mainText = "";
		header.subText = "";
		header.hasSubText = false;
		// Row type codes used by getView: 0 heading, 1 group top, 2 group middle, 3 group bottom,
		// 4 single-item group, 5 blank spacer.
		header.rowType = 5;
		header.isSeparator = true;
		header.showImage = false;
		header.selectable = false;
		this.rows.add(header);

		// グループ毎の設定
		int grpIdx = 0;
		// Example: one group titled "A" with three items gives rows spacer(0), heading(1), items
		// at 2, 3 and 4 with types 1, 2, 3, then spacer(5); positions gets (0,0,2), (0,1,3),
		// (0,2,4). An empty itemGroups leaves only the top spacer.
		for (ItemGroup itemGroup : itemGroups) {

			grpIdx++;

			// グループ見出し設定(グループ見出しは画像に対応しない。非フォーカス固定）
			if (!"".equals(itemGroup.title)) {
				// The heading row is added only when the title differs from the empty string.
				ItemInfo groupRow = new ItemInfo();
				groupRow.iconResId = -1;
				groupRow.mainText = itemGroup.title;
				groupRow.subText = "";
				groupRow.hasSubText = false;
				groupRow.rowType = 0;
				groupRow.isSeparator = true;
				groupRow.showImage = false;
				groupRow.selectable = false;
				this.rows.add(groupRow);
			}

			// アイテム毎の設定
			int itemIdx = 0;
			int itemCount = itemGroup.items.size();

			for (ListItem item : itemGroup.items) {

				itemIdx++;

				ItemInfo row = new ItemInfo();
				row.iconResId = item.iconResId;
				row.mainText = item.mainText;

				// An empty subText sets hasSubText false, which makes getView hide the sub line.
				if (item.subText.length() == 0) {
					row.subText = "";
					row.hasSubText = false;
				} else {
					row.subText = item.subText;
					row.hasSubText = true;
				}
				row.showImage = item.showImage;
				row.selectable = item.selectable;
				row.isSeparator = false;

				// 枠の形状
				if (itemCount == 1) {
					// The frame shape depends on where the item sits: a group with one item gets
					// type 4; otherwise the first gets 1, the last gets 3 and the rest get 2.
					row.rowType = 4;
				} else if(itemIdx == 1) {
					row.rowType = 1;
				} else if (itemIdx == itemCount) {
					row.rowType = 3;
				} else {
					row.rowType = 2;
				}

				row.isNew = item.isNew;

				this.rows.add(row);

				// ソースリストの位置・アイテム位置・表示位置を記録
				ItemPosition pos = new ItemPosition(
						grpIdx - 1,
						itemIdx - 1,
						this.rows.size() - 1);

				// The third value is the index of the row just added, which is the number the
				// click handler later passes to findPosition.
				this.positions.add(pos);
			}

			// グループ毎のマージン追加
			ItemInfo footer = new ItemInfo();
			footer.iconResId = -1;
			footer.mainText = "";
			footer.subText = "";
			footer.hasSubText = false;
			footer.rowType = 5;
			footer.isSeparator = true;
			footer.showImage = false;
			footer.selectable = false;

			// A spacer closes every group, even one with no items.
			this.rows.add(footer);
		}

		// 更新イベント発行
		this.adapter.notifyDataSetChanged();

		// Always returns true.
		return true;
	}

	/**
	 * リスト内部のアイテム表示クラス
	 */
	public class ItemAdapter extends ArrayAdapter<ItemInfo> {

		/** Viewをレイアウトから実体化する */
		private LayoutInflater inflater;

		public ItemAdapter(Context context, int rowViewId, List<ItemInfo> objects) {
			super(context, rowViewId, objects);

			Context context2 = context;
			this.inflater = (LayoutInflater) context2.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Every row reports as disabled, so the ListView does not handle row clicks itself; clicks
		 * come only from the listener set on each row's lay_data layout.
		 */
		@Override
		public boolean isEnabled(int position) {

			// リスト選択不可
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {

			// リスト無効
			return false;
		}

		@Override
		public View getView(int position, View currentRowView, ViewGroup parent) {
			View rawView = currentRowView;

			DebugLog.logDebug("DBG_LIST","=== Postion = " + position);
			ItemInfo rowItem = this.getItem(position);

			// The click and touch listeners are attached only when a row view is first inflated; a
			// recycled view keeps the ones it already has.
			if (currentRowView == null) {

				// 新規作成
				rawView = this.inflater.inflate(R.layout.common_list_view_raw01, null);

				LinearLayout itemLayout = (LinearLayout) rawView.findViewById(R.id.lay_data);
				// Every listener shares one touchListener instance, which is held by the fragment.
				itemLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The row's display index is read from its hidden txt_position text rather
						// than captured at creation. getView rewrites that text on every bind, so
						// a recycled view reports its current position.
						TextView txtPos = (TextView) v.findViewById(R.id.txt_position);

						String strPos = txtPos.getText().toString().toString();
						int intPos = Integer.valueOf(strPos).intValue();

						// Returns null for rows with no recorded item, so taps on spacers and
						// headings are ignored.
						Point point = CommonListFragment.this.findPosition(intPos);
						if (point != null) {
							DebugLog.logVerbose("CommonListViewActivity", "ItemClick Index "
									+ " Grp=" + point.x
									+ "  Item=" + point.y
									+ "  Pos=" + intPos);
							// onItemClick is empty here and has package access, so only subclasses
							// in this package can override it to react to taps.
							CommonListFragment.this.onItemClick(point.x, point.y);
						}
					}
				});

				// タッチリスナーの追加
				itemLayout.setOnTouchListener(touchListener);
			}

			rawView.setFocusable(false);
			rawView.setFocusableInTouchMode(false);

			LinearLayout itemLayout = (LinearLayout) rawView.findViewById(R.id.lay_data);
			TextView txtMain = (TextView) rawView.findViewById(R.id.txt_main);
			TextView txtSub = (TextView) rawView.findViewById(R.id.txt_sub);
			TextView txtPos = (TextView) rawView.findViewById(R.id.txt_position);
			ImageView iconImage = (ImageView) rawView.findViewById(R.id.image_icon);
			ImageView newImage = (ImageView) rawView.findViewById(R.id.new_badge);

			// テキスト設定
			txtPos.setText(position + "");
			// Rewritten on every bind and kept GONE; it holds the index only for the click
			// handler.
			txtPos.setVisibility(TextView.GONE);

			// アイコン表示設定
			if (rowItem.iconResId == -1) {
				// -1 is the value buildRows sets on spacer and heading rows to mean that the row
				// has no icon.
				iconImage.setVisibility(View.GONE);
			} else {
				iconImage.setVisibility(View.VISIBLE);
				iconImage.setImageResource(rowItem.iconResId);
			}

			txtMain.setText(rowItem.mainText);

			if (rowItem.hasSubText) {
				txtSub.setVisibility(TextView.VISIBLE);
				txtSub.setText(rowItem.subText);
			} else {
				txtSub.setVisibility(TextView.GONE);
			}

			// findViewById returns null if the inflated row layout has no new_badge view, so the
			// badge is only updated when it exists.
			if( null != newImage) {
				if( rowItem.isNew ) {
					newImage.setVisibility(TextView.VISIBLE);
					DebugLog.logDebug("DEBUG","OK");
				} else {
					newImage.setVisibility(TextView.GONE);
				}
			}

			// タイプ別の設定
			switch (rowItem.rowType) {
			// Each case resets colours, background, enabled state and height, because recycled
			// views carry over the settings of whatever row they showed before.
			case 1:
				// グループ上端

				txtMain.setTextColor(getResources().getColor(R.color.black));
				txtSub.setTextColor(getResources().getColor(R.color.blue));

				// 背景色
				if (rowItem.selectable) {
					// A selectable item gets the stateful background and an enabled layout.
					// Otherwise the layout is disabled, and a disabled view does not fire its
					// click listener.
					itemLayout.setEnabled(true);
					itemLayout.setBackgroundResource(R.drawable.bg_common_list_itemgroup_top_stateful);
				} else {
					itemLayout.setEnabled(false);
					itemLayout.setBackgroundResource(R.drawable.bg_common_list_itemgroup_top_white);
				}

				// 高さ
				txtMain.setHeight((int) (36 * getContext().getResources().getDisplayMetrics().density));
				break;
			case 2:
				// グループ中部

				txtMain.setTextColor(getResources().getColor(R.color.black));
				txtSub.setTextColor(getResources().getColor(R.color.blue));

				// 背景色
				if (rowItem.selectable) {
					itemLayout.setEnabled(true);
					itemLayout.setBackgroundResource(R.drawable.bg_common_list_itemgroup_middle_stateful);
				} else {
					itemLayout.setEnabled(false);
					itemLayout.setBackgroundResource(R.drawable.bg_common_list_itemgroup_middle_white);
				}

				// 高さ
				txtMain.setHeight((int) (36 * getContext().getResources()
						.getDisplayMetrics().density));
				break;
			case 3:
				// グループ下部

				txtMain.setTextColor(getResources().getColor(R.color.black));
				txtSub.setTextColor(getResources().getColor(R.color.blue));

				// 背景色
				if (rowItem.selectable) {
					itemLayout.setEnabled(true);
					itemLayout.setBackgroundResource(R.drawable.bg_common_list_itemgroup_bottom_stateful);
				} else {
					itemLayout.setEnabled(false);
					itemLayout.setBackgroundResource(R.drawable.bg_common_list_itemgroup_bottom_white);
				}

				// 高さ
				txtMain.setHeight((int) (36 * getContext().getResources()
						.getDisplayMetrics().density));
				break;
			case 4:
				// グループ単身

				txtMain.setTextColor(getResources().getColor(R.color.black));
				txtSub.setTextColor(getResources().getColor(R.color.blue));

				// 背景色
				if (rowItem.selectable) {
					itemLayout.setEnabled(true);
					itemLayout.setBackgroundResource(R.drawable.bg_common_list_itemgroup_single_stateful);
				} else {
					itemLayout.setEnabled(false);
					itemLayout.setBackgroundResource(R.drawable.bg_common_list_itemgroup_single_white);
				}

				// 高さ
				txtMain.setHeight((int) (36 * getContext().getResources()
						.getDisplayMetrics().density));
				break;
			case 0:
				// グループ見出し

				txtMain.setTextColor(getResources().getColor(R.color.black));
				txtSub.setTextColor(getResources().getColor(R.color.blue));
				// Resource id 0 removes any framed background left on a recycled view.
				itemLayout.setBackgroundResource(0);
				txtMain.setHeight((int) (36 * getContext().getResources()
						.getDisplayMetrics().density));
				// Headings and spacers are always disabled, so tapping them never reaches the
				// click handler.
				itemLayout.setEnabled(false);
				break;
			case 5:
				// 上下余白

				txtMain.setTextColor(getResources().getColor(R.color.black));
				txtSub.setTextColor(getResources().getColor(R.color.blue));
				txtSub.setVisibility(TextView.GONE);
				itemLayout.setBackgroundResource(0);
				// Spacers are 12 dp high; for example, at density 1.5 that is 18 px.
				txtMain.setHeight((int) (12 * getContext().getResources()
						.getDisplayMetrics().density));
				itemLayout.setEnabled(false);
			default:
				break;
			}

			// 再利用時はキャッシュのViewを返す
			return rawView;
		}
	}

	/**
	 * このクラスを継承する、リスト項目選択時に呼び出される仮想関数
	 * @param grp グループ位置
	 * @param item グループ内のアイテム位置
	 */
	void onItemClick(int grp, int item) {}

}
