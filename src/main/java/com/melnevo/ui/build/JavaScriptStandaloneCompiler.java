package com.melnevo.ui.build;

import com.melnevo.ui.build.compiler.CompilationException;

import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.runner.SolmeRioRunnableBase;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.logging.SimpleLogger;
import org.solmerio.lib.commons.options.AOption;

/**
 * Compiles all registered JavaScript files. By default the configuration for
 * the current build mode (DIST, DEV or JS_UNIT_TESTS) is looked up in the
 * "compile.properties" file in the "js-cache" directory. See
 * {@link JavaScriptManager} for details.
 */
public class JavaScriptStandaloneCompiler extends SolmeRioRunnableBase {

	/** Contains overridden properties. */
	private final Properties overrideProperties = new Properties();

	@AOption(shortName = 'p', longName = "properties", description = "Allows to set properties that override"
			+ " those in the compile.properties file. The format is key=value")
	public void setProperties(String propertiesString) {
		// Limit 2 keeps further '=' in the value. For example "a=b=c" sets key "a" to "b=c", and
		// "a=" sets an empty value.
		String[] parts = propertiesString.split("=", 2);
		if (parts.length != 2) {
			throw new IllegalArgumentException("Expected = sign in property.");
		}

		overrideProperties.put(parts[0], parts[1]);
	}

	@Override
	protected void doRun() {
		JavaScriptManager javaScriptManager = JavaScriptManager.getInstance();
		ILogger logger = new SimpleLogger();
		try {
			// getInstance has already applied compile.properties. These overrides are applied on
			// top, and any boolean flag they omit becomes false.
			javaScriptManager.configureFromProperties(overrideProperties);
			// In DEV mode this compiles nothing and still reports success.
			javaScriptManager.runCompiler(logger);
			logger.info("Compilation successful.");

			// terminate the JVM explicitly with a success exit code
			System.exit(0);
		} catch (InterruptedException | ExecutionException | SolmeRioException e) {
			// A CompilationException cause means the compiler messages were already reported
			// through the logger, so no stack trace is logged.
			if (!(e.getCause() instanceof CompilationException)) {
				logger.error("JavaScript compilation failed badly.", e);
			} else {
				logger.error("Compilation produced errors.");
			}

			// terminate the JVM explicitly with a failure exit code
			System.exit(1);
		}
	}
}
