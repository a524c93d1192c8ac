package com.melnevo.ui.charts;

import com.melnevo.ui.build.module.FileBasedJavaScriptModuleBase;

/** The module to bundle the chart functionality. */
public class MelnevoChartsJSModule extends FileBasedJavaScriptModuleBase {

}
