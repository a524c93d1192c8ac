package com.melnevo.ui.build;

import static com.melnevo.ui.build.SolmeRioSoyUtils.compileSoy;
import static com.melnevo.ui.build.JavaScriptFile.EType.CLOSURE_EXTERN;
import static com.melnevo.ui.build.JavaScriptFile.EType.CLOSURE_TEMPLATE;
import static com.melnevo.ui.build.JavaScriptFile.EType.CODE_LIBRARY;
import static com.melnevo.ui.build.JavaScriptFile.EType.CODE_REQUIRED;
import static com.melnevo.ui.build.JavaScriptModuleBase.CLOSURE_NAMESPACE_PATTERN;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.solmerio.engine.commons.logging.ListStructuredLogMessage;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.digest.Digester;

import com.melnevo.ui.build.SolmeRioSoyUtils.SoyCompilationResult;
import com.melnevo.ui.build.JavaScriptFile.EType;
import com.melnevo.ui.build.JavaScriptManager.CompilationException;
import com.melnevo.ui.build.JavaScriptManager.EJavasScriptBuildMode;

/** Helper class for selecting files of JavaScript files for compilation. Also compiles soy files. */
class JavaScriptFileManager {

	private static final Logger LOGGER = Logger.getLogger(JavaScriptFileManager.class);

	/** Encapsulates the set of files used for compilation. */
	public static class CompilationFileSet {

		/**
		 * Keyed by file name; the checksum uses these entries in place of the compiled template
		 * files.
		 */
		private final Map<String, JavaScriptFile> templateSourceFilesLookup;
		private final List<JavaScriptFile> externs;
		private final List<JavaScriptFile> sourceFiles;

		public CompilationFileSet(List<JavaScriptFile> externs, List<JavaScriptFile> sourceFiles,
				Map<String, JavaScriptFile> templateSourceFilesLookup) {
			this.templateSourceFilesLookup = templateSourceFilesLookup;
			this.externs = externs;
			this.sourceFiles = sourceFiles;
		}

		public List<JavaScriptFile> getExterns() {
			return externs;
		}

		public List<JavaScriptFile> getSourceFiles() {
			return sourceFiles;
		}

		/** Computes a checksum for the file content of all input files and the chosen options. */
		public String createChecksum(EJavasScriptBuildMode buildMode, JavaScriptCompilerOptions options) {
			List<String> content = new ArrayList<>();
			content.add(buildMode.toString());
			content.add(options.toString());
			// The digest depends on the order of source files and externs, after build mode and
			// options. A template file whose name is missing from the lookup makes the next lines
			// throw a NullPointerException.
			for (JavaScriptFile file : sourceFiles) {
				if (file.getType() == EType.CLOSURE_TEMPLATE) {
					file = templateSourceFilesLookup.get(file.getName());
				}
				content.add(file.getName());
				content.add(file.getContent());
			}
			for (JavaScriptFile extern : externs) {
				content.add(extern.getName());
				content.add(extern.getContent());
			}
			return Digester.createMD5Digest(content);
		}
	}

	/** Performs soy compilation and finds required files. */
	static CompilationFileSet compileSoyAndDetermineRequiredFiles(Set<String> entryPoints,
			ListMap<EType, JavaScriptFile> sourceFilesByType) throws SolmeRioException {
		// Externs are passed on as given; only the source candidates below are filtered by
		// reachability.
		List<JavaScriptFile> externs = sourceFilesByType.getCollectionOrEmpty(CLOSURE_EXTERN);

		// Required code, libraries and compiled templates are all candidates, and the set drops
		// duplicates. Even required code is kept only if reachable from the entry points.
		Set<JavaScriptFile> sourceFiles = new HashSet<>(sourceFilesByType.getCollectionOrEmpty(CODE_REQUIRED));
		SoyCompilationResult compiledSoy = compileSoy(sourceFilesByType.getCollectionOrEmpty(CLOSURE_TEMPLATE));
		sourceFiles.addAll(sourceFilesByType.getCollectionOrEmpty(CODE_LIBRARY));
		sourceFiles.addAll(compiledSoy.getCompiledTemplates());

		List<JavaScriptFile> usedFiles = determineRequriedFiles(sourceFiles, entryPoints);
		assertThatNoModulesAreRequired(usedFiles);
		return new CompilationFileSet(externs, usedFiles, compiledSoy.getTemplateFileLookup());
	}

	/** Checks that none of the active JS files requires a goog.module. This is currently unsupported. */
	private static void assertThatNoModulesAreRequired(List<JavaScriptFile> usedFiles) throws SolmeRioException {
		for (JavaScriptFile file : usedFiles) {
			// Only the first namespace declaration the pattern finds in each file is checked.
			Matcher matcher = CLOSURE_NAMESPACE_PATTERN.matcher(file.getContent());
			if (matcher.find() && "module".equals(matcher.group("moduleOrProvide"))) {
				String message = "You're depending on the goog.module " + matcher.group("namespace")
						+ " but goog.module is currently not supported.";
				LOGGER.fatal(message);
				throw new CompilationException(message);
			}
		}
	}

	/**
	 * We only use the JavaScript files actually required for building the application to speed up compilation. We start
	 * from the provided set of entry points and determine the namespaces required, until there are no new requirements.
	 */
	private static List<JavaScriptFile> determineRequriedFiles(Set<JavaScriptFile> allFiles, Set<String> entryPoints)
			throws SolmeRioException {
		Set<String> requiredNamespaces = new HashSet<>();
		Set<String> providedNamespaces = new HashSet<>();
		List<JavaScriptFile> usedFiles = new ArrayList<>();

		requiredNamespaces.addAll(entryPoints);

		// Each pass takes every candidate that provides a still-required namespace and adds that
		// file's own requirements. With entry point app, a file providing app and requiring util
		// is taken first, and a later pass takes the file providing util. Empty entry points give
		// an empty list.
		while (!requiredNamespaces.isEmpty()) {
			boolean hadProgress = false;
			// Requirements added during a pass are also matched against files visited later in the
			// same pass. Since provided namespaces are removed only after the pass, two files
			// providing the same namespace can both be taken.
			for (JavaScriptFile file : allFiles) {
				if (providesRequirement(file, requiredNamespaces)) {
					hadProgress = true;
					updateFilesAndNamespaces(file, requiredNamespaces, providedNamespaces, usedFiles);
				}
			}
			// Removing what is already provided lets cyclic requirements end the loop.
			requiredNamespaces.removeAll(providedNamespaces);

			// The exception lists only the namespaces still unprovided after this pass.
			if (!hadProgress) {
				// No progress despite unfullfilled requirements, log remaining reqs and exit.
				String messagePrefix = "Could not locate " + requiredNamespaces.size() + " namespaces: ";
				LOGGER.fatal(new ListStructuredLogMessage(messagePrefix, requiredNamespaces));
				throw new CompilationException(messagePrefix + requiredNamespaces);
			}

			// Get new files from still unchecked part.
			allFiles.removeAll(usedFiles);
		}
		return usedFiles;
	}

	/**
	 * Checks if the given <code>file</code> is providing any namespace that was previously missing (e.g. it is required
	 * by an already used <code>JavaScriptFile</code>).
	 *
	 * @param requiredNamespaces
	 *            current set of required namespaces
	 * @return <code>true</code> if a provided namespace in the <code>file</code> matches a required one
	 */
	private static boolean providesRequirement(JavaScriptFile file, Set<String> requiredNamespaces) {
		return file.getProvidedNamespaces().stream().anyMatch(requiredNamespaces::contains);
	}

	/**
	 * Updates the all the collections with the new elements from <code>file</code>.
	 *
	 * @param requiredNamespaces
	 *            is updated with the required namespaces of <code>file</code>
	 * @param usedFiles
	 *            is updated with the <code>file</code>
	 */
	private static void updateFilesAndNamespaces(JavaScriptFile file, Set<String> requiredNamespaces,
			Set<String> providedNamespaces, List<JavaScriptFile> usedFiles) {
		usedFiles.add(file);
		requiredNamespaces.addAll(file.getRequiredNamespaces());
		providedNamespaces.addAll(file.getProvidedNamespaces());
	}

}
