package jp.co.renbezo.jml.util;

/**
 * リストの初期表示、追加表示で使う制限数の設定クラス
 */
public class LimitConfig {

    /**
     * 制限数
     */
    public static int limit = 100;

}
