package com.melnevo.ui.commons.dialog;

import com.melnevo.ui.build.module.FileBasedJavaScriptModuleBase;

/** The module to bundle the dialog functionality. */
public class MelnevoDialogJSModule extends FileBasedJavaScriptModuleBase {

}
