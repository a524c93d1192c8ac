package com.melnevo.ui.commons.time;

import com.melnevo.ui.build.module.FileBasedJavaScriptModuleBase;

/** The module to bundle UI elements related to times. */
public class MelnevoCommonsTimeJSModule extends FileBasedJavaScriptModuleBase {

}
