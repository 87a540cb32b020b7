/*
 * Stand-in for svg-android's SVG (svg-android is not served): a parsed image as a Picture.
 */
package com.larvalabs.svgandroid;

import android.graphics.Picture;

public class SVG {

	private final Picture picture;

	SVG(Picture picture) {
		this.picture = picture;
	}

	public Picture getPicture() {
		return picture;
	}
}
