/*
 * Runs one JavaScript compilation as a Callable and reuses a stored result when the checksum of
 * its inputs is unchanged. call records the start time used by every log prefix, then
 * performCompileIfNecessary compiles Soy, determines the required files and hashes them together
 * with the build mode and the options. If the stored script's checksum differs, the task compiles
 * with the build mode's compiler, checks the collected errors and stores the result, except in DEV
 * mode. The "melnevo" script is additionally stored without a hash for the unit-test system.
 */
package com.melnevo.ui.build;

import java.text.DecimalFormat;
import java.util.concurrent.Callable;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;

import com.melnevo.ui.build.JavaScriptFile.EType;
import com.melnevo.ui.build.JavaScriptFileManager.CompilationFileSet;
import com.melnevo.ui.build.JavaScriptManager.EJavasScriptBuildMode;
import com.melnevo.ui.build.JavaScriptManager.MessageCollector;

/** Callable for a JavaScript compilation. */
class JavaScriptCompileTask implements Callable<PreCompiledJavaScript> {

	/**
	 * Formats elapsed seconds with one decimal: 2340 ms prints as "2.3".
	 */
	private final DecimalFormat timestampFormatter = new DecimalFormat("0.0");

	/** The module to compile. */
	private final JavaScriptCompilation compilation;

	/** Compiler options. */
	private final JavaScriptCompilerOptions options;

	/** Build mode. */
	private final EJavasScriptBuildMode buildMode;

	/** Storage for pre-compiled scripts. */
	private final PreCompiledJavaScriptsStore preCompiledJavaScriptsCache;

	/** Pre-collected source files. */
	private final ListMap<EType, JavaScriptFile> sourceFilesByType;

	/** Logger. */
	private final ILogger logger;

	/** Start time of this task. */
	private long startTime;

	/** Create task. */
	public JavaScriptCompileTask(JavaScriptCompilation compilation, JavaScriptCompilerOptions options,
			EJavasScriptBuildMode buildMode, PreCompiledJavaScriptsStore preCompiledFileCache,
			ListMap<EType, JavaScriptFile> sourceFilesByType, ILogger logger) {
		this.compilation = compilation;
		this.options = options;
		this.buildMode = buildMode;
		this.preCompiledJavaScriptsCache = preCompiledFileCache;
		this.sourceFilesByType = sourceFilesByType;
		this.logger = logger;
	}

	/** {@inheritDoc} */
	@Override
	public PreCompiledJavaScript call() throws Exception {
		// Log timestamps are measured from this moment.
		this.startTime = System.currentTimeMillis();
		return performCompileIfNecessary();
	}

	/** Perform JavaScript compilation if necessary. */
	public PreCompiledJavaScript performCompileIfNecessary() throws SolmeRioException {
		logWithTimestamp("Attempting to load pre-compiled JavaScript for source files hash.");
		CompilationFileSet fileSet = JavaScriptFileManager.compileSoyAndDetermineRequiredFiles(
				compilation.getEntryPoints(), sourceFilesByType);

		String sourceFilesChecksum = fileSet.createChecksum(buildMode, options);
		PreCompiledJavaScript result = preCompiledJavaScriptsCache.loadStoredScript(compilation, options,
				sourceFilesChecksum, logger);

		// result is null when nothing was stored, and a stored script counts only when its
		// checksum equals the fresh one.
		if (result != null && sourceFilesChecksum.equals(result.getChecksum())) {
			logWithTimestamp("No changes occurred. Skipping compilation.");
		} else {
			logWithTimestamp("Changes detected. Performing JavaScript compilation in mode " + buildMode + ".");
			result = performCompile(fileSet, sourceFilesChecksum);

			// In DEV mode fresh results are returned without being persisted.
			if (buildMode != EJavasScriptBuildMode.DEV) {
				preCompiledJavaScriptsCache.storeScript(compilation.getScriptName(), options, result, logger);
			}
		}

		// Runs whether the script was loaded or freshly compiled, so the unit-test copy always
		// matches the result returned.
		if ("melnevo".equals(compilation.getScriptName())) {
			// store melnevo script without hash again for usage in unit test system
			logWithTimestamp("Replacing JavaScript for JavaScript unit tests with current version.");
			preCompiledJavaScriptsCache.storeScriptWithoutHash("melnevo-unit-tests", options, result, logger);
		}

		return result;
	}

	/** Performs compilation for changed source files. */
	private PreCompiledJavaScript performCompile(CompilationFileSet fileSet, String sourceFilesChecksum)
			throws SolmeRioException {
		MessageCollector collector = new MessageCollector();
		// The compiler implementation comes from the build mode, and errors are collected rather
		// than thrown.
		CompiledJavaScriptFileWithSourceMap scriptAndSourceMap = buildMode.compiler.compile(compilation, fileSet,
				options, collector);
		// Collected messages, including kept warnings, are checked against the task logger here,
		// before the result is built.
		collector.assertNoErrorOccurred(logger);

		// Size uses the platform-default encoding and integer division, so 5000 bytes reports as 4
		// kB.
		logWithTimestamp("Closure compilation produced script of size "
				+ scriptAndSourceMap.getScript().getBytes().length / 1024 + " kB.");

		return new PreCompiledJavaScript(scriptAndSourceMap.getScript(), scriptAndSourceMap.getSourceMap(),
				sourceFilesChecksum);
	}

	private String getTimestampPrefix() {
		// Example: 2340 ms after start for script "melnevo" gives "2.3 s melnevo:\t".
		return timestampFormatter.format(((System.currentTimeMillis() - startTime) / 1000.0)) + " s "
				+ compilation.getScriptName() + ":\t";
	}

	/** Writes time-stamped message to the logger. */
	private void logWithTimestamp(String message) {
		// Locks on the class, not the instance, so the prefix and message from concurrently
		// running tasks are written one task at a time.
		synchronized (JavaScriptCompileTask.class) {
			logger.info(getTimestampPrefix() + message);
		}
	}

}
