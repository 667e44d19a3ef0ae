/*
 * Shows a floating, translucent snapshot of a list row in its own window while the row is dragged.
 * startDrag draws the row into a bitmap and adds this view through WindowManager, doDrag moves the
 * window to follow the touch Y, and stopDrag removes it. mDragging makes sure the view is added
 * only once at a time and removed only when it was added.
 */
package jp.co.renbezo.jml.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

class PopupView extends ImageView
{
	private final static Bitmap.Config DRAG_BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    private   WindowManager.LayoutParams mLayoutParams;
    private   WindowManager	     mWindowManager;
    private   int                mBaseY;
    private   boolean            mDragging = false;
    /**
     * Filled with the row's window position at startDrag; only the Y element is used.
     */
    private   int[]              mItemLocation = new int[2];

    public PopupView( Context context )
    {
        super( context );
        mWindowManager = (WindowManager)context.getSystemService( Context.WINDOW_SERVICE );
        initLayoutParams();
        super.setAlpha( 0.8f );
    }

    public void startDrag( int x, int y, View itemView )
    {
        // Clears an earlier drag first, because WindowManager rejects adding a view that is
        // already attached.
        if( mDragging )
        {
            stopDrag();
        }
        // Touch Y at the start, the baseline for measuring movement.
        mBaseY = y;
        itemView.getLocationInWindow( mItemLocation );
        setBitmap( itemView );
        updateLayoutParams( x, y );
        mWindowManager.addView( this, mLayoutParams );
        mDragging = true;
    }

    public void doDrag( int x, int y )
    {
        if( mDragging )
        {
            updateLayoutParams( x, y );
            mWindowManager.updateViewLayout( this, mLayoutParams );
        }
    }

    public void stopDrag()
    {
        if( mDragging )
        {
            mWindowManager.removeView( this );
            mDragging = false;
        }
    }

    public void setBitmap( View itemView )
    {
        // The bitmap takes the row's current size, so the row must already be laid out with a
        // non-zero width and height.
        Bitmap bm = Bitmap.createBitmap( itemView.getWidth(), itemView.getHeight(), DRAG_BITMAP_CONFIG );
        Canvas canvas = new Canvas();
        canvas.setBitmap( bm );
        itemView.draw( canvas );
        this.setImageBitmap( bm );
    }

    private void initLayoutParams()
    {
        mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.gravity  = Gravity.LEFT | Gravity.TOP;
        mLayoutParams.height   = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.width    = WindowManager.LayoutParams.WRAP_CONTENT;
        // The window takes no focus or touches, so touch events keep reaching the list underneath.
        mLayoutParams.flags    = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        mLayoutParams.format   = PixelFormat.TRANSLUCENT;
        mLayoutParams.windowAnimations = 0;
    }

    private void updateLayoutParams( int x, int y )
    {
        // X is fixed at 10 and the x argument is ignored. Y is the row's top plus the touch
        // movement; e.g. row top 300, base 120, touch 150 gives 330.
        mLayoutParams.x = 10;
        mLayoutParams.y = y + mItemLocation[1] - mBaseY;
    }
}
