package com.melnevo.ui.commons.time;

import com.melnevo.ui.build.FileBasedJavaScriptModuleBase;

/**
 * Extensions to display and format times.
 */
public class MelnevoCommonsTimeJSModule extends FileBasedJavaScriptModuleBase {

}
