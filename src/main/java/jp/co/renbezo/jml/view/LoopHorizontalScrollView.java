/*
 * A horizontal scroller that shows a view group plus an appended copy and wraps the scroll offset
 * so dragging and flinging appear to loop forever. setViewGroup records each child's left edge
 * after layout, and adds the copy and shifted edges when the content is wider than the view.
 * Touches go through a GestureDetector to CsutomGestureListener, which drives AnimeManager.
 * AnimeManager moves the offset, decays flings on the Handler and snaps to the nearest recorded
 * edge. The shared mIsScrolling flag keeps the snap from running while a drag is still in
 * progress.
 */
package jp.co.renbezo.jml.view;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class LoopHorizontalScrollView extends HorizontalScrollView {

	private final CsutomGestureListener mCsutomGestureListener = new CsutomGestureListener();

	private final GestureDetector mGestureDetector;

	/**
	 * Left edges of the children in layout order, with -1 for a null child; after a copy is added,
	 * entries for the copy follow, shifted by the original scroll range.
	 */
	private final List<Integer> mViewXList = new ArrayList<Integer>();

	private final AnimeManager mAnimeManager;

	private OnSetViewGroupListener mListener;

	private boolean mIsScrolling = false;

	private final InnerLayout mInnerLayout;

	public LoopHorizontalScrollView(final Context context) {
		this(context, null);
	}

	public LoopHorizontalScrollView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoopHorizontalScrollView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);

		mInnerLayout = new InnerLayout(context);
		mInnerLayout.setOrientation(LinearLayout.HORIZONTAL);
		mInnerLayout.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		addView(mInnerLayout);

		mGestureDetector = new GestureDetector(context, mCsutomGestureListener);
		mAnimeManager = new AnimeManager();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Passes every down to onDown here, resetting the fling and first-scroll state, because
		// onTouchEvent only receives events no child consumed.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mCsutomGestureListener.onDown(ev);
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final boolean isConsumed = mGestureDetector.onTouchEvent(ev);
		// An up that the detector did not consume ends a drag without a fling, so the view snaps
		// at once. A fling is consumed and snaps when its decay ends.
		if (!isConsumed && ev.getAction() == MotionEvent.ACTION_UP && mIsScrolling) {
			mIsScrolling = false;
			mAnimeManager.setView();
		}
		return isConsumed;
	}

	public void setOnSetViewGroupListener(final OnSetViewGroupListener listener) {
		mListener = listener;
	}

	public void setViewGroup(final ViewGroup viewGroup, final ViewGroup viewGroupCopy) {
		mInnerLayout.removeAllViews();
		mViewXList.clear();

		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		if (viewGroup != null) {
			mInnerLayout.addView(viewGroup, params);
		}

		final ViewTreeObserver viewTreeObserver = mInnerLayout.getViewTreeObserver();
		// One-shot listener, removed on its first call. Child positions are only valid after the
		// inner layout has been laid out.
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					mInnerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					mInnerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

				if (viewGroup != null) {
					for (int i = 0; i < viewGroup.getChildCount(); i++) {
						final View view = viewGroup.getChildAt(i);
						if (view != null) {
							mViewXList.add(Integer.valueOf(view.getLeft()));
						} else {
							mViewXList.add(Integer.valueOf(-1));
						}
					}
				}

				// Measured before the copy is added, so this is the width of the original content;
				// the copy's edges are offset by it.
				final int scrollRange = computeHorizontalScrollRange();
				if (getWidth() < scrollRange) {
					mInnerLayout.addView(viewGroupCopy, params);
					final int count = mViewXList.size();
					for (int i = 0; i < count; i++) {
						final int viewX = mViewXList.get(i);
						if (viewX != -1) {
							mViewXList.add(Integer.valueOf(viewX + scrollRange));
						}
					}
					// The listener is notified only after the copy's layout pass, and only when a
					// copy was added.
					mInnerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								mInnerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(
										this);
							} else {
								mInnerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(
										this);
							}

							if (mListener != null) {
								mListener.onSettedViewGroup(LoopHorizontalScrollView.this,
										mViewXList);
							}
						}
					});
				}
			}
		});
	}

	public int getTargetViewPosition() {
		return mAnimeManager.getTargetViewPosition();
	}

	private class AnimeManager {

		private final static float ATTENUAION_RATE = 0.9f;

		private final static int INTERVAL = 50;

		private float mDelta = 0f;

		private final Runnable mUpdateRunner = new Runnable() {

			@Override
			public void run() {
				onUpdate();
			}
		};

		public void update() {
			final Handler handler = getHandler();
			if (handler != null) {
				handler.postDelayed(mUpdateRunner, INTERVAL);
			}
		}

		public void startScroll(final float dx) {
			stopFling();

			final boolean isLoop = loopScrollPosition();
			if (!isLoop) {
				scrollBy((int)dx, 0);
			}
		}

		public void startFling(final float delta) {
			mDelta = delta;

			update();
		}

		public void stopFling() {
			mDelta = 0f;
		}

		/**
		 * Picks the recorded edge closest to the current offset, skipping -1 entries; ties keep
		 * the earlier index. Example: edges 0, 300, 600 at offset 420 give distances 420, 120,
		 * 180, so the result is 1.
		 */
		public int getTargetViewPosition() {
			int position = -1;
			int minDistance = Integer.MAX_VALUE;
			final int count = mViewXList.size();
			for (int i = 0; i < count; i++) {
				final int viewX = mViewXList.get(i);
				if (viewX != -1) {
					final int distance = Math.abs(computeHorizontalScrollOffset() - viewX);

					if (minDistance > distance) {
						minDistance = distance;
						position = i;
					}
				}
			}

			return position;
		}

		public void setView() {
			final int position = getTargetViewPosition();
			if (position != -1 && !mIsScrolling) {
				smoothScrollTo(mViewXList.get(position), 0);
			}
		}

		/**
		 * Each 50 ms tick scrolls by the truncated delta and multiplies it by 0.9. Example: a
		 * fling of velocityX -2000 starts at 40 and falls to 1 or below after about 35 ticks, then
		 * the view snaps.
		 */
		private void onUpdate() {
			if (mDelta != 0f) {
				if (Math.abs(mDelta) > 1f) {
					scrollBy((int)mDelta, 0);

					mDelta = mDelta * ATTENUAION_RATE;

					loopScrollPosition();

					update();
				} else {
					stopFling();
					mIsScrolling = false;
					setView();
				}
			} else {
				setView();
			}
		}

		/**
		 * Wraps the offset into the first half of the doubled content. Example: with range 2000
		 * the middle is 1000, so offset 1050 jumps to 50 and offset 0 jumps to 1000. Returns true
		 * when a jump happened, so the caller skips its own scrollBy for that event.
		 */
		private boolean loopScrollPosition() {
			final int scrollOffset = computeHorizontalScrollOffset();
			final int middleX = computeHorizontalScrollRange() / 2;

			if (scrollOffset > middleX) {
				scrollTo(scrollOffset - middleX, 0);
				return true;
			} else if (scrollOffset <= 0) {
				scrollTo(middleX, 0);
				return true;
			}
			return false;
		}
	}

	private class CsutomGestureListener extends GestureDetector.SimpleOnGestureListener {

		private boolean mIsFirstScroll = true;

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// The first scroll event after each down is not applied to the offset; later events
			// are applied.
			if (!mIsFirstScroll) {
				mAnimeManager.startScroll(distanceX);
			} else {
				mIsFirstScroll = false;
			}
			mIsScrolling = true;
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The view moves opposite to the finger, so the velocity is negated; dividing by 50
			// gives the starting pixels per tick.
			mAnimeManager.startFling(-velocityX / 50f);

			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			mAnimeManager.stopFling();
			mIsFirstScroll = true;

			return true;
		}
	}

	public interface OnSetViewGroupListener {

		public void onSettedViewGroup(LoopHorizontalScrollView layout, List<Integer> viewList);
	}
}
