/*
 * List row that inflates a given layout and treats the Checkable views inside it, picked by id, as
 * one check box. setChecked pushes the value to each of them and records it for isChecked.
 */
package jp.co.renbezo.jml.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * チェックボックスViewを持つ一覧行の共通View.
 * チェックボックスの状態を管理する。
 */
public class CheckedListRawView extends FrameLayout implements Checkable {

    /** チェック状態のチェック対象のリスト. */
    private List<Checkable> mCheckList = new ArrayList<Checkable>();

    /** チェック状態. */
    private boolean mIsCheck;

    /**
     * コンストラクタ.
     */
    public CheckedListRawView(final Context context, final int layoutId
                , final int[] checkBoxIds) {
        super(context);
        // ListViewの行に
        final AbsListView.LayoutParams layoutParam = new AbsListView.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // AbsListView params are used because this view serves as a ListView row.
        this.setLayoutParams(layoutParam);
        final LayoutInflater factory = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, so that the layout's root params are kept, then added as the
        // only child.
        final View itemView = factory.inflate(layoutId, this, false);
        this.addView(itemView);
        mIsCheck = false;
        if (checkBoxIds != null) {
            for (final int checkId : checkBoxIds) {
                final View cView = itemView.findViewById(checkId);
                // Ids that are missing or that point to non-Checkable views are skipped; each view
                // that is found starts unchecked.
                if (cView instanceof Checkable) {
                    mCheckList.add((Checkable) cView);
                    ((Checkable) cView).setChecked(mIsCheck);
                }
            }
        }
    }

    @Override
    public boolean isChecked() {
        return mIsCheck;
    }

    @Override
    public void setChecked(final boolean checked) {
        final Iterator<Checkable> itr = mCheckList.iterator();
        while (itr.hasNext()) {
            itr.next().setChecked(checked);
        }
        mIsCheck = checked;
    }

    @Override
    public void toggle() {
        mIsCheck = !mIsCheck;
    }

}
