package com.melnevo.ui.build.compiler;

import com.google.javascript.jscomp.CheckLevel;
import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;

import java.io.File;

/**
 * For-development configuration for closure compiler.
 */
public class DevClosureCompilerConfiguration extends ClosureCompilerConfigurationBase {

	/**
	 * DP: creates a new empty Closure compiler config.
	 * 
	 * @param instrumentForCoverage
	 *            true if we should generated instrumented code.
	 * @param reportFolder
	 *            file to which all included files are written.
	 */
	public DevClosureCompilerConfiguration(boolean instrumentForCoverage, File reportFolder) {
		// Whitespace-only compilation keeps output close to the sources for debugging.
		super(instrumentForCoverage, reportFolder, CompilationLevel.WHITESPACE_ONLY);
	}

	@Override
	protected void initCustomCompilerOptions(CompilerOptions compilerOptions) {
		// generate a source map to the original files (without the compiled mess in between)
		compilerOptions.setPreserveDetailedSourceInfo(true);
		compilerOptions.setPreserveTypeAnnotations(true);

		// Pretty printing plus line breaks keeps the development output readable.
		compilerOptions.setPrettyPrint(true);
		compilerOptions.setLineBreak(true);

		compilerOptions.setEmitUseStrict(false);
		compilerOptions.setRewritePolyfills(false);
		compilerOptions.setCheckTypes(false);
		compilerOptions.setCheckSuspiciousCode(false);

		compilerOptions.setCheckGlobalNamesLevel(CheckLevel.OFF);
		compilerOptions.setCheckGlobalThisLevel(CheckLevel.OFF);

		// Runs after the specific checks above and turns off every registered diagnostic group, so
		// development builds report no group warnings.
		setCheckLevelForAll(getAllDiagnosticGroups(), CheckLevel.OFF);
	}
}
