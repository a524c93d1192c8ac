/*
 * Runs a JavaScript compile from the command line and ends the process with an exit status.
 * setProperties collects key=value overrides, which doRun hands to the shared JavaScriptManager
 * before blocking on its asynchronous compile; an error-tracking logger then decides the failure
 * status.
 */
package com.melnevo.ui.build;

import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.runner.SolmeRioRunnableBase;
import org.solmerio.lib.commons.logging.SimpleLogger;
import org.solmerio.lib.commons.options.AOption;

public class JavaScriptStandaloneCompiler extends SolmeRioRunnableBase {

	private final Properties overrideProperties = new Properties();

	@AOption(shortName = 'p', longName = "properties", description = "Allows to set properties that override those in the "
			+ "compile.properties file. The format is key=value")
	public void setProperties(String propertiesString) {
		// Limit 2 splits only at the first '=', so "a=b=c" stores key "a" with value "b=c"; input
		// without '=' yields one part and is rejected.
		String[] parts = propertiesString.split("=", 2);
		if (parts.length != 2) {
			throw new IllegalArgumentException("Expected = sign in property.");
		}
		this.overrideProperties.put(parts[0], parts[1]);
	}

	@Override
	protected void doRun() {
		JavaScriptManager javaScriptManager = JavaScriptManager.getInstance();
		ErrorDetectingLogger logger = new ErrorDetectingLogger();
		try {
			javaScriptManager.configureFromProperties(overrideProperties);
			// get() blocks until compilation ends; failures arrive wrapped in ExecutionException,
			// whose cause is inspected below.
			javaScriptManager.triggerAsyncCompile(logger).get();
			logger.info("Compilation successful.");
			System.exit(0);
		} catch (InterruptedException | ExecutionException | SolmeRioException e) {
			if (e.getCause() instanceof JavaScriptManager.CompilationException) {
				// compilation exceptions are not reported here; logged errors
				// are handled in the finally block
			} else {
				logger.error("JavaScript compilation failed badly.", e);
				System.exit(1);
			}
		} finally {
			// Reached only after a CompilationException, since the other paths call System.exit
			// first.
			if (logger.hadErrors) {
				logger.info("Compilation produced errors.");
				System.exit(1);
			}
		}
	}

	/** Logger which records whether errors happened. */
	private class ErrorDetectingLogger extends SimpleLogger {

		/** True if any error happened. */
		private boolean hadErrors = false;

		/** {@inheritDoc} */
		@Override
		public void error(Object message) {
			// Any error logged during compilation flips this flag, giving exit status 1.
			hadErrors = true;
			super.error(message);
		}

		/** {@inheritDoc} */
		@Override
		public void error(Object message, Throwable throwable) {
			hadErrors = true;
			super.error(message, throwable);
		}
	}

}
