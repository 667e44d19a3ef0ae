package jp.co.renbezo.jml.fragment;

/**
 * このインターフェースは、画面のScreenTagを提供します。
 */
public interface ScreenTagProvider {

    /**
     * スクリーンタグを返します。
     */
    public String getScreenTag();

}
