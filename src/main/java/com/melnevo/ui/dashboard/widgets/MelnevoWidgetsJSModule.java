package com.melnevo.ui.dashboard.widgets;

import com.melnevo.ui.build.module.FileBasedJavaScriptModuleBase;

/** The module to bundle the common dashboard widgets. */
public class MelnevoWidgetsJSModule extends FileBasedJavaScriptModuleBase {

}
