/*
 * Stand-in for svg-android's SVGParseException (svg-android is not served): an SVG that cannot
 * be read or parsed.
 */
package com.larvalabs.svgandroid;

public class SVGParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public SVGParseException(Throwable cause) {
		super(cause);
	}
}
