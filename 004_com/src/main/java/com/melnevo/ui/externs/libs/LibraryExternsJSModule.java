/*
 * Registers each JavaScript or Soy file listed in this class's package as a Closure extern, under
 * a prefixed name and with its loaded content.
 */
package com.melnevo.ui.externs.libs;

import com.melnevo.ui.build.JavaScriptFile;
import com.melnevo.ui.build.JavaScriptModuleBase;

import org.solmerio.engine.core.core.SolmeRioException;

/** 
 * JavaScript library extern declarations for JS files.
 */
public class LibraryExternsJSModule extends JavaScriptModuleBase {

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		// Soy files from the listing are registered as externs too.
		for (String filename : listJavaScriptAndSoyInCurrentPackage()) {
			// The prefixed name is what gets registered, while loading the content uses the plain
			// listed filename.
			addClosureJavaScript(prefixFilename(filename),
					JavaScriptFile.EType.CLOSURE_EXTERN, loadScript(filename));
		}
	}

}
