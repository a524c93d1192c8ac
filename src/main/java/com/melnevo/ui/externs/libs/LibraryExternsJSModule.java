package com.melnevo.ui.externs.libs;

import com.melnevo.ui.build.module.JavaScriptFile;
import com.melnevo.ui.build.module.JavaScriptModuleBase;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * JS-Externs-Module that contains externs for third-party Libraries. They still have to be
 * registered in the compilation units and/or HTML templates to be used.
 */
public class LibraryExternsJSModule extends JavaScriptModuleBase {

	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		// Every JavaScript and Soy file in this package is added as a Closure extern under a
		// prefixed name.
		for (String filename : listJavaScriptAndSoyInCurrentPackage()) {
			addClosureJavaScript(prefixFilename(filename), JavaScriptFile.EType.CLOSURE_EXTERN,
					loadScript(filename));
		}
	}

}
