package com.melnevo.ui.build.third_party;

import org.solmerio.engine.core.core.SolmeRioException;

import com.melnevo.ui.build.module.JavaScriptFile;
import com.melnevo.ui.build.module.JavaScriptModuleBase;

/**
 * Provides the Closure library, on which all scripts build, as library code: the JavaScript files beside
 * this class.
 */
public class ClosureLibraryModule extends JavaScriptModuleBase {

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		for (String filename : listJavaScriptAndSoyInCurrentPackage()) {
			addClosureJavaScript(prefixFilename(filename), JavaScriptFile.EType.CODE_LIBRARY, loadScript(filename));
		}
	}
}
