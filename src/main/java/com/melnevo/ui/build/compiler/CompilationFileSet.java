package com.melnevo.ui.build.compiler;

import com.melnevo.ui.build.JavaScriptManager;
import com.melnevo.ui.build.module.JavaScriptFile;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.digest.Digester;

/**
 * Composes a list of {@link JavaScriptFile} instances that get added to the compilation process.
 */
public class CompilationFileSet {

	private final List<JavaScriptFile> externs;

	private final List<JavaScriptFile> sourceFiles;

	private final String checksum;

	/**
	 * Creates a new {@link CompilationFileSet}.
	 * 
	 * @param sourceFilesByType
	 *            the source files to process.
	 * @param buildMode
	 *            determines whether we minify or not.
	 * @param compilerConfiguration
	 *            the compiler configuration.
	 */
	public CompilationFileSet(ListMap<JavaScriptFile.EType, JavaScriptFile> sourceFilesByType,
			JavaScriptManager.EJavaScriptBuildMode buildMode, ClosureCompilerConfigurationBase compilerConfiguration)
			throws SolmeRioException {
		// Sorted so the extern order given to the compiler does not depend on the order files were
		// collected in.
		externs = CollectionUtils.sort(sourceFilesByType.getCollectionOrEmpty(JavaScriptFile.EType.CLOSURE_EXTERN));

		// Compiled templates come first in the source list; required code and libraries are
		// appended after them.
		sourceFiles = SolmeRioSoyUtils
				.compileSoy(sourceFilesByType.getCollectionOrEmpty(JavaScriptFile.EType.CLOSURE_TEMPLATE));
		// The checksum is computed from the input map, not from sourceFiles, so appending below
		// does not affect it; generated template output is covered only through its template
		// sources.
		checksum = calculateChecksum(sourceFilesByType, buildMode, compilerConfiguration);

		sourceFiles.addAll(sourceFilesByType.getCollectionOrEmpty(JavaScriptFile.EType.CODE_REQUIRED));
		sourceFiles.addAll(sourceFilesByType.getCollectionOrEmpty(JavaScriptFile.EType.CODE_LIBRARY));
	}

	/**
	 * DP: returns all extern JavaScript files for this compilation.
	 */
	public List<JavaScriptFile> getExterns() {
		return externs;
	}

	/**
	 * DP: returns all JavaScript files that should be compiled + copied for this compilation.
	 */
	public List<JavaScriptFile> getSourceFiles() {
		return sourceFiles;
	}

	/**
	 * DP: returns the MD5 checksum to identify whether the set of files changed.
	 */
	public String getChecksum() {
		return checksum;
	}

	private static String calculateChecksum(ListMap<JavaScriptFile.EType, JavaScriptFile> sourceFilesByType,
			JavaScriptManager.EJavaScriptBuildMode buildMode, ClosureCompilerConfigurationBase options) {
		List<String> content = new ArrayList<>();
		// Build mode and configuration are part of the digest, so switching either forces a
		// rebuild even when all files are unchanged.
		content.add(buildMode.toString());
		content.add(options.toString());
		// Iteration order of the map values goes into the digest, so reordering files yields a
		// different checksum.
		for (JavaScriptFile file : sourceFilesByType.getValues()) {
			// we store file name and content since the order of files should
			// be important for the compilation (dependencies!)!
			content.add(file.getName());
			content.add(file.getContent());
		}
		return Digester.createMD5Digest(content);
	}
}
