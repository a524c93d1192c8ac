package com.melnevo.ui.commons.formatter;

import com.melnevo.ui.build.module.FileBasedJavaScriptModuleBase;

/** The module to bundle the formatter functionality. */
public class MelnevoFormatterJSModule extends FileBasedJavaScriptModuleBase {

}
