/*
 * Tab indicator built from an inflated layout that shows an icon, a label and a "new" badge, whose
 * visibility setNewBadge switches.
 */
package jp.co.renbezo.jml.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.renbezo.jml.R;

public class CustomTabView extends FrameLayout {

	private ImageView mNewBadge;
	private LayoutInflater inflater;
	
	public CustomTabView(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
	}	
	
	/**
	 * Only this constructor inflates the layout and finds the badge, so setNewBadge depends on it.
	 * A null label is rejected with IllegalArgumentException.
	 */
	public CustomTabView(Context context, String text, int id) {
		this(context);

		if (text == null) {
			throw new IllegalArgumentException();
		}

		View tabView = inflater.inflate(R.layout.custom_tabwidget, null);
		ImageView tabImage = (ImageView)tabView.findViewById(R.id.tabImage);
		tabImage.setImageResource(id);
		mNewBadge = (ImageView)tabView.findViewById(R.id.imageView_newicon);
		TextView tabText = (TextView) tabView.findViewById(R.id.tabText);
		tabText.setText(text);
		addView(tabView);
	}
	
	public void setNewBadge(boolean flag) {
		if(flag) {
			mNewBadge.setVisibility(View.VISIBLE);
		}
		else {
			// INVISIBLE keeps the badge's space in the layout, so the tab's size does not change.
			mNewBadge.setVisibility(View.INVISIBLE);
		}		
	}
}
