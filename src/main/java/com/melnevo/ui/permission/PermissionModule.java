package com.melnevo.ui.permission;

import com.melnevo.ui.build.module.FileBasedJavaScriptModuleBase;

/**
 * JS module for the permission service.
 */
public class PermissionModule extends FileBasedJavaScriptModuleBase {

	// just used for configuration purposes.

}
