package jp.co.renbezo.jml.fragment;

import java.util.ArrayList;

class ItemGroup {
	
	String title;
	ArrayList<ListItem> items = new ArrayList<ListItem>();
	
	/**
	 * The no-argument constructor gives an empty title, never null. items always starts empty.
	 */
	ItemGroup() {
		this.title = "";
	}
	
	ItemGroup(String title) {
		this.title = title;
	}
}
