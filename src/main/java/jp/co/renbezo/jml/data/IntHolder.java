/*
 * Immutable wrapper around a single int that is fixed at construction and read back through
 * getValue.
 */
package jp.co.renbezo.jml.data;

/**
 * 
 * int型を保持するクラス
 */
public class IntHolder {

    private final int value;

    /**
     * コンストラクタ
     * 
     * @param value int型の値
     */
    public IntHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
