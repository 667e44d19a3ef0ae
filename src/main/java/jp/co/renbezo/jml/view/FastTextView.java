/*
 * Draws one line of text with a single Paint and sizes itself to the text's rounded-up width and
 * the font's ascent-to-descent height, plus padding. setText may run on any thread. It stores the
 * text in a volatile field and posts a check to the UI thread. That check asks for a new layout
 * only when the width differs from the one onMeasure last recorded, while a redraw is requested
 * every time.
 */
package jp.co.renbezo.jml.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import jp.co.renbezo.jml.StyleableIds;

/**
 * 一行のテキストを Paint で描く軽いビュー.
 * setText はワーカースレッドからも呼べる（測り直しと再描画は post で依頼する）。
 */
public class FastTextView extends View {
	/** 標準のテキストsize */
	private static final int DEFAULT_TEXT_SIZE = 16;

	private volatile String mText = "";
	private final Paint mTextPaint = new Paint();
	/** 前回測ったときのテキストの幅 */
	private int mMeasuredTextWidth;
	/** テキストの幅が変わったときだけ測り直す（UI スレッドで呼ぶ） */
	private final Runnable mRelayout = new Runnable() {
		@Override
		public void run() {
			// The width is rounded up exactly as onMeasure does it, so unchanged text gives an
			// equal width and no needless layout pass; both this check and onMeasure run on the UI
			// thread, so mMeasuredTextWidth needs no locking.
			if ((int)Math.ceil(mTextPaint.measureText(mText)) != mMeasuredTextWidth) {
				requestLayout();
			}
		}
	};

	public FastTextView(Context context) {
		this(context, null);
	}

	public FastTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextPaint.setAntiAlias(true);
		// Paint sizes are in pixels; a layout text size of zero or less below keeps this default.
		mTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
		mTextPaint.setColor(Color.WHITE);

		if (attrs != null) {
			final TypedArray arr = context.obtainStyledAttributes(attrs,
					StyleableIds.Styleable.FastTextView);
			Drawable background = arr.getDrawable(StyleableIds.Styleable.FastTextView_background_ft);
			if (background != null) {
				setBackground(background);
			}
			mTextPaint.setColor(arr.getColor(StyleableIds.Styleable.FastTextView_textColor_ft, Color.WHITE));
			int textSize = arr.getDimensionPixelSize(StyleableIds.Styleable.FastTextView_textSize_ft, 0);
			if (textSize > 0) {
				mTextPaint.setTextSize(textSize);
			}
			String text = arr.getString(StyleableIds.Styleable.FastTextView_text_ft);
			if (text != null) {
				mText = text;
			}
			arr.recycle();
		}
	}

	/**
	 * テキストを設定する. どのスレッドからも呼べる。
	 */
	public void setText(String text) {
		mText = text == null ? "" : text;
		post(mRelayout);
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mMeasuredTextWidth = (int)Math.ceil(mTextPaint.measureText(mText));
		int w = mMeasuredTextWidth + getPaddingLeft() + getPaddingRight();
		int h = (int)Math.ceil(mTextPaint.descent() - mTextPaint.ascent()) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 縦は中央に揃える
		int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// Ascent is negative, so with contentHeight 20, ascent -15 and descent 4 the baseline sits
		// at top plus (20 - 4 + 15) / 2 = 15.5, and the glyphs span 0.5 to 19.5.
		float y = getPaddingTop() + (contentHeight - mTextPaint.descent() - mTextPaint.ascent()) / 2;
		canvas.drawText(mText, getPaddingLeft(), y, mTextPaint);
	}
}
