/*
 * Immutable genre entry holding a name, an integer ID and whether sub-genres exist, which
 * hasChildren reports.
 */
package jp.co.renbezo.jml.fragment;

/**
 * ジャンル1件(名前、ID、下位ジャンルの有無)
 */
class GenreItem {
	private final String name;
	private final int id;
	private final boolean hasSub;

	GenreItem(String name, int id, boolean hasSub) {
		this.name = name;
		this.id = id;
		this.hasSub = hasSub;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	/** 下位ジャンルがあるか */
	public boolean hasChildren() {
		return hasSub;
	}
}
