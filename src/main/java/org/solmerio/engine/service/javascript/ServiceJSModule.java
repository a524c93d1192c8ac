package org.solmerio.engine.service.javascript;

import com.melnevo.ui.build.module.FileBasedJavaScriptModuleBase;

/**
 * The JavaScript module of the service bundle: the JavaScript and Soy files of
 * this package.
 */
public class ServiceJSModule extends FileBasedJavaScriptModuleBase {
	// the files are collected by the base class
}
