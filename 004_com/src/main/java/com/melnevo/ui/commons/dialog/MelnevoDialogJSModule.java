package com.melnevo.ui.commons.dialog;

import com.melnevo.ui.build.FileBasedJavaScriptModuleBase;

/**
 * Extension to display dialogs and modal views.
 */
public class MelnevoDialogJSModule extends FileBasedJavaScriptModuleBase {
}
