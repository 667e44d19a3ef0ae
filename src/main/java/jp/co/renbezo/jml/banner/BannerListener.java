package jp.co.renbezo.jml.banner;

/**
 * バナーの状態を通知するリスナーインターフェース.
 */
public interface BannerListener {

    /**
     * バナーがスクロールされ状態が変わったことを通知します.
     *
     * @param index バナーのインデックス
     * @param state スクロール状態
     */
    void onBannerScrollStateChanged(int index, ScrollState state);

    /**
     * バナーが選択されたことを通知します.
     *
     * @param index バナーのインデックス
     */
    void onBannerSelected(int index);

    /**
     * スクロール状態.
     */
    public static enum ScrollState {
        /**
         * ビューが静止している状態.
         */
        SCROLL_STATE_IDLE,
        /**
         * ユーザーがドラッグを行っている状態.
         */
        SCROLL_STATE_DRAGGING,
        /**
         * ユーザーのスクロールアクションが終了しアニメーションが行われている状態.
         */
        SCROLL_STATE_SETTLING
    }
}
