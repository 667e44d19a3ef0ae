package jp.co.renbezo.jml.data;

import android.graphics.Bitmap;

/**
 * 種別がついたビットマップを示すクラス。
 *
 */
public class TypedBitmap {

	/** 種別 */
	private final Banner type;
	/** ビットマップ */
	private final Bitmap bitmap;

	/**
	 * コンストラクタ。
	 * @param type		種別
	 * @param bitmap	ビットマップ
	 */
	public TypedBitmap(Banner type, Bitmap bitmap) {
		// Both values are stored as given; null is not rejected.
		this.type = type;
		this.bitmap = bitmap;
	}

	/**
	 * 種別を得る。
	 * @return 種別
	 */
	public Banner getType() {
		return type;
	}

	/**
	 * ビットマップを得る。
	 * @return ビットマップ
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
