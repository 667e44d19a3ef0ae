package jp.co.renbezo.jml.data;

/**
 * {@code DATA_TYPE}型を保持するクラス
 */
public class DataHolder<DATA_TYPE> {

    /**
     * データの値
     */
    private final DATA_TYPE value;

    /**
     * デフォルトコンストラクタ
     */
    public DataHolder() {
        // The no-argument form holds null. DelegatingList reaches it through its implicit super
        // call.
        this(null);
    }

    /**
     * コンストラクタ
     * 
     * @param value データの値
     */
    public DataHolder(DATA_TYPE value) {
        this.value = value;
    }

}
