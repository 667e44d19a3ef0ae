/*
 * One listener shared by many rows remembers the last row touched. On a new press it swallows the
 * event while a different row is still pressed, so only one row reacts at a time.
 */
package jp.co.renbezo.jml.loader;

import android.view.MotionEvent;
import android.view.View;

/**
 * 複数の行で共有するタッチリスナー。押されている行がある間は他の行のタッチを無効にする。
 */
public class SingleTouchListener implements View.OnTouchListener {

    /** 最後にタッチされたビュー */
    private View touchedView = null;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if ((touchedView != null) && (touchedView != v) && touchedView.isPressed()) {
                // 他の行が押されている間はこのタッチを消費する
                return true;
            }
            touchedView = v;
        }
        // Returning false lets the view handle the touch normally.
        return false;
    }
}
