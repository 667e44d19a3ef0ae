/*
 * Keeps a list's fast-scroll thumb visible while the list is moving or being touched, and hides it
 * two seconds after scrolling or touching ends. The scroll and touch callbacks share one Handler
 * and one Runnable: any new scroll or press cancels the pending hide, and each stop posts it again
 * after saving the list in a field that the task clears once it has run. The touchActive flag
 * stops an idle scroll state from scheduling a hide while a finger is still down, so in that case
 * the touch-up path owns the delay.
 */
package jp.co.renbezo.jml.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class FastScrollHider implements AbsListView.OnScrollListener, View.OnTouchListener {

    private Handler handler = new Handler();
    private AbsListView listView;
    private boolean touchActive = false;

    /**
     * The list is kept in a field because the shared Runnable takes no parameters; the task reads
     * it and then clears it, so a second run does nothing.
     */
    private Runnable hideScrollbarTask = new Runnable() {
        @Override
        public void run() {
            if (listView != null) {
                listView.setFastScrollAlwaysVisible(false);
                listView = null;
            }
        }
    };

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // スクロール停止
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

            // 停止中にタッチ操作があった場合はスルー
            if (touchActive) {
                return;
            }

            this.listView = view;

            // 一定時間保持
            handler.postDelayed(hideScrollbarTask, 2000);

            // スクロール中たち上げ
        } else {
            // Any non-idle state, such as dragging or flinging, shows the thumb and cancels a hide
            // already queued.
            view.setFastScrollAlwaysVisible(true);
            handler.removeCallbacks(hideScrollbarTask);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // nop
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        AbsListView listView = (AbsListView) view;

        // スクロールバーが表示されている
        if (listView.isFastScrollAlwaysVisible()) {

            switch (event.getAction()) {

                // 圧下
                case MotionEvent.ACTION_DOWN:
                    listView.setFastScrollAlwaysVisible(true);
                    handler.removeCallbacks(hideScrollbarTask);
                    touchActive = true;
                    break;

                // 離圧
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    this.listView = listView;
                    touchActive = false;
                    handler.postDelayed(hideScrollbarTask, 2000);
                    break;
            }
        }
        return false;
    }
}
