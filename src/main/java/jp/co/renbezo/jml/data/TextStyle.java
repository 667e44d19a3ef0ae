/*
 * Holds an immutable text size, typeface, color and bold flag. A TextStyleBuilder is configured
 * and then passed to the public constructor, which copies its values.
 */
package jp.co.renbezo.jml.data;

import android.graphics.Typeface;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.util.ResourceUtil;

public class TextStyle {
	/** テキストサイズ.*/
	private final float size;
	/** タイポ フェイス. */
	private final Typeface typeface;
	/** 色 */
	private final int color;
	/** 太字か */
	private final boolean bold;

	public TextStyle(TextStyleBuilder builder) {
		this.size = builder.size;
		this.typeface = builder.typeface;
		this.color = builder.color;
		this.bold = builder.bold;
	}

	/**
	 * テキストサイズを得る.
	 * @return テキストサイズ
	 */
	public float getSize() {
		return size;
	}

	/**
	 * テキストのタイポ フェイスを得る.
	 * @return タイポ フェイス
	 */
	public Typeface getTypeface() {
		return typeface;
	}

	/**
	 * テキストの色を得る.
	 * @return テキストの色
	 */
	public int getColor() {
		return color;
	}

	/**
	 * テキストが太字かどうか.
	 * @return true:太字/false:標準
	 */
	public boolean getBold() {
		return bold;
	}

	public static class TextStyleBuilder {

		private final float size;
		private Typeface typeface = null;
		/**
		 * The default color is resolved from the black color resource each time a builder is
		 * created; bold defaults to true and typeface to null.
		 */
		private int color = ResourceUtil.getColor(R.color.black);
		private boolean bold = true;

		public TextStyleBuilder(float size) {
			// Sizes of zero or less are rejected with IllegalArgumentException before any other
			// setting can be made.
			if (size <= 0) {
				throw new IllegalArgumentException("フォントサイズが指定されておりません。");
			}
			this.size = size;
		}

		public TextStyleBuilder setTypeface(Typeface typeface) {
			this.typeface = typeface;
			return this;
		}

		public TextStyleBuilder setColor(int color) {
			this.color = color;
			return this;
		}

		public TextStyleBuilder setBold(boolean bold) {
			this.bold = bold;
			return this;
		}
	}
}
