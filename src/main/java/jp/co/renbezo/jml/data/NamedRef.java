package jp.co.renbezo.jml.data;

/**
 * 名前付きの参照データ。
 * 
 */
public class NamedRef {

    /**
     * 識別値。
     */
    private final long id;

    /**
     * タイトル。
     */
    private final String name;

    /**
     * 収録数。
     */
    private final long size;

    /**
     * @param id 識別値.
     * @param name タイトル.
     * @param size 収録数.
     */
    public NamedRef(long id, String name, long size) {
		this.id = id;
		// A null name becomes an empty string, so getName never returns null.
		this.name = name == null ? "" : name;
		this.size = size;
	}

    /**
     * 識別値を取得する。
     */
    public long getId() {
    	return this.id;
    }

    /**
     * タイトルを取得する。
     */
    public String getName() {
        return this.name;
    }

    /**
     * 収録数を取得する。
     */
    public long getSize() {
        return this.size;
    }

}
