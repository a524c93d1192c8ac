package com.melnevo.ui.build.compiler;

import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.PropertyRenamingPolicy;
import com.google.javascript.jscomp.VariableRenamingPolicy;

import java.io.File;

/**
 * For production configuration for closure compiler.
 */
public class DistClosureCompilerConfiguration extends SimpleClosureCompilerConfiguration {

	/**
	 * Creates a new empty Closure compiler config.
	 * 
	 * @param instrumentForCoverage
	 *            true if we should instrument compiled code.
	 * @param reportFolder
	 *            file to which all included files are written.
	 */
	public DistClosureCompilerConfiguration(boolean instrumentForCoverage, File reportFolder) {
		super(instrumentForCoverage, reportFolder, CompilationLevel.ADVANCED_OPTIMIZATIONS);
	}

	@Override
	protected void initCustomCompilerOptions(CompilerOptions compilerOptions) {
		// Only local variables are renamed; property names stay as written, so properties accessed
		// by string name keep working.
		compilerOptions.setRenamingPolicy(VariableRenamingPolicy.LOCAL, PropertyRenamingPolicy.OFF);
		compilerOptions.setDevirtualizePrototypeMethods(false);

		compilerOptions.setAllowMethodCallDecomposing(true);
		// Called last so the parent's settings are applied after these and win where both set the
		// same option.
		super.initCustomCompilerOptions(compilerOptions);
	}
}
