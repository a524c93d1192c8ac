/*
 * Runs the Closure compiler over a compilation file set and turns its outcome into a compiled
 * script with an optional source map. compile builds the extern and input SourceFile lists,
 * compiles them with the options assembled by determineOptions, and formats every error plus the
 * warnings not judged false positives into strings that are reported as one collected error. A
 * failed result adds a second error, but output is still taken from the compiler. When requested,
 * the coverage header is prepended and a V3 source map is attached. Problems are passed to the
 * MessageCollector instead of being thrown, including the IOExceptions caught here.
 */
package com.melnevo.ui.build;

import com.google.javascript.jscomp.AbstractCommandLineRunner;
import com.google.javascript.jscomp.BlackHoleErrorManager;
import com.google.javascript.jscomp.CheckLevel;
import com.google.javascript.jscomp.ClosureCodingConvention;
import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.DiagnosticGroup;
import com.google.javascript.jscomp.DiagnosticGroups;
import com.google.javascript.jscomp.DiagnosticType;
import com.google.javascript.jscomp.ImplicitNullabilityCheck;
import com.google.javascript.jscomp.JSError;
import com.google.javascript.jscomp.Result;
import com.google.javascript.jscomp.SourceFile;
import com.google.javascript.jscomp.SourceMap;
import com.google.javascript.jscomp.lint.CheckJSDocStyle;
import com.google.javascript.jscomp.lint.CheckMissingSemicolon;
import com.google.javascript.jscomp.lint.CheckNullableReturn;
import com.google.javascript.jscomp.lint.CheckRequiresAndProvidesSorted;
import com.melnevo.ui.BundleContext;
import com.melnevo.ui.build.JavaScriptFile.EType;
import com.melnevo.ui.build.JavaScriptFileManager.CompilationFileSet;
import com.melnevo.ui.build.JavaScriptManager.MessageCollector;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.logging.ListStructuredLogMessage;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Wrapper around the Java Closure compiler.
 */
class JavaScriptClosureCompiler implements IJavaScriptCompiler {

	/**
	 * Any warning whose formatted text contains this marker is dropped as a false positive.
	 */
	private static final CharSequence CLOSURE_LIBRARY_LOCATION_INDICATOR = "closure-library:";
	/**
	 * Any warning whose source name contains this suffix is dropped, so generated Soy code never
	 * reports warnings.
	 */
	private static final String GENERATED_SOY_FILE_EXTENSION = ".soy.generated.js";

	/** {@inheritDoc} */
	@Override
	public CompiledJavaScriptFileWithSourceMap compile(JavaScriptCompilation module, CompilationFileSet fileSet,
			JavaScriptCompilerOptions options, MessageCollector logger) {
		List<JavaScriptFile> inputFiles = fileSet.getSourceFiles();
		List<JavaScriptFile> externFiles = fileSet.getExterns();

		// Diagnostics are read back from this manager through getErrors and getWarnings once
		// compile returns.
		BlackHoleErrorManager errorManager = new BlackHoleErrorManager();
		com.google.javascript.jscomp.Compiler compiler = new com.google.javascript.jscomp.Compiler(errorManager);
		// The logging level is set through a static method, so it applies to the Compiler class
		// and not only to this instance.
		com.google.javascript.jscomp.Compiler.setLoggingLevel(Level.OFF);

		// Externs are Closure's browser defaults followed by the set's extern files. Inputs start
		// from an empty base list, so only the set's own source files are compiled.
		Result result = compiler.compile(createJSSourceFiles(externFiles, getDefaultExterns(logger)),
				createJSSourceFiles(inputFiles, CollectionUtils.emptyList()), determineOptions(module, options));

		// Every error is kept. Its count is taken before warnings are appended so the summary can
		// split the total: 2 errors plus 3 kept warnings gives "2 errors and 3 warnings".
		List<String> warningsAndErrors = collectMessageAsStrings(errorManager.getErrors(), "ERROR: ");
		int errorCount = warningsAndErrors.size();

		// Maps each file name to its type so warnings can be traced to library files. Externs are
		// put second, so an extern sharing a name with an input overwrites that entry.
		Map<String, EType> fileTypes = new HashMap<>();
		inputFiles.forEach(file -> fileTypes.put(file.getName(), file.getType()));
		externFiles.forEach(file -> fileTypes.put(file.getName(), file.getType()));
		warningsAndErrors.addAll(filterRelevantWarnings(errorManager.getWarnings(), fileTypes));

		// Errors and kept warnings alike are reported through collectError, in a single message
		// with one line per diagnostic.
		if (!warningsAndErrors.isEmpty()) {
			String message = "JavaScript compilation produced " + errorCount + " errors and "
					+ (warningsAndErrors.size() - errorCount) + " warnings";
			logger.collectError(new ListStructuredLogMessage(message, warningsAndErrors, LOG_TAG));
		}

		// Failure is reported separately with an empty detail list, and the method still goes on
		// to extract whatever the compiler emitted.
		if (!result.success) {
			logger.collectError(new ListStructuredLogMessage("Compilation of JavaScript code failed!",
					CollectionUtils.emptyList(), LOG_TAG));
		}

		return getCompiledJavaScriptAndSourceMap(compiler, module, options, logger);
	}

	/**
	 * Must run after compile, because it reads the emitted code and the source map from the same
	 * compiler instance.
	 */
	private static CompiledJavaScriptFileWithSourceMap getCompiledJavaScriptAndSourceMap(
			com.google.javascript.jscomp.Compiler compiler, JavaScriptCompilation module,
			JavaScriptCompilerOptions options, MessageCollector logger) {
		// Line separators are normalized before the coverage header is inserted, so the header
		// text keeps its own separators.
		StringBuilder code = new StringBuilder(StringUtils.normalizeLineSeparatorsPlatformSpecific(compiler.toSource()));
		adjustInstrumentationForCoverage(code, options, logger);
		if (options.shouldCreateSourceMaps()) {
			try {
				StringBuilder sourceMap = new StringBuilder();
				// The map names its output file after the script plus ".js", for example
				// "melnevo.js". On IOException the script is returned without a map.
				compiler.getSourceMap().appendTo(sourceMap, module.getScriptName() + ".js");
				return new CompiledJavaScriptFileWithSourceMap(code.toString(), sourceMap.toString());
			} catch (IOException e) {
				logger.collectError(new ListStructuredLogMessage("Could not get source map.",
						Arrays.asList(StringUtils.obtainStackTrace(e)), LOG_TAG));
			}
		}
		// Reached when source maps are off, or when writing the map threw and was logged.
		return new CompiledJavaScriptFileWithSourceMap(code.toString());
	}

	/**
	 * If coverage instrumentation is enabled, adds the coverage header script at
	 * the beginning of the compiled code.
	 */
	private static void adjustInstrumentationForCoverage(StringBuilder code, JavaScriptCompilerOptions options,
			MessageCollector logger) {
		if (!options.shouldInstrumentForCoverage()) {
			return;
		}
		// The header is read as UTF-8 from the bundle resources and inserted at offset 0. On
		// IOException the code is left unchanged and the problem is only collected.
		try (InputStream stream = BundleContext.getInstance().getResourceManager()
				.getResourceAsStream("javascript/coverage/coverage-header.js")) {
			code.insert(0, FileSystemUtils.readStreamUTF8(stream));
		} catch (IOException e) {
			logger.collectError(new ListStructuredLogMessage("Could not add instrumentation header.",
					Arrays.asList(StringUtils.obtainStackTrace(e)), LOG_TAG));
		}
	}

	/**
	 * If loading fails, the empty list is returned, so compilation proceeds with only the set's
	 * own externs.
	 */
	private static List<SourceFile> getDefaultExterns(MessageCollector logger) {
		List<SourceFile> defaultExterns = new ArrayList<>();
		try {
			defaultExterns = AbstractCommandLineRunner.getBuiltinExterns(CompilerOptions.Environment.BROWSER);
		} catch (IOException e) {
			logger.collectError(new ListStructuredLogMessage(
					"Could not load closure's default externs! This will probably prevent compilation.",
					Arrays.asList(StringUtils.obtainStackTrace(e)), LOG_TAG));
		}
		return defaultExterns;
	}

	/**
	 * A warning counts as a false positive when its formatted text names the closure library
	 * location, its source is a generated Soy file, or its source is typed CODE_LIBRARY. A null
	 * sourceName matches none of the three, because HashMap.get(null) finds no entry here.
	 */
	private static boolean isFalsePositive(JSError error, Map<String, EType> fileTypes) {
		String formattedMessage = jsErrorToString(error);
		return formattedMessage.contains(CLOSURE_LIBRARY_LOCATION_INDICATOR)
				|| StringUtils.emptyIfNull(error.sourceName).contains(GENERATED_SOY_FILE_EXTENSION)
				|| fileTypes.get(error.sourceName) == EType.CODE_LIBRARY;
	}

	/**
	 * Keeps the warnings that are not false positives, each prefixed with "WARNING: ", in their
	 * original order.
	 */
	private static List<String> filterRelevantWarnings(JSError[] warnings, Map<String, EType> fileTypes) {
		return CollectionUtils.filterAndMap(Arrays.asList(warnings), warning -> !isFalsePositive(warning, fileTypes),
				warning -> "WARNING: " + jsErrorToString(warning));
	}

	/**
	 * Unlike warnings, no entries are filtered out: every diagnostic is formatted with the given
	 * prefix.
	 */
	private static List<String> collectMessageAsStrings(JSError[] jsErrors, String prefix) {
		return CollectionUtils.map(Arrays.asList(jsErrors), jsError -> prefix + jsErrorToString(jsError));
	}

	/**
	 * Example: the source "com.melnevo.ui.Foo.js" splits into package "com.melnevo.ui" and file
	 * "Foo.js". A dotless name such as "foo.js" does not match, so package stays empty and the
	 * whole name is used as the file.
	 */
	private static String jsErrorToString(JSError jsError) {
		// The regex should split package and file where file is assumed to be something
		// ending in .js
		Pattern p = Pattern.compile("^(.*?)\\.([^.]*\\.js)$");
		Matcher m = p.matcher(StringUtils.emptyIfNull(jsError.sourceName));

		String packageName = "";
		String sourceName = "unknown source";

		if (m.find()) {
			packageName = m.group(1);
			sourceName = m.group(2);
		} else if (!StringUtils.isEmpty(jsError.sourceName)) {
			sourceName = jsError.sourceName;
		}

		String lineNumber = "unknown line";
		// A negative line number stands for an unknown line.
		if (jsError.lineNumber >= 0) {
			lineNumber = String.valueOf(jsError.lineNumber);
		}

		String column = "(unknown column)";
		if (jsError.getCharno() >= 0) {
			column = "column " + jsError.getCharno();
		}

		return MessageFormat.format("{0} - {1} at {2} {3}:{4} {5}", jsError.getType().key, jsError.description,
				packageName, sourceName, lineNumber, column);
	}

	/**
	 * Starts from the simple-optimization preset, then reads ES2017 input and emits ES5. Type
	 * checks and suspicious-code checks are on, and rewritten polyfills supply newer library
	 * features to the ES5 output.
	 */
	private static CompilerOptions determineOptions(JavaScriptCompilation module, JavaScriptCompilerOptions options) {
		CompilerOptions closureCompilerOptions = new CompilerOptions();
		CompilationLevel.SIMPLE_OPTIMIZATIONS.setOptionsForCompilationLevel(closureCompilerOptions);
		closureCompilerOptions.setLanguageIn(CompilerOptions.LanguageMode.ECMASCRIPT_2017);
		closureCompilerOptions.setLanguageOut(CompilerOptions.LanguageMode.ECMASCRIPT5);

		// Input is not assumed to be strict-mode code.
		closureCompilerOptions.setStrictModeInput(false);
		closureCompilerOptions.setPrettyPrint(false);
		closureCompilerOptions.setCodingConvention(new ClosureCodingConvention());

		closureCompilerOptions.setCheckTypes(true);
		closureCompilerOptions.setCheckSuspiciousCode(true);
		closureCompilerOptions.setCheckGlobalNamesLevel(CheckLevel.WARNING);
		closureCompilerOptions.setCheckGlobalThisLevel(CheckLevel.WARNING);

		closureCompilerOptions.setRewritePolyfills(true);

		enableWarningLevels(closureCompilerOptions);
		disableWarningLevels(closureCompilerOptions);
		// The compilation's entry points decide which inputs are kept, through dependency
		// management.
		setClosureDependencyOptions(closureCompilerOptions, module.getEntryPoints());
		setInstrumentationAndSourceMappingOptions(options, closureCompilerOptions);
		return closureCompilerOptions;
	}

	/** Sets the options for instrumentation and source mapping. */
	private static void setInstrumentationAndSourceMappingOptions(JavaScriptCompilerOptions options,
			CompilerOptions closureCompilerOptions) {
		// These settings are applied only when maps are requested, matching the check in
		// getCompiledJavaScriptAndSourceMap that reads the map.
		if (options.shouldCreateSourceMaps()) {
			closureCompilerOptions.setSourceMapDetailLevel(SourceMap.DetailLevel.ALL);
			closureCompilerOptions.setSourceMapFormat(SourceMap.Format.V3);
			closureCompilerOptions.setSourceMapOutputPath("%outname%");
		}
		// Always set, so disabled coverage is passed to the compiler explicitly; this mirrors the
		// header that is prepended after compilation.
		closureCompilerOptions.setInstrumentForCoverage(options.shouldInstrumentForCoverage());
	}

	private static void enableWarningLevels(CompilerOptions options) {
		options.setWarningLevel(DiagnosticGroups.MISSING_REQUIRE, CheckLevel.WARNING);
		options.setWarningLevel(DiagnosticGroups.EXTRA_REQUIRE, CheckLevel.WARNING);
		options.setWarningLevel(DiagnosticGroups.VISIBILITY, CheckLevel.WARNING);
		options.setWarningLevel(DiagnosticGroups.UNDEFINED_VARIABLES, CheckLevel.WARNING);
		options.setWarningLevel(DiagnosticGroups.NEW_CHECK_TYPES_ALL_CHECKS, CheckLevel.WARNING);
		options.setWarningLevel(DiagnosticGroups.NEW_CHECK_TYPES_EXTRA_CHECKS, CheckLevel.WARNING);
		options.setWarningLevel(DiagnosticGroups.STRICT_MISSING_REQUIRE, CheckLevel.WARNING);
		options.setWarningLevel(DiagnosticGroups.LINT_CHECKS, CheckLevel.WARNING);
		options.setWarningLevel(DiagnosticGroups.ANALYZER_CHECKS, CheckLevel.WARNING);
		options.setWarningLevel(DiagnosticGroups.UNUSED_LOCAL_VARIABLE, CheckLevel.WARNING);
	}

	/**
	 * Wraps the listed lint and JSDoc diagnostic types in one ad-hoc group and switches that group
	 * off.
	 */
	private static void disableWarningLevels(CompilerOptions options) {
		options.setWarningLevel(new DiagnosticGroup(new DiagnosticType[] {
				CheckRequiresAndProvidesSorted.REQUIRES_NOT_SORTED, CheckRequiresAndProvidesSorted.PROVIDES_NOT_SORTED,
				CheckMissingSemicolon.MISSING_SEMICOLON, CheckJSDocStyle.MISSING_PARAMETER_JSDOC,
				CheckJSDocStyle.MISSING_RETURN_JSDOC, CheckJSDocStyle.OPTIONAL_PARAM_NOT_MARKED_OPTIONAL,
				CheckNullableReturn.NULLABLE_RETURN_WITH_NAME, ImplicitNullabilityCheck.IMPLICITLY_NULLABLE_JSDOC }),
				CheckLevel.OFF);
	}

	private static void setClosureDependencyOptions(CompilerOptions options, Set<String> entryPoints) {
		// Closure's dependency management prunes inputs to those needed by the given entry points.
		// Moocher dropping also discards inputs that provide nothing.
		options.setManageClosureDependencies(new ArrayList<>(entryPoints));
		options.getDependencyOptions().setMoocherDropping(true);
	}

	private static List<SourceFile> createJSSourceFiles(List<JavaScriptFile> files, List<SourceFile> baseList) {
		// The base list is copied first, so its entries come before the converted files and the
		// caller's list is not modified.
		List<SourceFile> merged = new ArrayList<>(baseList);
		files.forEach(file -> merged.add(SourceFile.fromCode(file.getName(), file.getContent())));
		return merged;
	}

}
