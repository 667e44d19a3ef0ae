/*
 * Frame layout that acts as one checkable item. Setting its state copies the state to each direct
 * child that is Checkable, refreshes the drawable state and then notifies the single registered
 * listener.
 */
package jp.co.renbezo.jml.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckedFrameLayout extends FrameLayout implements Checkable {

	private OnCheckedChangeListener mListener;
	private boolean mChecked;
	
	public interface OnCheckedChangeListener {		
		void onCheckedChanged(CheckedFrameLayout frameLayout , boolean isChecked);
	}
		
	public CheckedFrameLayout(Context context) {		
		super(context);		
	}

	public CheckedFrameLayout(Context context, AttributeSet attrs) {		
		super(context, attrs);		
	}
	
	public boolean isChecked() {
		return mChecked;
	}
	
	public void setChecked(boolean checked) {
		// Setting the current state again does nothing, so children and the listener are touched
		// only on a real change.
		if(mChecked != checked) {
			mChecked = checked;
			for(int i = 0 ; i < getChildCount() ; i++) {
				View v = getChildAt(i);
				if(v instanceof Checkable) {
					((Checkable)v).setChecked(checked);
				}
			}
			refreshDrawableState();
			if(mListener != null) {
				mListener.onCheckedChanged(this, checked);
			}
		}
	}

	public void toggle() {
		// Goes through setChecked, so a toggle also updates children and notifies the listener.
		setChecked(!mChecked);
	}
	
	public void setOnCheckedChangeListener(OnCheckedChangeListener list) {
		mListener = list;
	}
}
