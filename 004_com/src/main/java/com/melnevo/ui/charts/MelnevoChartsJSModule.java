package com.melnevo.ui.charts;

import com.melnevo.ui.build.FileBasedJavaScriptModuleBase;

/** Melnevo chart related extensions and utilities. */
public class MelnevoChartsJSModule extends FileBasedJavaScriptModuleBase {
}
