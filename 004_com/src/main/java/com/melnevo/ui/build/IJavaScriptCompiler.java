package com.melnevo.ui.build;

import com.melnevo.ui.build.JavaScriptFileManager.CompilationFileSet;
import com.melnevo.ui.build.JavaScriptManager.CompilationException;
import com.melnevo.ui.build.JavaScriptManager.MessageCollector;

/**
 * Interface for JS compilation to allow for different compiler
 * implementations.
 */
interface IJavaScriptCompiler {

	/** Tag for logging messages. */
	String LOG_TAG = "javascript";

	/** Compiles the given Javascript files for the given module. */
	CompiledJavaScriptFileWithSourceMap compile(JavaScriptCompilation module, CompilationFileSet sourceFileSet,
			JavaScriptCompilerOptions options, MessageCollector logger) throws CompilationException;
}
