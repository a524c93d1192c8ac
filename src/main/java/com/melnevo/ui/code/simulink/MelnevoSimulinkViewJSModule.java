package com.melnevo.ui.code.simulink;

import com.melnevo.ui.build.module.FileBasedJavaScriptModuleBase;

/** The module to bundle the Simulink view. */
public class MelnevoSimulinkViewJSModule extends FileBasedJavaScriptModuleBase {

}
