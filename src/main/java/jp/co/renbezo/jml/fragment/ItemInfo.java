package jp.co.renbezo.jml.fragment;

class ItemInfo {
	
	int iconResId;
	int rowType;
	String mainText;
	String subText;
	boolean showImage;
	boolean isNew;
	boolean isSeparator;
	boolean hasSubText;
	/**
	 * selectable starts false. Other fields take Java defaults: 0, null, false.
	 */
	boolean selectable = false;
}
