/*
 * Shows function buttons in a vertical scrolling list of titled groups, each group laid out as a
 * grid. The constructor converts the dip sizes to pixels, works out how many items fit across the
 * screen, and adds the one vertical LinearLayout child that holds every group. setFunctionGroups
 * replaces all groups and rebuilds them, while addFunctionGroup appends one group below the
 * existing ones. Every group uses the column count in mHorizontalItemCount. Each button carries
 * its item id as its tag, which click callbacks and the enable methods rely on.
 */
package jp.co.renbezo.jml.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ScaleDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.FunctionMenu;

/**
 *
 *      ImageButton
 *     +---------------+
 *     |               | image
 *     +---------------+
 *     |               | text
 *     +---------------+
 *     |               | padding
 *     +---------------+
 *
 */
public class FunctionListView extends ScrollView {
    private static final String TAG = "FunctionListView";

    //項目
    private static final int ITEM_WIDTH_DIP = 70;

    /**
     * Pixel width of each image button and its label, truncated from dip times density; for
     * example, at density 2.0 it is 140 px.
     */
    private final int ITEM_WIDTH_PX;

    //項目
    private static final int ITEM_HEIGHT_DIP = 65;

    /**
     * Pixel height of each image button, which is centred inside its item frame.
     */
    private final int ITEM_HEIGHT_PX;

    //ImageButton
    private static final int IMAGEBUTTON_PADDING_TOP_DIP = 3;

    private final int IMAGEBUTTON_PADDING_TOP_PX;

    private static final int IMAGEBUTTON_PADDING_BOTTOM_DIP = 25;

    /**
     * The large bottom padding keeps the icon above the label, which is drawn over the lower part
     * of the button.
     */
    private final int IMAGEBUTTON_PADDING_BOTTOM_PX;

    //文字
    private static final int ITEM_TEXT_MARGINS_DIP = 2;

    /**
     * Used as the bottom, left and right margin of each item label.
     */
    private final int ITEM_TEXT_MARGINS_PX;

    private static final int ITEM_TEXT_HEIGHT_DIP = 26;

    private final int ITEM_TEXT_HEIGHT_PX;

    //詰め物
    private static final int ITEM_RAW_PADDING_DIP = 10;

    /**
     * Padding above and below each row of items, and below each whole group.
     */
    private final int ITEM_RAW_PADDING_PX;

    //詰め物
    private static final int ITEM_MIN_PADDING_DIP = 5;

    private static final int GROUP_TITLE_HEIGHT_DIP = 30;

    private final int GROUP_TITLE_HEIGHT_PX;

    private static final int GROUP_TITLE_PADDING_LEFT_DIP = 5;

    /**
     * Used as the right margin of the colour bar, so it is the gap between the bar and the title
     * text.
     */
    private final int GROUP_TITLE_PADDING_LEFT_PX;

    /**
     * Number of columns that fit the screen width, counting each item as its width plus the
     * minimum padding on both sides; for example, 1080 px wide at density 3.0 gives 1080 / (210 +
     * 15 * 2) = 4.
     */
    private final int HORIZONTAL_ITEM_MAX_COUNT;

    //1つの行に表示する項目の数
    private int mHorizontalItemCount = 0;

    private final Context mContext;

    /**
     * When this is null, button clicks are ignored.
     */
    private FunctionCallback mFunctionCallback;

    /**
     * Maps each group title to its items, in insertion order, which sets both the display order
     * and the colour index. It stays null until a setter runs.
     */
    Map<String, List<FunctionMenu.FunctionItem>> mFunctionMap;

    public FunctionListView(Context context) {
        this(context, null);
    }

    public FunctionListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every *_PX value is derived here from the screen density, so sizes follow the device's
     * display metrics.
     */
    public FunctionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

        ITEM_WIDTH_PX = (int) (metrics.density * ITEM_WIDTH_DIP);
        ITEM_HEIGHT_PX = (int) (metrics.density * ITEM_HEIGHT_DIP);
        IMAGEBUTTON_PADDING_TOP_PX = (int) (metrics.density * IMAGEBUTTON_PADDING_TOP_DIP);
        IMAGEBUTTON_PADDING_BOTTOM_PX = (int) (metrics.density * IMAGEBUTTON_PADDING_BOTTOM_DIP);
        ITEM_TEXT_MARGINS_PX = (int) (metrics.density * ITEM_TEXT_MARGINS_DIP);
        ITEM_TEXT_HEIGHT_PX = (int) (metrics.density * ITEM_TEXT_HEIGHT_DIP);
        ITEM_RAW_PADDING_PX = (int) (metrics.density * ITEM_RAW_PADDING_DIP);
        GROUP_TITLE_HEIGHT_PX = (int) (metrics.density * GROUP_TITLE_HEIGHT_DIP);
        GROUP_TITLE_PADDING_LEFT_PX = (int) (metrics.density * GROUP_TITLE_PADDING_LEFT_DIP);
        HORIZONTAL_ITEM_MAX_COUNT = metrics.widthPixels / (ITEM_WIDTH_PX + ((int) (metrics.density * ITEM_MIN_PADDING_DIP)) * 2);

        DebugLog.logVerbose(TAG, "HORIZONTAL_ITEM_COUNT:" + HORIZONTAL_ITEM_MAX_COUNT);

        // This must stay the only child, because the other methods reach it through getChildAt(0).
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        //touch eventを素通りさせない為
        layout.setClickable(true);
    }

    /**
     * 機能メニューグループデータを設定します
     *
     * @param functionMenus 機能メニューグループデータ。グループ名とアイテムリスト
     */
    public void setFunctionGroups(Map<Integer, List<FunctionMenu.FunctionItem>> functionMenus) {
        // A new map is built on each call, so earlier groups are dropped. Keys are resolved
        // strings, so two resource ids with the same text collapse into one entry.
        mFunctionMap = new LinkedHashMap<>();
        for (Map.Entry<Integer, List<FunctionMenu.FunctionItem>> entry : functionMenus.entrySet()) {
            mFunctionMap.put(mContext.getString(entry.getKey()), entry.getValue());
        }

        // Rebuilds the whole view tree from the new map.
        createViews();
    }

    /**
     * Appends one group's views without rebuilding the existing groups, so those keep their old
     * column count. The group always gets the first title colour. A repeated title replaces the
     * map entry, but a second group view is still appended.
     */
    public void addFunctionGroup(String title, List<FunctionMenu.FunctionItem> functionMenu) {
        if (mFunctionMap == null) {
            mFunctionMap = new LinkedHashMap<>();
        }
        mFunctionMap.put(title, functionMenu);

        // The column count only grows, and never beyond the screen maximum; for example, with a
        // maximum of 4, a current count of 2 and a 6-item group, it becomes 6 and is then clamped
        // to 4.
        if (mHorizontalItemCount < functionMenu.size() && HORIZONTAL_ITEM_MAX_COUNT > mHorizontalItemCount) {
            mHorizontalItemCount = functionMenu.size();;
            if (HORIZONTAL_ITEM_MAX_COUNT <= mHorizontalItemCount) {
                mHorizontalItemCount = HORIZONTAL_ITEM_MAX_COUNT;
            }
        }

        ((LinearLayout) getChildAt(0)).addView(createGroupView(title, functionMenu, 0), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }


    /**
     * Sets the shared column count to the size of the largest group, capped at the screen maximum,
     * then rebuilds every group view in map order.
     */
    private void createViews() {

        //一番大きい項目数を取得
        final Collection<List<FunctionMenu.FunctionItem>> functioMenus = mFunctionMap.values();
        // Resetting here lets the count shrink when the new groups are smaller than the old ones.
        mHorizontalItemCount = 0;
        for (List<FunctionMenu.FunctionItem> functionMenu : functioMenus) {
            if (mHorizontalItemCount < functionMenu.size()) {
                mHorizontalItemCount = functionMenu.size();
                if (HORIZONTAL_ITEM_MAX_COUNT <= mHorizontalItemCount) {
                    mHorizontalItemCount = HORIZONTAL_ITEM_MAX_COUNT;
                    // Once the cap is reached no later group can raise the count, so the scan
                    // stops early.
                    break;
                }
            }
        }

        //子要素のLinearLayoutにFunctionListを追加
        final LinearLayout layout = ((LinearLayout) getChildAt(0));
        // Clears the old group views so that a repeated set does not duplicate them.
        layout.removeAllViews();

        // The position of each group is passed on to choose its title colour.
        int index = 0;
        for (Map.Entry<String, List<FunctionMenu.FunctionItem>> entry : mFunctionMap.entrySet()) {
            layout.addView(createGroupView(entry.getKey(), entry.getValue(), index), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            index++;
        }
    }

    /**
     * Builds a title row, made of a colour bar and text, followed by rows of mHorizontalItemCount
     * equal-width cells. The last row is padded with empty views so its cells keep the same width;
     * for example, 5 items with 4 columns give one full row and a second row of one item plus
     * three blanks.
     */
    private View createGroupView(String title, List<FunctionMenu.FunctionItem> menuItems, int index) {

        //グループのレイアウト
        final LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(0, 0, 0, ITEM_RAW_PADDING_PX);

        //タイトルのレイアウト
        final LinearLayout titleLayout = new LinearLayout(mContext);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        final LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, GROUP_TITLE_HEIGHT_PX);
        titleLayout.setLayoutParams(titleParams);

        final View colorLineView = new View(mContext);
        // The first and second groups get their own colours, and every later group shares the
        // third.
        if (index == 0) {
            colorLineView.setBackgroundColor(Color.rgb(0xF7, 0x93, 0x1E));
        } else if (index == 1) {
            colorLineView.setBackgroundColor(Color.rgb(0xED, 0x1E, 0x79));
        } else {
            colorLineView.setBackgroundColor(Color.rgb(0x3F, 0xA9, 0xF5));
        }
        final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // The bar is 2 dp wide and fills the title row height, less its top and bottom margins.
        final LinearLayout.LayoutParams lineParams =
                new LinearLayout.LayoutParams((int) (2 * metrics.density), LayoutParams.MATCH_PARENT);
        lineParams.setMargins((int) (metrics.density * 8), (int) (metrics.density * 8),
                GROUP_TITLE_PADDING_LEFT_PX, (int) (metrics.density * 7));
        titleLayout.addView(colorLineView, lineParams);

        final TextView titleTextView = new TextView(mContext);
        titleTextView.setText(title);
        titleTextView.setTextSize(16);
        titleTextView.setTextColor(Color.BLACK);
        titleTextView.setGravity(Gravity.CENTER_VERTICAL);
        titleTextView.setBackgroundColor(Color.TRANSPARENT);
        titleLayout.addView(titleTextView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        layout.addView(titleLayout);

        // Stays null until the first item opens a row, and each later row replaces it.
        LinearLayout horizontalLayout = null;
        int itemCount = 0;
        final Iterator<FunctionMenu.FunctionItem> iterator = menuItems.iterator();
        while (iterator.hasNext()) {
            final FunctionMenu.FunctionItem item = iterator.next();

            //新しい行
            if (itemCount % mHorizontalItemCount == 0) {
                // A new row starts whenever the number of items placed so far is a multiple of the
                // column count.
                horizontalLayout = new LinearLayout(mContext);
                horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                horizontalLayout.setPadding(0, ITEM_RAW_PADDING_PX, 0, ITEM_RAW_PADDING_PX);
                layout.addView(horizontalLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            // A width of 0 with weight 1 splits the row width equally among all cells.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            horizontalLayout.addView(createItemView(item), params);

            itemCount++;
        }

        //アイテムの数を調整
        while (itemCount % mHorizontalItemCount != 0) {
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            horizontalLayout.addView(new View(mContext), params);
            itemCount++;
        }

        return layout;
    }

    /**
     * FunctionListの各項目のView
     *
     * @param item メニューアイテム
     * @return 表示するView
     */
    private View createItemView(FunctionMenu.FunctionItem item) {
        // Stacks a centred image button and a bottom-aligned label in one FrameLayout, so the
        // label overlays the lower part of the button.
        final FrameLayout mainLayout = new FrameLayout(mContext);

        final ImageButton imageButton = new ImageButton(mContext);
        // The icon resource must inflate to a ScaleDrawable; any other drawable type throws
        // ClassCastException here.
        imageButton.setImageDrawable((ScaleDrawable) getResources().getDrawable(item.iconRes));
        imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageButton.setBackgroundResource(R.drawable.btn_base_stateful);
        imageButton.setPadding(0, IMAGEBUTTON_PADDING_TOP_PX, 0, IMAGEBUTTON_PADDING_BOTTOM_PX);
        // 10000 is the highest Drawable level, and a ScaleDrawable scales its content by level, so
        // the icon is drawn at its full configured size.
        imageButton.setImageLevel(10000);
        // The tag is the boxed item id, which the click handler reads back and setEnabled looks up
        // with findViewWithTag.
        imageButton.setTag(item.id);
        imageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFunctionCallback != null) {
                    mFunctionCallback.onFunctionClick((int) v.getTag());
                }
            }
        });
        final FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(ITEM_WIDTH_PX, ITEM_HEIGHT_PX, Gravity.CENTER);
        mainLayout.addView(imageButton, imageParams);

        final TextView itemTextView = new TextView(mContext);
        itemTextView.setText(mContext.getString(item.titleRes));
        itemTextView.setTextColor(Color.BLACK);
        itemTextView.setTextSize(10);
        itemTextView.setGravity(Gravity.CENTER);
        // The label is as wide as the button and sits centred at the bottom of the frame.
        final FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(ITEM_WIDTH_PX, ITEM_TEXT_HEIGHT_PX, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        titleParams.bottomMargin = ITEM_TEXT_MARGINS_PX;
        titleParams.leftMargin = ITEM_TEXT_MARGINS_PX;
        titleParams.rightMargin = ITEM_TEXT_MARGINS_PX;
        mainLayout.addView(itemTextView, titleParams);

        return mainLayout;
    }


    /**
     * 機能メニューを有効または無効にします
     *
     * @param functionId 機能メニューID
     * @param enabled    有効または無効
     */
    public void setEnabled(int functionId, boolean enabled) {
        // findViewWithTag searches this view's hierarchy and returns the first view whose tag
        // equals the boxed id; an unknown id does nothing.
        final View v = findViewWithTag(functionId);
        if (v != null) {
            v.setEnabled(enabled);
        }
    }

    /**
     * Walks every item of every group and applies the state to each button that is found by its id
     * tag.
     */
    public void setAllEnabled(boolean enabled) {
        final Collection<List<FunctionMenu.FunctionItem>> functionGroups = mFunctionMap.values();
        for (List<FunctionMenu.FunctionItem> menuItems : functionGroups) {
            final Iterator<FunctionMenu.FunctionItem> iterator = menuItems.iterator();
            while (iterator.hasNext()) {
                final View view = findViewWithTag(iterator.next().id);
                if (view != null) {
                    view.setEnabled(enabled);
                }
            }
        }
    }

    public void setFunctionCallback(FunctionCallback callback) {
        mFunctionCallback = callback;
    }

    /**
     * Receives the id of the item whose button was clicked.
     */
    public interface FunctionCallback {
        void onFunctionClick(int itemId);
    }

}
