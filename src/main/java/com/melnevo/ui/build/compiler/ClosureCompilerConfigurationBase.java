package com.melnevo.ui.build.compiler;

import com.google.javascript.jscomp.CheckLevel;
import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.Compiler;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.DependencyOptions;
import com.google.javascript.jscomp.DiagnosticGroup;
import com.google.javascript.jscomp.DiagnosticGroups;
import com.google.javascript.jscomp.ModuleIdentifier;
import com.google.javascript.jscomp.SourceMap;
import com.melnevo.ui.build.module.JavaScriptCompilation;

import java.io.File;
import java.util.Collection;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Base configuration for closure of-fline compiler. */
public abstract class ClosureCompilerConfigurationBase {

	private final boolean instrumentForCoverage;

	private final File reportFolder;

	private final CompilationLevel compilationLevel;

	private final CompilerOptions compilerOptions = new CompilerOptions();

	/**
	 * Creates new configuration.
	 * 
	 * @param instrumentForCoverage
	 *            true if we should generated instrumented code.
	 * @param reportFolder
	 *            file to which all included files are written.
	 * @param compilationLevel
	 *            the level of compilation to perform.
	 */
	protected ClosureCompilerConfigurationBase(boolean instrumentForCoverage, File reportFolder,
			CompilationLevel compilationLevel) {
		this.compilationLevel = compilationLevel;
		this.instrumentForCoverage = instrumentForCoverage;
		this.reportFolder = reportFolder;

		// Applies the level's presets first so the explicit settings below, and the subclass hook
		// last of all, override them.
		compilationLevel.setOptionsForCompilationLevel(compilerOptions);
		compilerOptions.setStrictModeInput(false);

		// this enables tree shaking (i.e. automatically removing files that
		// are not needed in the project based on module/dependency structure)
		compilerOptions.getDependencyOptions().setMoocherDropping(true);
		compilerOptions.setExportTestFunctions(false);

		setInstrumentationAndSourceMappingOptions();

		// Runs inside the base constructor, before subclass fields are assigned, so overrides must
		// only use the passed options.
		initCustomCompilerOptions(compilerOptions);
	}

	/**
	 * Initializes custom compiler options that are specific to development or ui (dist) compilation.
	 * 
	 * @param compilerOptions
	 *            compiler options that can be customized.
	 */
	protected abstract void initCustomCompilerOptions(CompilerOptions compilerOptions);

	/**
	 * Returns whether compiled code should be instrumented for coverage measurement.
	 */
	public boolean shouldInstrumentForCoverage() {
		return instrumentForCoverage;
	}

	/**
	 * Prepares JavaScript compilation for a certain {@link JavaScriptCompilation}.
	 * 
	 * @return the compiler options to set on the compiler.
	 */
	public CompilerOptions determineOptions(JavaScriptCompilation compilation) {
		// Replaces the dependency options set in the constructor, so moocher dropping is enabled
		// again here. The shared options instance is mutated and returned, so every call
		// re-targets the same object to the given compilation's entry points.
		DependencyOptions dependencyOptions = new DependencyOptions().setDependencyPruning(true).setDependencySorting(true)
				.setMoocherDropping(true).setEntryPoints(CollectionUtils.map(compilation.getEntryPoints(), ModuleIdentifier::forClosure));
		compilerOptions.setDependencyOptions(dependencyOptions);
		return compilerOptions;
	}

	private void setInstrumentationAndSourceMappingOptions() {
		compilerOptions.setSourceMapDetailLevel(SourceMap.DetailLevel.ALL);
		compilerOptions.setSourceMapFormat(SourceMap.Format.V3);
		compilerOptions.setSourceMapOutputPath("%outname%");

		compilerOptions.setInstrumentForCoverage(instrumentForCoverage);
	}

	/**
	 * Returns report folder to write all included files.
	 * 
	 * @return the folder.
	 */
	public File getReportFolder() {
		return reportFolder;
	}

	/**
	 * Sets the same warning level on all {@link DiagnosticGroup}s.
	 */
	protected void setCheckLevelForAll(Collection<DiagnosticGroup> diagnosticGroups, CheckLevel level) {
		diagnosticGroups.forEach((diagnosticGroup) -> {
			compilerOptions.setWarningLevel(diagnosticGroup, level);
		});
	}

	/**
	 * Getter for all {@link DiagnosticGroup}s.
	 * 
	 * @return all instances from {@link DiagnosticGroups}.
	 */
	protected static Collection<DiagnosticGroup> getAllDiagnosticGroups() {
		// Lists every group registered with the compiler, so callers can switch all diagnostics at
		// once.
		return new DiagnosticGroups().getRegisteredGroups().values();
	}

	@Override
	public String toString() {
		// Strips identity-hash suffixes such as "Foo@1b6d3586" to "Foo", so the string stays equal
		// across runs; it feeds the checksum of CompilationFileSet.
		String normalizedCompilerOptions = compilerOptions.toString().replaceAll("@[0-9a-z]+", "");
		// The release version is included so a compiler upgrade changes the checksum even when the
		// options text is unchanged.
		return Compiler.getReleaseVersion() + ' ' + compilationLevel.toString() + ' ' + normalizedCompilerOptions;
	}
}
