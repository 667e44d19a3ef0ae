/*
 * Extends the Maps MapView so the zoom level stays between a minimum and a maximum, read from
 * layout attributes or set later. setupMap must run first: it stores the GoogleMap, applies the
 * starting zoom, installs a camera listener that animates back inside the bounds, and adds
 * zoom-out and zoom-in buttons to this view's parent. Buttons, double taps and setZoomLevel all
 * clamp against mZoomMin and mZoomMax before animating, and they share mCurrentZoom with the
 * camera listener. dispatchTouchEvent follows two-finger pinches, projects the zoom that the
 * finger spread would produce, and alters events that would push it past a bound.
 */
package jp.co.renbezo.jml.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.StyleableIds;
import jp.co.renbezo.jml.util.DebugLog;

/**
 *  マップのズームをコントロールするMapView拡張
 */
public class ZoomLimitMapView extends MapView {

    /** Maps APIのズーム値 */
    private float mCurrentZoom;
    /**
     * Inclusive bounds used by setZoomLevel, the camera listener and the pinch filter; the
     * constructor replaces these initial values with attribute reads that default to 0.0.
     */
    private float mZoomMin = 0.0f;
    private float mZoomMax = 100.0f;

    /** ピンチ開始時の指の間隔とズーム値 */
    private double mStartSpan = -1d;
    /**
     * An mStartSpan of -1 means no pinch is in progress; both values are set when a second finger
     * goes down and reset when the last finger lifts.
     */
    private float mStartZoom = 0.0f;

    /**
     * Sees every touch first in dispatchTouchEvent; events it consumes never reach the map.
     */
    private GestureDetector mGestureDetector;

    /** 地図 */
    private GoogleMap mGoogleMap;

    public ZoomLimitMapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Every callback only logs and defers to the default behaviour, except double tap, which
        // zooms in one level through setZoomLevel so the step obeys the bounds.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                DebugLog.logVerbose("TapEvent", "onDoubleTap[" + e + "]");
                if (null != mGoogleMap) {
                    setZoomLevel(getZoomLevel() + 1);
                }
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                DebugLog.logVerbose("TapEvent", "onDoubleTapEvent[" + e + "]");
                // Returning true claims the whole double-tap sequence, so dispatchTouchEvent does
                // not forward those events and the map's own double-tap zoom, which would ignore
                // the bounds, does not run.
                super.onDoubleTapEvent(e);
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                DebugLog.logVerbose("TapEvent", "onDown[" + e + "]");
                return super.onDown(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                DebugLog.logVerbose("TapEvent", "onFling[" + e1 + "][" + e2 + "][" + velocityX + "][" + velocityY + "]");
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                DebugLog.logVerbose("TapEvent", "onLongPress[" + e + "]");
                super.onLongPress(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                DebugLog.logVerbose("TapEvent", "onScroll[" + e1 + "][" + e2 + "][" + distanceX + "][" + distanceY + "]");
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public void onShowPress(MotionEvent e) {
                DebugLog.logVerbose("TapEvent", "onShowPress[" + e + "]");
                super.onShowPress(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                DebugLog.logVerbose("TapEvent", "onSingleTapConfirmed[" + e + "]");
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                DebugLog.logVerbose("TapEvent", "onSingleTapUp[" + e + "]");
                return super.onSingleTapUp(e);
            }
        });

        // Attribute indices: 0 is the starting zoom, 2 the minimum and 1 the maximum; any
        // attribute left unset becomes 0.0.
        TypedArray attributes = context.obtainStyledAttributes(attrs, StyleableIds.Styleable.ZoomLimitMapView);
        mCurrentZoom = attributes.getFloat(0, 0.0f);
        mZoomMin = attributes.getFloat(2, 0.0f);
        mZoomMax = attributes.getFloat(1, 0.0f);
        attributes.recycle();

        // Stays null until setupMap succeeds; setZoomLevel and the min/max setters dereference it,
        // so they need setupMap to have run first.
        mGoogleMap = null;
    }

    /**
     * マップセットアップ
     * 
     * @return 成否
     */
    public boolean setupMap(final GoogleMap googleMap) {
        boolean result = true;
        int error;
        Button zoomOutButton;
        Button zoomInButton;
        LinearLayout linearLayout;
        ViewGroup.LayoutParams layoutParams;

        // Any non-zero return counts as failure and leaves the map unconfigured.
        error = MapsInitializer.initialize(getContext());
        if (0 != error) {
            DebugLog.logInfo(ZoomLimitMapView.class.getSimpleName(), "initialize error: " + error);
            result = false;
        } else {
            if (null == googleMap) {
                DebugLog.logInfo(ZoomLimitMapView.class.getSimpleName(), "googleMap is null");
                result = false;
            } else {
                mGoogleMap = googleMap;
                // Applies the starting zoom from the attributes at once, without animation.
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(mCurrentZoom));
                // Runs after camera moves; a zoom outside the bounds stops any running animation
                // and animates to the nearest bound. mCurrentZoom records the reported value even
                // when it is out of range, and the callback for the corrective move then records
                // the bound, e.g. max 18, a pinch ending at 18.4 animates back to 18.
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        if (cameraPosition.zoom < mZoomMin) {
                            DebugLog.logInfo(ZoomLimitMapView.class.getSimpleName(), "zoom:" + cameraPosition.zoom);
                            googleMap.stopAnimation();
                            googleMap.animateCamera(CameraUpdateFactory.zoomTo(mZoomMin));
                        } else if (cameraPosition.zoom > mZoomMax) {
                            DebugLog.logInfo(ZoomLimitMapView.class.getSimpleName(), "zoom:" + cameraPosition.zoom);
                            googleMap.stopAnimation();
                            googleMap.animateCamera(CameraUpdateFactory.zoomTo(mZoomMax));
                        } else {
                            DebugLog.logVerbose(ZoomLimitMapView.class.getSimpleName(), "zoom:" + cameraPosition.zoom);
                        }
                        
                        mCurrentZoom = cameraPosition.zoom;
                    }
                });
                // Rotation and tilt are turned off, and the built-in zoom controls are replaced by
                // the buttons added below.
                googleMap.getUiSettings().setCompassEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                googleMap.getUiSettings().setRotateGesturesEnabled(false);
                googleMap.getUiSettings().setScrollGesturesEnabled(true);
                googleMap.getUiSettings().setTiltGesturesEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setZoomGesturesEnabled(true);

                // ズーム操作ボタンの配置
                linearLayout = new LinearLayout(getContext());
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                // The overlay fills the parent and gravity puts its buttons at the bottom right;
                // the cast on the next line needs this view to be attached to a ViewGroup already.
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ((ViewGroup) this.getParent()).addView(linearLayout, layoutParams);

                // Converts 20 dp to pixels, rounding to the nearest: at density 2.0, 20 × 2.0 +
                // 0.5 = 40.5 truncates to 40 px.
                int paddingDp = (int) (20.0f * getResources().getDisplayMetrics().density + 0.5f);

                // zoom out button
                zoomOutButton = new Button(getContext());
                zoomOutButton.setBackgroundResource(R.drawable.btn_zoom_down);
                zoomOutButton.setPadding(0, paddingDp, 0, paddingDp);
                zoomOutButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Steps one level out; setZoomLevel clamps, so repeated taps at the
                        // minimum stay there.
                        setZoomLevel(getZoomLevel() - 1);
                    }
                });
                linearLayout.addView(zoomOutButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // zoom in button
                zoomInButton = new Button(getContext());
                zoomInButton.setBackgroundResource(R.drawable.btn_zoom_up);
                zoomInButton.setPadding(0, paddingDp, 0, paddingDp);
                zoomInButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Steps one level in, clamped to the maximum.
                        setZoomLevel(getZoomLevel() + 1);
                    }
                });
                linearLayout.addView(zoomInButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        return result;
    }

    /**
     * ズーム値の設定
     */
    public void setZoomLevel(final float zoom) {
        // Clamps into [mZoomMin, mZoomMax] and animates there; with bounds 3 to 18, a request of
        // 20 stores and animates to 18, and a request of 1 goes to 3.
        DebugLog.logVerbose(ZoomLimitMapView.class.getSimpleName(), "setZoomLevel level[" + zoom + "]");
        if (zoom < mZoomMin) {
            mCurrentZoom = mZoomMin;
        } else if (mZoomMax < zoom) {
            mCurrentZoom = mZoomMax;
        } else {
            mCurrentZoom = zoom;
        }
        mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(mCurrentZoom));
    }

    /**
     * ズーム値の取得
     */
    public float getZoomLevel() {
        return mCurrentZoom;
    }

    /**
     * ズーム値の最小値設定
     * <br>
     * マイナス値を設定すると０として扱います
     */
    public void setZoomMinLevel(final float zoom) {
        // When the new minimum is above the current zoom, the current zoom is raised to it and
        // animated; the new minimum is not compared with mZoomMax.
        if (zoom < 0) {
            mZoomMin = 0;
        } else {
            mZoomMin = zoom;
        }

        if (mCurrentZoom < mZoomMin) {
            mCurrentZoom = mZoomMin;
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(mCurrentZoom));
        }
    }
    
    /**
     * ズーム値の最小値取得
     */
    public float getZoomMinLevel() {
        return mZoomMin;
    }

    /**
     * ズーム値の最大値設定
     * <br>
     * マイナス値を設定すると０として扱います
     */
    public void setZoomMaxLevel(final float zoom) {
        if (zoom < 0) {
            mZoomMax = 0;
        } else {
            mZoomMax = zoom;
        }

        // When the new maximum is below the current zoom, the current zoom is lowered to it and
        // animated; the new maximum is not compared with mZoomMin.
        if (mCurrentZoom > mZoomMax) {
            mCurrentZoom = mZoomMax;
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(mZoomMax));
        }
    }

    /**
     * ズーム値の最大値取得
     */
    public float getZoomMaxLevel() {
        return mZoomMax;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = true;
        boolean zoomInOut = false;

        // When the detector consumes the event, as for a double tap, result stays true and the map
        // never receives it.
        if (mGestureDetector.onTouchEvent(event) == false) {
            if (1 == event.getPointerCount()) {
                if (-1d != mStartSpan) {
                    // Lifting the last finger ends the pinch record.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        mStartSpan = -1d;
                        mStartZoom = -1.0f;
                    }
                }
            } else if (2 == event.getPointerCount()) {
                if (MotionEvent.ACTION_POINTER_DOWN == event.getActionMasked()) {
                    // When the second finger goes down, the finger distance and the camera's
                    // actual zoom become the pinch baseline.
                    mStartSpan = Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                    mStartZoom = (null != mGoogleMap) ? mGoogleMap.getCameraPosition().zoom : mCurrentZoom;
                } else {
                    double dsp = Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                    zoomInOut = (mStartSpan < dsp);

                    // The zoom change is log2 of the span ratio, because each map zoom level
                    // doubles the scale: a start span of 200 px and a current span of 400 px give
                    // 1, so a start zoom of 15 projects 16; a span of 100 px gives -1.
                    double scale =  (Math.log(dsp / mStartSpan)) / Math.log(2);

                    // Past a bound, only events moving further out are altered: the action keeps
                    // its high byte (0xff00) and gets low byte 6, so the map does not receive the
                    // move with its original action; reversing direction passes normally.
                    if (mZoomMax < mStartZoom + scale) {
                        DebugLog.logInfo(ZoomLimitMapView.class.getSimpleName(), "zoomlevel:" + mStartZoom + " scale:" + scale);
                        if(zoomInOut){
                            event.setAction((event.getAction() & 0xff00) | 6);
                        }
                    } else if (mStartZoom + scale < mZoomMin) {
                        DebugLog.logInfo(ZoomLimitMapView.class.getSimpleName(), "zoomlevel:" + mStartZoom + " scale:" + scale);
                        if(!zoomInOut){
                            event.setAction((event.getAction() & 0xff00) | 6);
                        }
                    } else {
                        DebugLog.logVerbose(ZoomLimitMapView.class.getSimpleName(), "zoomlevel:" + mStartZoom + " scale:" + scale);
                    }                    
                }
            } else if (3 == event.getPointerCount()) {
                // Three-finger events are always rewritten the same way, whatever their direction.
                event.setAction((event.getAction() & 0xff00) | 6);
            }

            result = super.dispatchTouchEvent(event);
        }

        return result;
    }
}
