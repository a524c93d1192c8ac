package com.melnevo.ui.build.compiler;

import com.melnevo.ui.build.JavaScriptManager;
import com.melnevo.ui.build.PreCompiledJavaScriptsStore;
import com.melnevo.ui.build.module.JavaScriptCompilation;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.concurrent.Callable;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Task compiling a set of JavaScript files to a final bundle file.
 */
public class JavaScriptCompileTask implements Callable<PreCompiledJavaScript> {

	/** Formats the elapsed seconds in log prefixes. */
	private final DecimalFormat timestampFormatter = new DecimalFormat("0.0");

	/** The compilation instructions. */
	private final JavaScriptCompilation compilation;

	/** The options for closure compiler. */
	private final ClosureCompilerConfigurationBase compilerConfiguration;

	/** Controls how the scripts are built. */
	private final JavaScriptManager.EJavaScriptBuildMode buildMode;

	/**
	 * Cache for pre-compiled files, from which already compiled script files shall be received if nothing has changed
	 */
	private final PreCompiledJavaScriptsStore preCompiledJavaScriptsCache;

	/**
	 * Set of script files that shall be compiled by this class.
	 */
	private final CompilationFileSet compilationFileSet;

	/** Logger to use during compilation. */
	private final ILogger logger;

	/** Start time of the task in ms. */
	private long startTime;

	/**
	 * Constructor.
	 */
	public JavaScriptCompileTask(JavaScriptCompilation compilation,
			ClosureCompilerConfigurationBase options, JavaScriptManager.EJavaScriptBuildMode buildMode,
			PreCompiledJavaScriptsStore preCompiledFileCache, CompilationFileSet compilationFileSet, ILogger logger) {
		this.compilation = compilation;
		this.compilerConfiguration = options;
		this.buildMode = buildMode;
		this.preCompiledJavaScriptsCache = preCompiledFileCache;
		this.compilationFileSet = compilationFileSet;
		this.logger = logger;
	}

	@Override
	public PreCompiledJavaScript call() throws SolmeRioException {
		// The log prefixes measure elapsed seconds from this value, so it must be set before the
		// first log call of a run.
		startTime = System.currentTimeMillis();

		try {
			return performCompileIfNecessary();
		} catch (IOException e) {
			// IO failures are rethrown as SolmeRioException, the only checked exception call
			// declares.
			throw new SolmeRioException(e);
		}
	}

	/** Performs the compilation as required. */
	private PreCompiledJavaScript performCompileIfNecessary() throws SolmeRioException, IOException {
		TimingCompileLogger logger = new TimingCompileLogger();

		logger.log("Attempting to load pre-compiled JavaScript for source files hash.");

		// The cache is keyed by script name only. A missing entry (null) or one whose checksum
		// differs from the current file set forces a fresh compilation.
		PreCompiledJavaScript result = preCompiledJavaScriptsCache.getStoredScript(
		        compilation.getScriptName());
		if (result == null || !compilationFileSet.getChecksum()
				.equals(result.getChecksum())) {
			logger.log("Changes detected. Performing JavaScript compilation in mode " + buildMode + ".");

			result = performCompile(compilationFileSet, compilationFileSet.getChecksum(), logger);
			// Overwrites the entry for this script name, so the next run with an unchanged file
			// set checksum skips compilation.
			preCompiledJavaScriptsCache.storeScript(
                compilation.getScriptName(),
                result);
		} else {
			logger.log("No changes occurred. Skipping compilation.");
			return result;
		}
		return result;
	}

	/** Performs the actual compilation */
	private PreCompiledJavaScript performCompile(CompilationFileSet fileSet, String sourceFilesChecksum,
			TimingCompileLogger logger) throws SolmeRioException {

		CompiledJavaScriptFileWithSourceMap scriptAndSourceMap = JavaScriptClosureCompiler.compile(compilation,
				fileSet, compilerConfiguration, logger);
		// Integer division truncates the size, e.g. 1500 bytes is logged as 1 kB.
		logger.log("Closure compilation produced script of size "
				+ scriptAndSourceMap.getScript().getBytes().length / 1024 + " kB.");
		return new PreCompiledJavaScript(scriptAndSourceMap.getScript(), scriptAndSourceMap.getSourceMap(),
				sourceFilesChecksum);
	}

	/** Logger for timing the single steps. */
	public class TimingCompileLogger {

		/** Returns a timestamp for prefixing log messages. */
		private String getTimestampPrefix() {
			// Elapsed time in seconds with one decimal, e.g. 2549 ms after start gives "2.5 s "
			// followed by the script name and a tab.
			return timestampFormatter.format((System.currentTimeMillis() - startTime) / 1000.0) + " s "
					+ compilation.getScriptName() + ":\t";
		}

		/** Logs an informational message. */
		public void log(String message) {
			log(message, null);
		}

		/** Logs an informational message. */
		public void log(String message, Throwable t) {
			// Locks on the class rather than the instance, so log calls from all tasks running in
			// parallel are serialized.
			synchronized (JavaScriptCompileTask.class) {
				logger.info(getTimestampPrefix() + message, t);
			}
		}
	}
}
