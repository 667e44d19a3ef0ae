package jp.co.renbezo.jml.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import jp.co.renbezo.jml.StyleableIds;
import jp.co.renbezo.jml.util.DebugLog;

/**
 * Draws one line of text and, when the text is wider than the view, moves it from right to left on
 * a background thread.
 */
public class MarqueeView extends View {
	/** リピートの無制限 */
	private static final int REPEAT_FOREVER = -1;
	/** 標準のテキストsize */
	private static final int DEFAULT_TEXT_SIZE = 16;
	/** 表示フレームレート */
	private static final int FPS = 24;
	/** 標準のテキスト流れのスピード */
	private static final int DEFAULT_TEXT_MOVE_SPEED = 2;

	private String mText;
	private Paint mTextPaint;
	private Thread mThread = null;
	private int mRepeatCount; // 繰り返し復唱した数
	private int mRepeatLimit; // 繰り返す上限
	private int mCurrentX;
	private int mTextMoveSpeed;
	private int mAscent;
	private boolean mMarquee;
	private boolean mFinishThread = false;

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// テキストが流れ終わる位置
			final int lastX = getLastX();

			// リピート上限まで繰り返す
			while (mRepeatCount < mRepeatLimit || mRepeatLimit == REPEAT_FOREVER) {
				// 開始位置
				mCurrentX = getMarqueeStartX();

				long start = System.currentTimeMillis();
				// A pass ends once the text's right edge has gone past x 0, since lastX is minus
				// the text width.
				while (mCurrentX > lastX) {
					mCurrentX = mCurrentX - mTextMoveSpeed;

					postInvalidate();

					// FPSの分だけ待つ
					long waitTime = ((1000 / FPS) - (System.currentTimeMillis() - start));
					if (waitTime > 0) {
						try {
							Thread.sleep(waitTime);
						} catch (InterruptedException e) {
							DebugLog.logDebug(getClass().getSimpleName(), "wakeup");
						}
					}
					// The frame clock restarts after the sleep, so time spent sleeping is not
					// counted against the next frame.
					start = System.currentTimeMillis();

					// The stop flag is checked once per frame, after the sleep; the thread clears
					// it when it exits. A thread that is no longer the current one also exits.
					synchronized (MarqueeView.this) {
						if (mFinishThread) {
							mFinishThread = false;
							return;
						}
						if (mThread != Thread.currentThread()) {
							return;
						}
					}
				}

				// One completed pass counts once against mRepeatLimit.
				mRepeatCount++;
			}
		}
	};

	public MarqueeView(Context context) {
		super(context);

		init();
	}

	public MarqueeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();

		final TypedArray arr = context.obtainStyledAttributes(attrs,
				StyleableIds.Styleable.MarqueeView);
		String text = arr.getString(1);
		if (text != null) {
			setText(text);
		}

		int textSize = arr.getDimensionPixelOffset(4, 0);
		if (textSize > 0) {
			setTextSize(textSize);
		}

		setTextColor(arr.getColor(2, Color.WHITE));

		arr.recycle();
	}

	private void init() {
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
		mTextPaint.setColor(Color.WHITE);
		mRepeatCount = 0;

		setTextMoveSpeed(DEFAULT_TEXT_MOVE_SPEED);
		setRepeatLimit(REPEAT_FOREVER);
		setText("");
		setPadding(0, 0, 0, 0);
		setBackgroundColor(Color.TRANSPARENT);

		mMarquee = false;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = measureWidth(widthMeasureSpec);
		int h = measureHeight(heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		int textWidth = (int)mTextPaint.measureText(mText);
		int viewWidth = getMeasuredWidth();

		// Scrolling starts only when the view has a width and the text is wider than it. Each
		// restart goes back to the default speed and discards any speed set earlier.
		if ((viewWidth != 0) && (textWidth > viewWidth)) {
			mMarquee = true;
			clearMarquee();
			setTextMoveSpeed(DEFAULT_TEXT_MOVE_SPEED);
			startMarquee();
		} else if (mMarquee) {
			// Text that fits again stops the scrolling.
			mMarquee = false;
			clearMarquee();
			mCurrentX = 0;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mMarquee) {
			startMarquee();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mMarquee) {
			clearMarquee();
		}
	}

	/**
	 * Determines the width of this view
	 * 
	 * @param measureSpec A measureSpec packed into an int
	 * @return The width of the view, honoring constraints from measureSpec
	 */
	private int measureWidth(int measureSpec) {

		int result = 0;
		final int specMode = MeasureSpec.getMode(measureSpec);
		final int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// widthの計算
			result = (int)mTextPaint.measureText(mText) + getPaddingLeft() + getPaddingRight();

			if (specMode == MeasureSpec.AT_MOST) {
				// 指定した値よりも大きくはならない場合
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	/**
	 * Determines the height of this view
	 * 
	 * @param measureSpec A measureSpec packed into an int
	 * @return The height of the view, honoring constraints from measureSpec
	 */
	private int measureHeight(int measureSpec) {

		int result = 0;
		final int specMode = MeasureSpec.getMode(measureSpec);
		final int specSize = MeasureSpec.getSize(measureSpec);
		// Ascent is negative and is cached here for onDraw, so -mAscent is the baseline's distance
		// below the top padding.
		mAscent = (int)mTextPaint.ascent();

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// heightの計算
			result = (int)(-mAscent + mTextPaint.descent()) + getPaddingTop() + getPaddingBottom();

			if (specMode == MeasureSpec.AT_MOST) {
				// 指定した値よりも大きくはならない場合
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	/**
	 * マーキング開始位置を取得する.
	 * 
	 * @return
	 */
	private int getMarqueeStartX() {
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		int textWidth = (int)mTextPaint.measureText(mText);
		int textViewWidth = getMeasuredWidth();
		int disWidth = disp.getWidth();

		// A view as wide as the display, or text at least that wide, starts at the display's right
		// edge. Otherwise it starts at the larger of the view width and the text width.
		if (textViewWidth == disWidth || textWidth >= disWidth) {
			return disWidth;
		}

		if (textViewWidth > textWidth) {
			return textViewWidth;
		}

		return textWidth;
	}

	/**
	 * 格納された文字に対しての最後の位置を取得する<br>
	 * (displayを抜けるtextの終着点を取得)
	 * 
	 * @return
	 */
	private int getLastX() {
		return -(int)mTextPaint.measureText(mText);
	}

	/**
	 * 現在位置にテキストを描画する
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		int x = getPaddingLeft() + mCurrentX;
		int y = getPaddingTop() - mAscent;
		canvas.drawText(mText, x, y, mTextPaint);
	}

	/**
	 * 繰り返し実行回数の制限
	 * 
	 * @param count 0以下の場合無制限
	 */
	public final void setRepeatLimit(int count) {
		// Zero or a negative count means repeat forever.
		mRepeatLimit = count <= 0 ? REPEAT_FOREVER : count;
	}

	/**
	 * 変数の値をセットする
	 * 
	 * @param speed テキストを流すスピード（ピクセル単位 0以下の場合設定値なし）
	 */
	public final void setTextMoveSpeed(final int speed) {
		// Zero or a negative speed is ignored and the earlier speed is kept.
		if (speed > 0) {
			mTextMoveSpeed = speed;
		}
	}

	/**
	 * 内包するテキストのセット
	 * 
	 * @param text Stringの文字列
	 */
	public final void setText(String text) {
		// Null becomes an empty string, so measureText and drawText never receive null.
		mText = text == null ? "" : text;
		requestLayout();
		invalidate();
	}

	/**
	 * テキストサイズを設定する
	 * 
	 * @param pixel
	 */
	public final void setTextSize(int pixel) {
		mTextPaint.setTextSize(pixel);
		requestLayout();
		invalidate();
	}

	/**
	 * テキストの色を設定する
	 * 
	 * @param argb
	 */
	public void setTextColor(final int argb) {
		mTextPaint.setColor(argb);
		invalidate();
	}

	/**
	 * Marquee処理しているかどうか
	 * 
	 * @return
	 */
	public boolean isMarquee() {
		return mMarquee;
	}

	/**
	 * マーキー処理解除
	 */
	public void clearMarquee() {
		mCurrentX = getMarqueeStartX();
		mRepeatCount = 0;
		synchronized (this) {
			mThread = null;
			mFinishThread = true;
		}
	}

	/**
	 * マーキー処理を開始する
	 */
	public void startMarquee() {
		clearMarquee();
		synchronized (this) {
			mFinishThread = false;
			mThread = new Thread(runnable);
			mThread.start();
		}
	}
}
