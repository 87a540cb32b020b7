package com.obredex.control.adapters;

import android.graphics.drawable.Drawable;

public class SettingsAdapterElement {

	private String mCaption;
	private Drawable mIcon;
	/**
	 * Used both as the list row id and as the view id of the row showing this element.
	 */
	private int id;

	/**
	 * @return id of this element
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id
	 *            New id for element
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @param name
	 *            New name for element
	 * @param icon
	 *            {@link Drawable} icon for element
	 * @param id
	 *            Int placeholder for element
	 */
	public SettingsAdapterElement(String name, Drawable icon, int id) {
		mCaption = name;
		mIcon = icon;
		this.id = id;
	}

	/**
	 * @return Caption to show on this element
	 */
	public String getCaption() {
		return mCaption;
	}

	/**
	 * @return {@link Drawable} icon for this element
	 */
	public Drawable getIcon() {
		return mIcon;
	}
}
