/*
 * Pairs a required image URL with a Drawable. The constructor rejects an empty URL with
 * IllegalArgumentException, and a null URL fails with NullPointerException from isEmpty.
 */
package jp.co.renbezo.jml.data;

import android.graphics.drawable.Drawable;

public class ImageItem {

	/** 画像データ */
	private final Drawable image;

	/** 画像URL */
	private final String url;

	public ImageItem(String imageUrl, Drawable imageData) {
		if(imageUrl.isEmpty()){
			throw new IllegalArgumentException("画像URLが指定されておりません。");
		}
		url = imageUrl;
		image = imageData;
	}

	/**
	 * @return Drawable
	 */
	public Drawable getImage() {
		return image;
	}

}
