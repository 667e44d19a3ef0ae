package jp.co.renbezo.jml.fragment;

import java.util.ArrayList;

class ItemGroup {
	
	String name;
	ArrayList<ListItem> items = new ArrayList<ListItem>();
	
	/**
	 * The no-argument constructor gives an empty name, never null. items always starts empty.
	 */
	ItemGroup() {
		this.name = "";
	}
	
	ItemGroup(String name) {
		this.name = name;
	}
}
