/*
 * Turns a long press on a row into a drag. dispatchTouchEvent records every touch point, and
 * onItemLongClick starts the drag at the last one. While mDragPosition is set, all touch events
 * are taken over to move the popup and tell the adapter which row is under the finger. ACTION_UP
 * or ACTION_CANCEL ends the drag through stopDrag. Dragging works only when the adapter is a
 * PlayListEditAdapter.
 */
package jp.co.renbezo.jml.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * 行を長押しして、ドラッグで別の位置へ移せる ListView.
 * ドラッグ中の行は PopupView が指に付いて表示し、並べ替えは PlayListEditAdapter が行う。
 */
public class DragListView extends ListView implements AdapterView.OnItemLongClickListener {

	/**
	 * ドラッグの開始と終了を受け取るリスナ.
	 */
	public interface OnDragListener {
		void onStartDrag();
		void onStopDrag();
	}

	private OnDragListener mListener;
	private PopupView mPopupView;
	/** ドラッグ中の行の位置。ドラッグしていないときは INVALID_POSITION */
	private int mDragPosition = INVALID_POSITION;
	private int mTouchX;
	private int mTouchY;

	public DragListView(Context context) {
		this(context, null);
	}

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(this);
	}

	public void setOnDragListListener(OnDragListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignores long presses with any other adapter or while a drag is already running.
		// Returning true consumes the press.
		if (!(getAdapter() instanceof PlayListEditAdapter) || mDragPosition != INVALID_POSITION) {
			return false;
		}
		PlayListEditAdapter adapter = (PlayListEditAdapter) getAdapter();
		mDragPosition = position;
		if (mPopupView == null) {
			mPopupView = new PopupView(getContext());
		}
		mPopupView.startDrag(mTouchX, mTouchY, view);
		adapter.startDrag(position, view);
		adapter.setDragState(true);
		if (mListener != null) {
			mListener.onStartDrag();
		}
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Coordinates are saved before the drag check so onItemLongClick can start the popup at
		// the current finger position.
		mTouchX = (int) ev.getX();
		mTouchY = (int) ev.getY();
		if (mDragPosition == INVALID_POSITION) {
			return super.dispatchTouchEvent(ev);
		}
		// ドラッグ中のイベントは行やリストのスクロールに渡さない
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			mPopupView.doDrag(mTouchX, mTouchY);
			int position = pointToPosition(mTouchX, mTouchY);
			// Between rows or outside the list no row is found, so the last valid position is
			// kept.
			if (position != INVALID_POSITION) {
				mDragPosition = position;
				((PlayListEditAdapter) getAdapter()).doDrag(position);
			}
			break;
		case MotionEvent.ACTION_UP:
			stopDrag(ev, true);
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag(ev, false);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * ドラッグを終える. commit が false（キャンセル）のときは行を動かさない。
	 */
	private void stopDrag(MotionEvent ev, boolean commit) {
		mDragPosition = INVALID_POSITION;
		mPopupView.stopDrag();
		PlayListEditAdapter adapter = (PlayListEditAdapter) getAdapter();
		// The adapter sees the commit flag during stopDrag and is reset to false afterwards.
		adapter.setDragState(commit);
		adapter.stopDrag();
		adapter.setDragState(false);
		// 長押しで止まったままのタッチ状態を解く
		MotionEvent cancel = MotionEvent.obtain(ev);
		// The copy leaves the caller's event unchanged and is recycled once sent.
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
		if (mListener != null) {
			mListener.onStopDrag();
		}
	}
}
