package jp.co.renbezo.jml.banner;

/**
 * Viewの状態を通知するリスナーインターフェース.
 */
public interface StateListener {

    /**
     * バナーの表示状態が変化したことを通知するメソッド.
     *
     * @param visible 表示状態
     */
    void onVisibilityChanged(boolean visible);

    /**
     * バナーの有効状態が変化したことを通知するメソッド.
     *
     * @param enabled 有効状態
     */
    void onEnabledChanged(boolean enabled);

}
