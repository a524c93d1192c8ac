package com.melnevo.ui.treemap;

import com.melnevo.ui.build.module.FileBasedJavaScriptModuleBase;

/** 
 * The JS module for the tree map.
 */
public class JSTreeMapModule extends FileBasedJavaScriptModuleBase {
	// just used for configuration purposes.
}
