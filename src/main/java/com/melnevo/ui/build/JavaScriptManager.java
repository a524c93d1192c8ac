package com.melnevo.ui.build;

import com.melnevo.ui.BundleContext;
import com.melnevo.ui.build.compiler.ClosureCompilerConfigurationBase;
import com.melnevo.ui.build.compiler.CompilationFileSet;
import com.melnevo.ui.build.compiler.DevClosureCompilerConfiguration;
import com.melnevo.ui.build.compiler.DistClosureCompilerConfiguration;
import com.melnevo.ui.build.compiler.JavaScriptCompileTask;
import com.melnevo.ui.build.compiler.PreCompiledJavaScript;
import com.melnevo.ui.build.compiler.SimpleClosureCompilerConfiguration;
import com.melnevo.ui.build.module.JavaScriptCompilation;
import com.melnevo.ui.build.module.JavaScriptFile;
import com.melnevo.ui.build.module.JavaScriptModuleBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Retrieves compiled JavaScript files (pre-compiled or on the fly). In
 * developer mode all files will be compiled on request. In distribution mode
 * only pre-compiled JavaScript will be returned. Resource paths of
 * pre-compiled scripts contain "_<checksum>" between the script name and
 * ".js".
 * <p>
 * To trigger a compilation use {@link JavaScriptStandaloneCompiler}.
 */
public class JavaScriptManager {

	/** Name of the JavaScript that will be used when using a single bundle. */
	public static final String SINGLE_JAVASCRIPT_NAME = "melnevo";

	/**
	 * Name of the properties file inside the JavaScriptManager directory that
	 * contains compiler options.
	 */
	private static final String COMPILE_PROPERTIES_FILE_NAME = "compile.properties";

	/** Name of the sub-directory in the cache directory that contains scripts. */
	private static final String COMPILED_SCRIPTS_DIRECTORY_NAME = "scripts";

	/** The cache directory relative to the resource path. */
	private static final String JAVASCRIPT_DIRECTORY_NAME = "js-cache";

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(JavaScriptManager.class);

	/** Singleton instance. */
	private static JavaScriptManager instance;

	/** Mapping from module classes to {@link JavaScriptModuleBase} instances. */
	private final Map<Class<? extends JavaScriptModuleBase>, JavaScriptModuleBase> modulesByClass = new HashMap<>();

	/** Compilations mapped by their names. */
	private final Map<String, JavaScriptCompilation> compilationsByName = new HashMap<>();

	/**
	 * The JavaScripts that have already been compiled and will be used if
	 * available.
	 */
	private final PreCompiledJavaScriptsStore preCompiledFileStore;

	/** Specifies where the compiler report files will be stored. */
	private final File reportFolder;

	/** The current JavaScript build mode. */
	private EJavaScriptBuildMode buildMode = EJavaScriptBuildMode.DIST;

	/** The maximum number of threads for concurrent compilation. */
	private int maxNumberOfThreads = 4;

	/** Whether only a single JavaScript file should be used. */
	private boolean onlySingleJavaScript = false;

	/** Whether instrumentation for coverage should be added. */
	private boolean instrumentForCoverage = false;

	/**
	 * Returns the singleton instance.
	 */
	public static synchronized JavaScriptManager getInstance() {
		// Synchronized so concurrent first callers cannot create two managers that each read the
		// configuration.
		if (instance == null) {
			instance = new JavaScriptManager();
		}

		return instance;
	}

	/**
	 * Configures the JavaScript build. This method attempts to read the
	 * values from the {@value #COMPILE_PROPERTIES_FILE_NAME} file. If the
	 * file does not exist, default values will be used.
	 */
	private JavaScriptManager() {
		// The js-cache resource must already exist as a readable directory. The assertion fails
		// otherwise, since only its sub-directories are created on demand.
		File jsCacheDirectory = BundleContext.getInstance().getResourceManager().getResourceAsFile(JAVASCRIPT_DIRECTORY_NAME);
		CCSMAssert.isTrue(jsCacheDirectory.canRead() && jsCacheDirectory.isDirectory(),
				"Expected " + JAVASCRIPT_DIRECTORY_NAME + " to be readable directory!");

		// Runs before the store is built, so build mode and flags come from compile.properties or
		// stay at their defaults.
		loadCompileConfig(jsCacheDirectory);

		File scriptDirectory = new File(jsCacheDirectory, COMPILED_SCRIPTS_DIRECTORY_NAME);
		// Only readability is checked here. Writability is asserted only for the report folder.
		ensureValidDirectory(scriptDirectory, false);
		// The report folder is not created here but on the first call to getCompileConfiguration.
		reportFolder = new File(jsCacheDirectory, "reports");
		preCompiledFileStore = new PreCompiledJavaScriptsStore(scriptDirectory);
	}

	/**
	 * Creates the given directory if it doesn't exist, and checks that it is
	 * accessible and, if requested, writable.
	 */
	private static void ensureValidDirectory(File directory, boolean checkWritable) {
		if (!directory.exists()) {
			CCSMAssert.isTrue(directory.mkdirs(), "Unable to create directroy: " + directory);
		}

		CCSMAssert.isTrue(directory.exists() && directory.canRead() && directory.isDirectory(),
				"Directory required for JavaScript caching " + directory.getAbsolutePath() + " can't be accessed.");

		if (checkWritable) {
			CCSMAssert.isTrue(directory.canWrite(),
					"Directory required for JavaScript compilation " + directory.getAbsolutePath()
							+ " can't be written to.");
		}
	}

	/**
	 * Loads the compiler config from the given directory. In case of a
	 * missing file defaults will be used.
	 */
	private void loadCompileConfig(File jsDirectory) {
		File propertiesFile = new File(jsDirectory, COMPILE_PROPERTIES_FILE_NAME);
		if (!FileSystemUtils.isReadableFile(propertiesFile)) {
			// use defaults if no properties are found.
			return;
		}

		try {
			configureFromProperties(FileSystemUtils.readPropertiesFile(propertiesFile));
		} catch (IOException e) {
			LOGGER.error("Error while trying to read compiler config from " + propertiesFile + ": " + e.getMessage(),
					e);
		}
	}

	/**
	 * Configures the JavaScript build using the given properties. This method
	 * is also used in {@link JavaScriptStandaloneCompiler} to configure the
	 * tool for the current build.
	 */
	void configureFromProperties(Properties properties) {
		// Boolean.valueOf yields false for a missing key or any value other than "true"
		// (case-insensitive). Each call therefore resets all flags not present in the given
		// properties, rather than merging with earlier calls.
		boolean isDevMode = Boolean.valueOf(properties.getProperty("developerMode"));
		boolean compileForUnitTests = Boolean.valueOf(properties.getProperty("jsUnitTestMode"));
		String numberOfThreads = properties.getProperty("maxNumberOfThreads");
		instrumentForCoverage = Boolean.valueOf(properties.getProperty("instrumentForCoverage"));
		onlySingleJavaScript = Boolean.valueOf(properties.getProperty("onlySingleJavaScript"));

		// A missing or empty value keeps the previous thread count (4 by default). A non-numeric
		// value throws NumberFormatException.
		if (!StringUtils.isEmpty(numberOfThreads)) {
			numberOfThreads = numberOfThreads.trim();
			maxNumberOfThreads = Integer.valueOf(numberOfThreads);
			CCSMAssert.isTrue(maxNumberOfThreads > 0, "The maximum number of threads must be greater than zero.");
		}

		// developerMode takes precedence over jsUnitTestMode. With neither set the mode is DIST.
		if (isDevMode) {
			buildMode = EJavaScriptBuildMode.DEV;
		} else if (compileForUnitTests) {
			buildMode = EJavaScriptBuildMode.JS_UNIT_TESTS;
		} else {
			buildMode = EJavaScriptBuildMode.DIST;
		}
	}

	public boolean isDeveloperMode() {
		return buildMode == EJavaScriptBuildMode.DEV;
	}

	/** Returns the compiler configuration for the current build type. */
	private ClosureCompilerConfigurationBase getCompileConfiguration() {
		// Creates the report folder if needed and requires it to be writable before any compiler
		// configuration is handed out.
		ensureValidDirectory(reportFolder, true);

		switch (buildMode) {
		case DEV:
			return new DevClosureCompilerConfiguration(instrumentForCoverage, reportFolder);
		case DIST:
			return new DistClosureCompilerConfiguration(instrumentForCoverage, reportFolder);
		case JS_UNIT_TESTS:
			return new SimpleClosureCompilerConfiguration(instrumentForCoverage, reportFolder);
		default:
			CCSMAssert.fail("Unkonw build mode: " + buildMode);
		}

		return null;
	}

	/**
	 * Returns whether a module is registered for a given class.
	 */
	private boolean hasModuleFor(Class<? extends JavaScriptModuleBase> moduleClass) {
		return modulesByClass.containsKey(moduleClass);
	}

	/**
	 * Registers a new {@link JavaScriptModuleBase} with the build system. The
	 * given module class must not have been registered before.
	 */
	public synchronized void registerModule(Class<? extends JavaScriptModuleBase> moduleClass) {
		try {
			CCSMAssert.isNotNull(moduleClass);
			CCSMAssert.isFalse(hasModuleFor(moduleClass), "Can't add modules for single module class multiple times.");

			// Class.newInstance needs an accessible no-argument constructor; otherwise the
			// exceptions below are turned into an assertion failure.
			JavaScriptModuleBase module = moduleClass.newInstance();
			modulesByClass.put(moduleClass, module);
			// Modules without a compilation only contribute files. Each added compilation rebuilds
			// the single bundle.
			module.getJavaScriptCompilation().ifPresent(compilation -> {
				// A later compilation with the same script name replaces the earlier one. One
				// named SINGLE_JAVASCRIPT_NAME is overwritten by the rebuilt bundle.
				compilationsByName.put(compilation.getScriptName(), compilation);
				updateSingleJavaScriptCompilation();
			});
		} catch (InstantiationException | IllegalAccessException e) {
			CCSMAssert.fail("Unable to instantiate JavaScript module " + moduleClass.getName() + ": " + e.getMessage());
		}
	}

	/**
	 * Updates the compilation name {@link #SINGLE_JAVASCRIPT_NAME}, which
	 * bundles all available JavaScript files into a single file.
	 */
	private void updateSingleJavaScriptCompilation() {
		// Excludes the bundle itself so its entry points are not fed back into it. The set removes
		// entry points shared by several compilations.
		Set<String> allEntryPoints = compilationsByName.values().stream()
				.filter(compilation -> !compilation.getScriptName().equals(SINGLE_JAVASCRIPT_NAME))
				.flatMap(compilation -> compilation.getEntryPoints().stream()).collect(Collectors.toSet());

		// Until a module with a compilation is registered, no bundle entry exists.
		compilationsByName.put(SINGLE_JAVASCRIPT_NAME,
				new JavaScriptCompilation(SINGLE_JAVASCRIPT_NAME, allEntryPoints));
	}

	/** Retrieves all {@link JavaScriptFile}s from the module definitions. */
	private ListMap<JavaScriptFile.EType, JavaScriptFile> obtainFiles() throws SolmeRioException {
		Map<String, JavaScriptFile> files = new HashMap<>();
		ListMap<JavaScriptFile.EType, JavaScriptFile> filesByType = new ListMap<>();
		for (JavaScriptModuleBase moduleInstance : modulesByClass.values()) {
			for (JavaScriptFile file : moduleInstance.obtainFiles()) {
				// File names must be unique across all modules. A second file with the same name
				// aborts with an exception.
				if (files.put(file.getName(), file) != null) {
					throw new SolmeRioException(
							"Duplicate file with name " + file.getName() + " provided by " + moduleInstance.getClass());
				}

				filesByType.add(file.getType(), file);
			}

		}
		return filesByType;
	}

	/**
	 * Triggers the pre-compilation of all {@link JavaScriptModuleBase}
	 * modules.
	 * 
	 * @param logger
	 *            a {@link ILogger} instance that will report error and warning
	 *            messages as reported by the Closure compiler.
	 */
	public void runCompiler(ILogger logger) throws SolmeRioException, InterruptedException, ExecutionException {
		// Developer mode compiles on request in obtainScript, so nothing is pre-compiled.
		if (buildMode == EJavaScriptBuildMode.DEV) {
			return;
		}

		List<JavaScriptCompilation> compilations = new ArrayList<>();
		if (onlySingleJavaScript) {
			compilations.add(compilationsByName.get(SINGLE_JAVASCRIPT_NAME));
		} else {
			// The bundle is part of the values, so it is compiled along with the individual
			// scripts.
			compilations.addAll(compilationsByName.values());
		}

		triggerCompile(compilations, logger);
	}

	private PreCompiledJavaScript getPreCompiledJavaScript(String scriptName) throws SolmeRioException {
		try {
			return preCompiledFileStore.getStoredScript(scriptName);
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Constructs the path to the resource inside the bundle.
	 * 
	 * @param scriptName
	 *            the name of the script.
	 * @return The resource path.
	 * @throws SolmeRioException
	 *             if the script doesn't exist or if the working directory for
	 *             storing pre-compiled scripts cannot be accessed.
	 */
	public String getMelnevoResourcePath(String scriptName) throws SolmeRioException {
		// In single mode every script name resolves to the bundle.
		if (onlySingleJavaScript) {
			scriptName = SINGLE_JAVASCRIPT_NAME;
		}

		if (isDeveloperMode()) {
			// No checksum in developer mode; getCompilationName strips only ".js" in that case.
			return scriptName + ".js";
		}

		PreCompiledJavaScript script = getPreCompiledJavaScript(scriptName);
		if (script == null) {
			throw new SolmeRioException("JavaScript doesn't exist: " + scriptName);
		}

		// For example "melnevo" with checksum "ab12" gives "melnevo_ab12.js".
		return scriptName + "_" + script.getChecksum() + ".js";
	}

	/** Returns the compilation name for the given script file name. */
	private String getCompilationName(String scriptFileName) {
		if (isDeveloperMode()) {
			return StringUtils.stripSuffix(scriptFileName, ".js");
		}

		// Uses the last '_' so names containing underscores survive. For example "my_page_ab12.js"
		// and "my_page_ab12.js.map" both give "my_page".
		int hashDelimiterPosition = scriptFileName.lastIndexOf('_');
		CCSMAssert.isTrue(hashDelimiterPosition >= 0, "Invalid filename without hash code: " + scriptFileName);
		return scriptFileName.substring(0, hashDelimiterPosition);
	}

	/** Triggers compilation for dev mode. */
	private PreCompiledJavaScript getDevCompiledJavaScript(String scriptName, ILogger logger) throws SolmeRioException {
		JavaScriptCompilation compilation = compilationsByName.get(scriptName);
		if (compilation == null) {
			return null;
		}

		ClosureCompilerConfigurationBase compilerConfiguration = getCompileConfiguration();
		CompilationFileSet fileSet = new CompilationFileSet(obtainFiles(), buildMode, compilerConfiguration);
		return new JavaScriptCompileTask(compilation, compilerConfiguration, buildMode, preCompiledFileStore, fileSet, logger).call();
	}

	/**
	 * Obtains a JavaScript with the given name. This either returns a
	 * pre-compiled script or compiles one on the fly in developer mode.
	 */
	public String obtainScript(String scriptFileName, ILogger logger) throws SolmeRioException {
		String scriptName = getCompilationName(scriptFileName);
		// The same compilation serves both the script and its source map, selected by the ".map"
		// suffix.
		boolean sourceMap = scriptFileName.endsWith(".map");

		PreCompiledJavaScript compiledJavaScript;
		if (isDeveloperMode()) {
			// Recompiled on every request, including the file set.
			compiledJavaScript = getDevCompiledJavaScript(scriptName, logger);
		} else {
			compiledJavaScript = getPreCompiledJavaScript(scriptName);
		}

		// An unknown compilation name yields null instead of an exception.
		if (compiledJavaScript == null) {
			return null;
		}

		if (sourceMap) {
			// May be null when no source map was stored.
			return compiledJavaScript.getSourceMap();
		}

		return compiledJavaScript.getCachedScript();
	}

	/** Performs the actual compilation. */
	private void triggerCompile(Collection<JavaScriptCompilation> compilations, ILogger logger)
			throws SolmeRioException, InterruptedException, ExecutionException {
		// One file set is shared by all tasks, while each task gets its own configuration instance
		// from getCompileConfiguration.
		CompilationFileSet fileSet = new CompilationFileSet(obtainFiles(), buildMode, getCompileConfiguration());
		ExecutorService fixedThreadPool = Executors.newFixedThreadPool(maxNumberOfThreads);
		try {
			List<Future<PreCompiledJavaScript>> futureCompilations = CollectionUtils.map(compilations,
					compilation -> fixedThreadPool.submit(new JavaScriptCompileTask(compilation, getCompileConfiguration(),
							buildMode, preCompiledFileStore, fileSet, logger)));

			// get rethrows a task failure as ExecutionException, so the first failing compilation in
			// list order aborts the wait.
			for (Future<PreCompiledJavaScript> future : futureCompilations) {
				// fails if an exception occured during execution
				future.get();
			}
		} finally {
			fixedThreadPool.shutdown();
		}
	}

	/** Represents the different build modes. */
	public enum EJavaScriptBuildMode {
		DEV, DIST, JS_UNIT_TESTS;
	}
}
