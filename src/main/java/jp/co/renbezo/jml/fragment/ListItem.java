package jp.co.renbezo.jml.fragment;

class ListItem {
	
	int iconResId;
	String mainText;
	String subText;
	boolean showImage;
	boolean isNew = false;
	boolean selectable;
	
	/**
	 * Both constructors set iconResId to -1, subText to "", and selectable equal to showImage.
	 */
	ListItem(String mainText, boolean showImage) {
		setValues(-1, mainText, "", showImage, showImage);
	}
	
	public ListItem(String mainText, boolean showImage, boolean isNew) {
		// Set before setValues, which leaves isNew unchanged.
		this.isNew = isNew;
		setValues(-1, mainText, "", showImage, showImage);
	}

	void setValues(int iconResId, String mainText, String subText, boolean showImage, boolean selectable) {
		this.iconResId = iconResId;
		this.mainText = mainText;
		this.subText = subText;
		this.showImage = showImage;
		this.selectable =selectable;
	}
}
