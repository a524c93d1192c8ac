package com.melnevo.ui.architecture.editor;

import com.melnevo.ui.build.FileBasedJavaScriptModuleBase;

/** {@link FileBasedJavaScriptModuleBase} for architecture editor. */
public class MelnevoArchitectureEditorJSModule extends FileBasedJavaScriptModuleBase {

}
