package com.melnevo.ui.option;

import com.melnevo.ui.build.module.FileBasedJavaScriptModuleBase;

/**
 * JavaScript code for the options management part of the WebUI.
 */
public class MelnevoOptionsJSModule extends FileBasedJavaScriptModuleBase {
	// purely configuration. All behavior defined in base class.
}
