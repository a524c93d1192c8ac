package com.melnevo.ui.build;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Base class for JavaScript modules whose sources are the JavaScript and Soy
 * files of the current package.
 */
public abstract class FileBasedJavaScriptModuleBase extends JavaScriptModuleBase {

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		// Sources come only from this package's JavaScript and Soy files; override this method to
		// add others.
		addCustomJavaScriptAndSoyFromCurrentPackage();
	}

}
