/*
 * Stand-in for svg-android's SVGParser (svg-android is not served): the members the app calls,
 * handing the parsing and drawing on to AndroidSVG.
 */
package com.larvalabs.svgandroid;

import java.io.InputStream;

public class SVGParser {

	public static SVG getSVGFromInputStream(InputStream svgData) throws SVGParseException {
		try {
			return new SVG(com.caverock.androidsvg.SVG.getFromInputStream(svgData).renderToPicture());
		} catch (Exception e) {
			throw new SVGParseException(e);
		}
	}

	/**
	 * The app asks for a target size of 0, which keeps the size the SVG declares.
	 */
	public static SVG getSVGFromInputStream(InputStream svgData, int targetWidth, int targetHeight)
			throws SVGParseException {
		return getSVGFromInputStream(svgData);
	}

	public static SVG getSVGFromString(String svgData) throws SVGParseException {
		try {
			return new SVG(com.caverock.androidsvg.SVG.getFromString(svgData).renderToPicture());
		} catch (Exception e) {
			throw new SVGParseException(e);
		}
	}
}
