/*
 * Maps each custom view's XML attribute ids to arrays, with one index constant for each attribute
 * giving its position in that array. Typically an array is passed to obtainStyledAttributes, and
 * the matching constant is used to read one attribute from the resulting TypedArray. Each index
 * must equal the attribute's position in its array, so reordering or inserting an attribute means
 * renumbering every constant after it.
 */
package jp.co.renbezo.jml;

/**
 * カスタムビューの styleable 属性 ID 配列とそのインデックス.
 */
public final class StyleableIds {
    /**
     * Holds one group per view: an int[] of R.attr ids followed by its index constants, numbered 0
     * up to the array length minus one.
     */
    public final static class Styleable {
        /**
         * Three entries, so indices 0 to 2 below; adSize is read at position 0 of the styled
         * attributes.
         */
        public static final int[] AdsAttrs = new int[] {
                R.attr.adSize, R.attr.adSizes, R.attr.adUnitId
        };
        /**
         * The value 0 is a position in AdsAttrs, not an attribute id; it only works with arrays
         * obtained from that same array.
         */
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;

        /**
         * Two-entry group: checkMark sits at 0 and checked at 1.
         */
        public static final int[] CheckedImageView = new int[] {
                R.attr.checkMark, R.attr.checked
        };
        public static final int CheckedImageView_checkMark = 0;
        public static final int CheckedImageView_checked = 1;

        /**
         * The _ft suffix keeps these names apart from the similarly named MarqueeView attributes;
         * positions run 0 to 3 in declaration order.
         */
        public static final int[] FastTextView = new int[] {
                R.attr.background_ft, R.attr.textColor_ft,
                R.attr.textSize_ft, R.attr.text_ft
        };
        public static final int FastTextView_background_ft = 0;
        public static final int FastTextView_textColor_ft = 1;
        public static final int FastTextView_textSize_ft = 2;
        public static final int FastTextView_text_ft = 3;

        /**
         * Three entries; imageAspectRatioAdjust is last at index 2.
         */
        public static final int[] LoadingImageView = new int[] {
                R.attr.circleCrop, R.attr.imageAspectRatio,
                R.attr.imageAspectRatioAdjust
        };
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;

        /**
         * The frameRate, ruby and saveMode entries map to indices 0, 1 and 2.
         */
        public static final int[] LyricSyncView = new int[] {
                R.attr.frameRate, R.attr.ruby, R.attr.saveMode
        };
        public static final int LyricSyncView_frameRate = 0;
        public static final int LyricSyncView_ruby = 1;
        public static final int LyricSyncView_saveMode = 2;

        /**
         * The largest group, with 23 ids. The entries run alphabetically, which is why, for
         * example, cameraZoom lands at index 7 after cameraTilt at 6.
         */
        public static final int[] MapAttrs = new int[] {
                R.attr.ambientEnabled, R.attr.cameraBearing,
                R.attr.cameraMaxZoomPreference, R.attr.cameraMinZoomPreference,
                R.attr.cameraTargetLat, R.attr.cameraTargetLng,
                R.attr.cameraTilt, R.attr.cameraZoom,
                R.attr.latLngBoundsNorthEastLatitude, R.attr.latLngBoundsNorthEastLongitude,
                R.attr.latLngBoundsSouthWestLatitude, R.attr.latLngBoundsSouthWestLongitude,
                R.attr.liteMode, R.attr.mapType, R.attr.uiCompass,
                R.attr.uiMapToolbar, R.attr.uiRotateGestures, R.attr.uiScrollGestures,
                R.attr.uiTiltGestures, R.attr.uiZoomControls, R.attr.uiZoomGestures,
                R.attr.useViewLifecycle, R.attr.zOrderOnTop
        };
        /**
         * Indices 0 through 22 must stay in step with the 23 ids above; a gap or duplicate would
         * make a read return a different attribute.
         */
        public static final int MapAttrs_ambientEnabled = 0;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraMaxZoomPreference = 2;
        public static final int MapAttrs_cameraMinZoomPreference = 3;
        public static final int MapAttrs_cameraTargetLat = 4;
        public static final int MapAttrs_cameraTargetLng = 5;
        public static final int MapAttrs_cameraTilt = 6;
        public static final int MapAttrs_cameraZoom = 7;
        public static final int MapAttrs_latLngBoundsNorthEastLatitude = 8;
        public static final int MapAttrs_latLngBoundsNorthEastLongitude = 9;
        public static final int MapAttrs_latLngBoundsSouthWestLatitude = 10;
        public static final int MapAttrs_latLngBoundsSouthWestLongitude = 11;
        public static final int MapAttrs_liteMode = 12;
        public static final int MapAttrs_mapType = 13;
        public static final int MapAttrs_uiCompass = 14;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 16;
        public static final int MapAttrs_uiScrollGestures = 17;
        public static final int MapAttrs_uiTiltGestures = 18;
        public static final int MapAttrs_uiZoomControls = 19;
        public static final int MapAttrs_uiZoomGestures = 20;
        public static final int MapAttrs_useViewLifecycle = 21;
        /**
         * Last index, 22, equals MapAttrs.length minus one.
         */
        public static final int MapAttrs_zOrderOnTop = 22;

        /**
         * Five entries: repeatLimit 0, text 1, textColor 2, textMoveSpeed 3, textSize 4.
         */
        public static final int[] MarqueeView = new int[] {
                R.attr.repeatLimit, R.attr.text, R.attr.textColor,
                R.attr.textMoveSpeed, R.attr.textSize
        };
        public static final int MarqueeView_repeatLimit = 0;
        public static final int MarqueeView_text = 1;
        public static final int MarqueeView_textColor = 2;
        public static final int MarqueeView_textMoveSpeed = 3;
        public static final int MarqueeView_textSize = 4;

        /**
         * Three entries; scopeUris is read at index 2.
         */
        public static final int[] SignInButton = new int[] {
                R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris
        };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;

        /**
         * zoom, zoomMax and zoomMin occupy positions 0, 1 and 2.
         */
        public static final int[] ZoomLimitMapView = new int[] {
                R.attr.zoom, R.attr.zoomMax, R.attr.zoomMin
        };
        public static final int ZoomLimitMapView_zoom = 0;
        public static final int ZoomLimitMapView_zoomMax = 1;
        public static final int ZoomLimitMapView_zoomMin = 2;
    }
}
