package com.melnevo.ui.base;

import com.melnevo.ui.build.module.JavaScriptCompilation;

import java.util.Optional;

import org.solmerio.lib.commons.html.HTMLWriter;

/**
 * Common base class for all Melnevo pages that are handled by a single
 * JavaScript file that expects the same "arguments", independent of the caller.
 */
public abstract class MelnevoSinglePageBase extends MelnevoPageWithJavascriptBase {

	/**
	 * Adds the call to the script. The default implementation simply
	 * calls the default entry point of the module and uses
	 * {@link #createArguments()} as parameters.
	 */
	@Override
	protected void addBody(HTMLWriter writer) {
		// Unlike perspectives, no per-request context is built. The arguments come only from
		// createArguments.
		writer.insertJavaScript(
				javaScriptCall(getJavaScriptEntryPoint() + DEFAULT_START_FUNCTION, createArguments()));
	}

	/** Creates the arguments passed to the script call. */
	protected Object[] createArguments() {
		// A fresh empty array is returned, so unless a subclass overrides this, the start function
		// is called with no arguments.
		return new Object[0];
	}

	/** {@inheritDoc} */
	@Override
	public Optional<JavaScriptCompilation> getJavaScriptCompilation() {
		return Optional.of(new JavaScriptCompilation(getResourceName(), getJavaScriptEntryPoint()));
	}

}
