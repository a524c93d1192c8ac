/*
 * Runs the Closure compiler on a prepared file set and returns script text plus an optional source
 * map. compile opens a JSON report file in the configuration's report folder and passes the
 * compiler two lists: externs (Closure's built-in browser externs, then the set's own externs) and
 * inputs. Diagnostics go to a filtering error manager that drops those from generated Soy
 * templates and library code. generateReport then logs a summary and throws CompilationException
 * when compilation failed. Otherwise the output is read back from the same Compiler instance and,
 * if configured, prefixed with a coverage header.
 */
package com.melnevo.ui.build.compiler;

import com.google.javascript.jscomp.AbstractCommandLineRunner;
import com.google.javascript.jscomp.CheckLevel;
import com.google.javascript.jscomp.Compiler;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.JSError;
import com.google.javascript.jscomp.PrintStreamJSONErrorManager;
import com.google.javascript.jscomp.Result;
import com.google.javascript.jscomp.SourceFile;
import com.melnevo.ui.BundleContext;
import com.melnevo.ui.build.module.JavaScriptCompilation;
import com.melnevo.ui.build.module.JavaScriptFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Central compilation functions to execute the Closure compiler.
 */
public class JavaScriptClosureCompiler {

	/** Extension for generated Soy files. */
	private static final String GENERATED_SOY_FILE_EXTENSION = ".soy.generated.js";

	/**
	 * Compiles the given entry {@link JavaScriptFile} points (and any dependencies) to a file content. If an error
	 * occurs, the messages are logged.
	 *
	 * @param compilation
	 *            The Javascript compilation configuration. Will not be modified.
	 * @param fileSet
	 *            the {@link JavaScriptFile} of the given module. Will not be modified!
	 * @param compilerConfiguration
	 *            the current compiler configuration.
	 * @param logger
	 *            the logger to log compilation progress and warnings.
	 * @return the javascript code as well as a source map.
	 */
	public static CompiledJavaScriptFileWithSourceMap compile(JavaScriptCompilation compilation, CompilationFileSet fileSet,
			ClosureCompilerConfigurationBase compilerConfiguration, JavaScriptCompileTask.TimingCompileLogger logger)
			throws CompilationException {
		// For script name "main" the report becomes main.json in the report folder. An unwritable
		// or missing folder raises FileNotFoundException, which is rethrown as
		// CompilationException.
		File reportFile = new File(compilerConfiguration.getReportFolder(), compilation.getScriptName() + ".json");
		try (PrintStream printStream = new PrintStream(new FileOutputStream(reportFile))) {

			// Copies are taken so nothing done here can change the file set's own lists.
			List<JavaScriptFile> inputFiles = new ArrayList<>(fileSet.getSourceFiles());
			List<JavaScriptFile> externFiles = new ArrayList<>(fileSet.getExterns());

			Compiler compiler = new Compiler();
			// The name-to-type map is built before compiling so the manager can filter diagnostics
			// by their source name while the compiler reports them.
			FilteringPrintStreamJSONErrorManager errorManager = new FilteringPrintStreamJSONErrorManager(printStream, compiler,
					createFileNameToFileTypeMap(inputFiles, externFiles));
			Compiler.setLoggingLevel(Level.OFF);
			compiler.setErrorManager(errorManager);
			// createJSSourceFiles appends to its base list, so the built-in externs come before
			// the project externs, and inputs start from an empty list.
			Result result = compiler.compile(
					createJSSourceFiles(externFiles, getDefaultExterns(logger)), // adding externs for DOM, trans, etc.
					createJSSourceFiles(inputFiles, CollectionUtils.emptyList()),
					compilerConfiguration.determineOptions(compilation));
			// This must run before output is read: it throws on failure, so a failed compilation
			// never produces a result object.
			errorManager.generateReport(result, logger);

			// Output and source map are only available from this same compiler instance after
			// compile has run.
			return getCompiledJavaScriptAndSourceMap(compiler, compilation, compilerConfiguration, logger);
		} catch (FileNotFoundException e) {
			throw new CompilationException(e);
		}
	}

	private static Map<String, JavaScriptFile.EType> createFileNameToFileTypeMap(List<JavaScriptFile> inputFiles,
			List<JavaScriptFile> externFiles) {
		Map<String, JavaScriptFile.EType> fileTypes = new HashMap<>();
		// Extern names are put after input names, so if both lists share a file name the extern's
		// type wins.
		inputFiles.forEach(file -> fileTypes.put(file.getName(), file.getType()));
		externFiles.forEach(file -> fileTypes.put(file.getName(), file.getType()));
		return fileTypes;
	}

	/**
	 * Gets the compiled JavaScript code from the {@link Compiler} and transforms it into a
	 * {@link CompiledJavaScriptFileWithSourceMap}.
	 */
	private static CompiledJavaScriptFileWithSourceMap getCompiledJavaScriptAndSourceMap(Compiler compiler,
			JavaScriptCompilation compilation, ClosureCompilerConfigurationBase compilerConfiguration,
			JavaScriptCompileTask.TimingCompileLogger logger) {
		// Kept in a StringBuilder so the coverage header can later be inserted at the front
		// without another copy.
		StringBuilder code = new StringBuilder(StringUtils.normalizeLineSeparatorsPlatformSpecific(compiler.toSource()));
		adjustInstrumentationForCoverage(code, compilerConfiguration, logger);

		try {
			StringBuilder sourceMap = new StringBuilder();
			// If the source map cannot be written, the failure is logged and the result carries a
			// null source map instead of failing the build.
			compiler.getSourceMap().appendTo(sourceMap, compilation.getScriptName() + ".js");
			return new CompiledJavaScriptFileWithSourceMap(code.toString(), sourceMap.toString());
		} catch (IOException e) {
			logger.log("Could not get source map.", e);
			return new CompiledJavaScriptFileWithSourceMap(code.toString());
		}
	}

	private static void adjustInstrumentationForCoverage(StringBuilder code, ClosureCompilerConfigurationBase compilerConfiguration,
			JavaScriptCompileTask.TimingCompileLogger logger) {
		// Without coverage instrumentation the code stays unchanged; if reading the header fails,
		// the code is returned without it.
		if (!compilerConfiguration.shouldInstrumentForCoverage()) {
			return;
		}
		try (InputStream stream = BundleContext.getInstance().getResourceManager()
				.getResourceAsStream("javascript/coverage/coverage-header.js")) {
			code.insert(0, FileSystemUtils.readStreamUTF8(stream));
		} catch (IOException e) {
			logger.log("Could not add instrumentation header.", e);
		}
	}

	private static List<SourceFile> getDefaultExterns(JavaScriptCompileTask.TimingCompileLogger logger) {
		List<SourceFile> defaultExterns = new ArrayList<>();
		try {
			// If loading fails, the empty list stays in place and compilation continues with only
			// the project's externs.
			defaultExterns = AbstractCommandLineRunner.getBuiltinExterns(CompilerOptions.Environment.BROWSER);
		} catch (IOException e) {
			logger.log("Could not load closure's default externs! This will probably prevent compilation.\n", e);
		}
		return defaultExterns;
	}

	private static String jsErrorToString(JSError jsError) {
		// The pattern splits at the dot before a final dot-free "name.js" segment: "a.b.c.js"
		// gives package "a.b" and source "c.js". A name like "main.js" does not match, so it is
		// kept whole with an empty package. A null name becomes "" and is shown as "unknown
		// source".
		Matcher matcher = Pattern.compile("^(.*?)\\.([^.]*\\.js)$").matcher(StringUtils.emptyIfNull(jsError.sourceName));
		String packageName = "";
		String sourceName = "unknown source";
		if (matcher.find()) {
			packageName = matcher.group(1);
			sourceName = matcher.group(2);
		} else if (!StringUtils.isEmpty(jsError.sourceName)) {
			sourceName = jsError.sourceName;
		}

		String lineNumber = "unknown line";
		// Negative line or column numbers mean the position is unknown, so placeholder text is
		// used instead.
		if (jsError.lineNumber >= 0) {
			lineNumber = String.valueOf(jsError.lineNumber);
		}

		String column = "(unknown column)";
		if (jsError.getCharno() >= 0) {
			column = "column " + jsError.getCharno();
		}

		// Produces lines such as "KEY - description at a.b c.js:12 column 4".
		return MessageFormat.format("{0} - {1} at {2} {3}:{4} {5}", jsError.getType().key, jsError.description, packageName,
				sourceName, lineNumber, column);
	}

	private static List<SourceFile> createJSSourceFiles(List<JavaScriptFile> files, List<SourceFile> baseList) {
		List<SourceFile> merged = new ArrayList<>(baseList);
		files.forEach(file -> merged.add(SourceFile.fromCode(file.getName(), file.getContent())));
		return merged;
	}

	/**
	 * Filtered {@link PrintStreamJSONErrorManager} that drops warnings from generated templates and library code.
	 */
	private static class FilteringPrintStreamJSONErrorManager extends PrintStreamJSONErrorManager {

		private final Map<String, JavaScriptFile.EType> fileTypes;

		private FilteringPrintStreamJSONErrorManager(PrintStream printStream, Compiler compiler,
				Map<String, JavaScriptFile.EType> fileTypes) {
			super(printStream, compiler);
			this.fileTypes = fileTypes;
		}

		@Override
		public void report(CheckLevel level, JSError error) {
			// Null errors are ignored rather than passed to the superclass.
			if (error == null) {
				return;
			}

			if (isFalsePositive(error)) {
				return;
			}
			super.report(level, error);
		}

		private boolean isFalsePositive(JSError error) {
			// Generated Soy output is recognized by its suffix and library code by its type
			// lookup. Names missing from the map look up to null, so their diagnostics are still
			// reported.
			return (error.sourceName != null && error.sourceName.endsWith(GENERATED_SOY_FILE_EXTENSION))
					|| fileTypes.get(error.sourceName) == JavaScriptFile.EType.CODE_LIBRARY;
		}

		public void generateReport(Result result, JavaScriptCompileTask.TimingCompileLogger logger) throws CompilationException {
			StringBuilder reportBuilder = new StringBuilder();
			// Filtered diagnostics never reach the superclass, so they are absent both from this
			// list and from the counts below.
			JSError[] errors = getErrors();

			reportBuilder.append("\n");
			if (errors.length > 0) {
				for (JSError error : errors) {
					reportBuilder.append(jsErrorToString(error));
					reportBuilder.append("\n");
				}
			}

			appendOverallInfo(reportBuilder);

			// The summary is logged even on failure, so the log holds the details before the
			// exception is thrown.
			if (!result.success) {
				reportBuilder.append("Compilation of Javascript failed.");
			} else {
				reportBuilder.append("Compilation of Javascript successful.");
			}
			logger.log(reportBuilder.toString());

			if (!result.success) {
				throw new CompilationException("Compilation of JavaScript failed. See log for details.");
			}
		}

		private void appendOverallInfo(StringBuilder reportBuilder) {
			// The typed percentage is formatted as an integer, so 87.6 is shown as "88".
			reportBuilder.append("Typed code:\t").append(NumberFormat.getIntegerInstance().format(getTypedPercent()))
					.append("%\n").append("Warnings:\t").append(getWarningCount()).append("\n").append("Errors:\t\t")
					.append(getErrorCount()).append("\n");
		}
	}
}
