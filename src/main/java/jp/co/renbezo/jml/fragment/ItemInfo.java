package jp.co.renbezo.jml.fragment;

class ItemInfo {
	
	int id;
	int position;
	String title;
	String subtitle;
	boolean isSelected;
	boolean isExpanded;
	boolean isLocked;
	boolean isHidden;
	/**
	 * isDefault starts false. Other fields take Java defaults: 0, null, false.
	 */
	boolean isDefault = false;
}
