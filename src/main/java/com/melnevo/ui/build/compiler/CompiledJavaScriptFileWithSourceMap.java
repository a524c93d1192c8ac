package com.melnevo.ui.build.compiler;

import javax.annotation.Nullable;

/**
 * Value type for a compilation result.
 */
public class CompiledJavaScriptFileWithSourceMap {

	private final String script;

	/**
	 * Null when the compilation produced no source map.
	 */
	@Nullable
	private final String sourceMap;

	/**
	 * DP: create new instance.
	 *
	 * @param script
	 *            compiled script.
	 */
	public CompiledJavaScriptFileWithSourceMap(String script, String sourceMap) {
		this.script = script;
		this.sourceMap = sourceMap;
	}

	/**
	 * For results without a source map; getSourceMap then returns null.
	 */
	public CompiledJavaScriptFileWithSourceMap(String script) {
		this(script, null);
	}

	/**
	 * DP: returns compiled script.
	 */
	public String getScript() {
		return script;
	}

	/**
	 * DP: returns the source map of the compiled script.
	 *
	 * @return the source map. Null if not provided by compilation.
	 */
	public String getSourceMap() {
		return sourceMap;
	}
}
