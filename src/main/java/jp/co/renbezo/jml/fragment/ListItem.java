package jp.co.renbezo.jml.fragment;

class ListItem {
	
	int id;
	String title;
	String subtitle;
	boolean isSelected;
	boolean isExpanded = false;
	boolean isEnabled;
	
	/**
	 * Both constructors set id to -1, subtitle to "", and isEnabled equal to isSelected.
	 */
	ListItem(String title, boolean isSelected) {
		setValues(-1, title, "", isSelected, isSelected);
	}
	
	public ListItem(String title, boolean isSelected, boolean isExpanded) {
		// Set before setValues, which leaves isExpanded unchanged.
		this.isExpanded = isExpanded;
		setValues(-1, title, "", isSelected, isSelected);
	}

	void setValues(int id, String title, String subtitle, boolean isSelected, boolean isEnabled) {
		this.id = id;
		this.title = title;
		this.subtitle = subtitle;
		this.isSelected = isSelected;
		this.isEnabled =isEnabled;
	}
}
