package com.fg.persoslite;

/**
 * A list item with a text and an icon, shown by the contact-type and contact-data dialogs.
 */
public class Item {

	public final String text;
	public final int icon;

	public Item(String text, Integer icon) {
		this.text = text;
		this.icon = icon;
	}

	@Override
	public String toString() {
		return text;
	}
}
