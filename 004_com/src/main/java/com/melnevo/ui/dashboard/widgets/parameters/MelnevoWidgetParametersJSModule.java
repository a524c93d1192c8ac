package com.melnevo.ui.dashboard.widgets.parameters;

import com.melnevo.ui.build.FileBasedJavaScriptModuleBase;

/** Parameter classes which may selected / modified by the user. */
public class MelnevoWidgetParametersJSModule extends FileBasedJavaScriptModuleBase {
}
