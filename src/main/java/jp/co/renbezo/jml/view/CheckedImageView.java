/*
 * ImageView with a checked state. It draws an optional check mark in its bottom-right corner, a
 * gray outline, and a gray text message while fully transparent. The checked state is added to the
 * drawable state, and each drawable state change is pushed to the check mark so a state-list
 * drawable can show or hide it. The mark and the starting checked state can come from XML
 * attributes, and onMeasure derives the message's size and position from the measured size.
 */
package jp.co.renbezo.jml.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Checkable;
import android.widget.ImageView;

import jp.co.renbezo.jml.StyleableIds;

public class CheckedImageView extends ImageView implements Checkable{

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };
	private boolean mChecked;

    private int mCheckMarkResource;
    private Drawable mCheckMarkDrawable;
    private int mCheckMarkWidth;
    
    private String mMessage = null;
    private float mTextSize ;
    private float mTextPosX ;
    private float mTextPosY ;
    
    private boolean isTransparent;
    
    public CheckedImageView(Context context) {
        this(context, null);
    }

    public CheckedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
	
    public CheckedImageView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	
    	// Index 0 of the styleable array is read as the check mark drawable, and index 1 as the
    	// initial checked flag, which defaults to false.
    	TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.Styleable.CheckedImageView, defStyle, 0);
    	
    	Drawable image = a.getDrawable(0);
    	if(image != null) {
    		setCheckMarkDrawable(image);
    	}    	
    	
    	boolean checked = a.getBoolean(1, false);
    	// mChecked starts false, so passing false here changes nothing.
    	setChecked(checked);
    	
    	a.recycle();
    }
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    	int width = MeasureSpec.getSize(widthMeasureSpec);
    	int height = MeasureSpec.getSize(heightMeasureSpec);
    	
    	// Integer division truncates before the float is stored: a 300x100 spec gives text size
    	// 12, x 20 and y 20.
    	mTextSize = height / 8;
    	mTextPosX = width / 15;
    	mTextPosY = height / 5;
    }
    
	public	void	toggle() {
		setChecked(!mChecked);
	}
    
	public	boolean	isChecked() {
		return mChecked;
	}
	
	public	void	setChecked(boolean checked) {
		if(mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
	}
	
	/**
     * Set the checkbox to a given Drawable, identified by its resource id.
     *
     * @param resid The Drawable to use for the background, identified by its
     * resource id.
     */
	public void setCheckMarkDrawable(int resid) {
        // Setting the same non-zero resource again is skipped; 0 clears the mark.
        if (resid != 0 && resid == mCheckMarkResource) {
            return;
        }

        mCheckMarkResource = resid;

        Drawable d = null;
        if (mCheckMarkResource != 0) {
            d = getResources().getDrawable(mCheckMarkResource);
        }
        setCheckMarkDrawable(d);
    }
	
	/**
     * Set the checkbox to a given Drawable.
     *
     * @param d The Drawable to use for the background
     */
	public void setCheckMarkDrawable(Drawable d) {
        if (mCheckMarkDrawable != null) {
            // The old mark is detached so it no longer invalidates or schedules on this view.
            mCheckMarkDrawable.setCallback(null);
            unscheduleDrawable(mCheckMarkDrawable);
        }
        if (d != null) {
            d.setCallback(this);
            d.setVisible(getVisibility() == VISIBLE, false);
            // The width is read in the checked state, then the drawable is put back into the
            // view's actual state.
            d.setState(CHECKED_STATE_SET);

            mCheckMarkWidth = d.getIntrinsicWidth();
            d.setState(getDrawableState());
        }
        mCheckMarkDrawable = d;
        requestLayout();
    }
	
	public void setMessage(String message) {
		if (mMessage == null || !mMessage.equals(message)) {
			mMessage = message;
			invalidate(); // テキスト描画のため
		}
	}
	 
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Drawable checkMarkDrawable = mCheckMarkDrawable;
		if (checkMarkDrawable != null) {
			final int top;
			final int bottom;
			final int right;
			final int left;

			int height = checkMarkDrawable.getIntrinsicHeight();

			// Example: a 200x100 view with no padding and a 24x24 mark gets bounds (176, 76, 200,
			// 100).
			top = getHeight() - height - getPaddingBottom();
			bottom = top + height;

			right = getWidth() - getPaddingRight();
			left = right - mCheckMarkWidth;

			checkMarkDrawable.setBounds(left, top, right, bottom);
			checkMarkDrawable.draw(canvas);
		}
		Paint paint = new Paint();

		// The message is drawn only after setAlpha(int) has been called with 0 or less.
		if (isTransparent && mMessage != null) {
			paint.setColor(Color.GRAY);
			paint.setTextSize(mTextSize);
			paint.setAntiAlias(true);
			canvas.drawText(mMessage, mTextPosX, mTextPosY, paint);
		}

		paint.setColor(Color.GRAY);
		paint.setStyle(Paint.Style.STROKE);
		// The outline stops one pixel short so its right and bottom edges stay inside the view.
		canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, paint);

	}
	
	/**
	 * 透過状態の設定
	 */
    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
        isTransparent = (alpha <= 0);
        invalidate();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        super.onCreateDrawableState(extraSpace);
        // One extra slot is reserved so that state_checked can be merged in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (mCheckMarkDrawable != null) {
            int[] myDrawableState = getDrawableState();

            // Set the state of the Drawable
            mCheckMarkDrawable.setState(myDrawableState);
            invalidate();
        }
    }
    
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        boolean populated = super.dispatchPopulateAccessibilityEvent(event);
        // The checked flag is added only when the superclass reported nothing.
        if (!populated) {
            event.setChecked(mChecked);
        }
        return populated;
    }
}
