package com.melnevo.ui.build.third_party;

/** Enum of JavaScript libraries */
public enum EJavaScriptLibrary {

	/** jQuery. */
	JQUERY("jquery.min.js"),

	/**
	 * We add this library to Melnevo in order to use the components
	 * provided by Semantic UI.
	 */
	SEMANTIC_UI("semantic_ui.min.js"),

	/**
	 * We add this library to Melnevo to display messages as 'toasters'.
	 */
	TOASTR("toastr.min.js"),

	/**
	 * We add this library for drawing vectors.
	 */
	RAPHAEL("raphael.min.js"),

	/** We add this to allow copy & paste to clipboard from JavaScript. */
	CLIPBOARD_JS("clipboard.min.js"),

	/** We add this to allow creation & downloading of zip files */
	JS_ZIP("jszip.min.js"),

	/**
	 * We add this to allow rendering Markdown to HTML in the frontend
	 */
	REMARKABLE("remarkable.min.js"),

	/**
	 * Libraries to render 3D models in the frontend
	 */
	THREE("three.min.js", "OrbitControls.min.js"),

	/**
	 * Flot and some of its extensions, used for rendering charts.
	 */
	FLOT_JQQUERY(
			"jquery.flot.min.js",
			"JUMFlot.min.js",
			"jquery.flot.axislabels.min.js",
			"jquery.flot.categories.min.js",
			"jquery.flot.crosshair.min.js",
			"jquery.flot.dashes.min.js",
			"jquery.flot.gantt.min.js",
			"jquery.flot.navigate.min.js",
			"jquery.flot.pie.min.js",
			"jquery.flot.resize.min.js",
			"jquery.flot.selection.min.js",
			"jquery.flot.stack.min.js",
			"jquery.flot.time.min.js"),

	/**
	 * This library allows using tags inputs.
	 */
	BOOTSTRAP_TAGSINPUT("bootstrap-tagsinput.min.js"),

	/**
	 * This library allows rendering code with syntax highlighting
	 */
	HIGHLIGHT_JS("highlight.pack.js"),

	/**
	 * Bootstrap transition support.
	 */
	BOOTSTRAP_TRANSITION("bootstrap-transition.min.js"),

	/**
	 * Bootstrap carousel.
	 */
	BOOTSTRAP_CAROUSEL("bootstrap-carousel.min.js"),

	/**
	 * File saving utility.
	 */
	FILE_SAVER("filesaver.js");

	/**
	 * One or more script files per library; THREE and FLOT_JQQUERY list several, kept in the order
	 * written here.
	 */
	private String[] fileNames;

	/** Constructor. */
	private EJavaScriptLibrary(String... fileNames) {
		// The varargs form lets a constant name any number of files; a constant declared with no
		// arguments would get an empty array, never null.
		this.fileNames = fileNames;
	}

	/** Returns the file names */
	public String[] getFileNames() {
		// Callers receive the files in declaration order, e.g. "three.min.js" before
		// "OrbitControls.min.js".
		return fileNames;
	}
}
