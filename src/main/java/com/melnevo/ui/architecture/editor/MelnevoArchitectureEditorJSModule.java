package com.melnevo.ui.architecture.editor;

import com.melnevo.ui.build.module.FileBasedJavaScriptModuleBase;

/**
 * Collects JavaScript code for Melnevo's architecture editor.
 * 
 */
public class MelnevoArchitectureEditorJSModule extends FileBasedJavaScriptModuleBase {

}
