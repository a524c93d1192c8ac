package com.melnevo.ui.commons.formatter;

import com.melnevo.ui.build.FileBasedJavaScriptModuleBase;

/**
 * Definitions and functions to render and format values within Melnevo.
 */
public class MelnevoFormatterJSModule extends FileBasedJavaScriptModuleBase {

}
