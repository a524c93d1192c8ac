/*
 * Names the JavaScript libraries the UI build knows and maps each to the script file names it
 * consists of. Most have one file. THREE and FLOT_JQQUERY bundle several, with a base file first
 * and its add-ons after it.
 */
package com.melnevo.ui.build.third_party;

public enum EJavaScriptLibrary {

	JQUERY("jquery.min.js"),

	SEMANTIC_UI("semantic_ui.min.js"),

	TOASTR("toastr.min.js"),

	RAPHAEL("raphael.min.js"),

	CLIPBOARD_JS("clipboard.min.js"),

	JS_ZIP("jszip.min.js"),

	REMARKABLE("remarkable.min.js"),

	THREE("three.min.js", "OrbitControls.min.js"),

	FLOT_JQQUERY("jquery.flot.min.js", "JUMFlot.min.js", "jquery.flot.axislabels.min.js",
			"jquery.flot.categories.min.js", "jquery.flot.crosshair.min.js", "jquery.flot.dashes.min.js",
			"jquery.flot.gantt.min.js", "jquery.flot.navigate.min.js", "jquery.flot.pie.min.js",
			"jquery.flot.resize.min.js", "jquery.flot.selection.min.js", "jquery.flot.stack.min.js",
			"jquery.flot.time.min.js"),

	HIGHLIGHT_JS("highlight.pack.js"),

	FILE_SAVER("filesaver.js");

	private final String[] fileNames;

	/**
	 * The varargs array keeps the names in the order written, so THREE yields a two-element array
	 * with "three.min.js" at index 0.
	 */
	private EJavaScriptLibrary(String... fileNames) {
		this.fileNames = fileNames;
	}

	/** Returns file names. */
	public String[] getFileNames() {
		return fileNames;
	}
}
