package com.melnevo.ui.dashboard.widgets;

import com.melnevo.ui.build.FileBasedJavaScriptModuleBase;

/** Model objects for the dashboard widget framework. */
public class MelnevoWidgetsJSModule extends FileBasedJavaScriptModuleBase {
}
