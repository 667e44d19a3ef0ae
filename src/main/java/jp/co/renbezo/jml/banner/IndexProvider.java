package jp.co.renbezo.jml.banner;

/**
 * インデックス情報を保持するもの.
 */
public interface IndexProvider {

    /**
     * 自身に設定されているインデックスを返します.
     *
     * @return インデックス
     */
    int getIndex();

}
