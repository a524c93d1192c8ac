package com.melnevo.ui.dashboard.widgets.parameters;

import com.melnevo.ui.build.module.FileBasedJavaScriptModuleBase;

/** The module to bundle the common dashboard widget parameters. */
public class MelnevoWidgetParametersJSModule extends FileBasedJavaScriptModuleBase {

}
