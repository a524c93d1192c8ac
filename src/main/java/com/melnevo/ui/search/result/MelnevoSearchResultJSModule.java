package com.melnevo.ui.search.result;

import com.melnevo.ui.build.module.FileBasedJavaScriptModuleBase;

/**
 * JavaScript code for the search result view.
 */
public class MelnevoSearchResultJSModule extends
		FileBasedJavaScriptModuleBase {
	// nothing to do here
}
