package com.melnevo.ui.code.simulink;

import com.melnevo.ui.build.FileBasedJavaScriptModuleBase;

/** Simulink model view. */
public class MelnevoSimulinkViewJSModule extends FileBasedJavaScriptModuleBase {
}
