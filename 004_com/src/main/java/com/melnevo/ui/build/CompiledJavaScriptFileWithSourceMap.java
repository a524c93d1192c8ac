package com.melnevo.ui.build;

import javax.annotation.Nullable;

/**
 * Represents a compiled script file and conditionally also an associated source
 * map.
 */
public class CompiledJavaScriptFileWithSourceMap {

	/** Contents of compiled script. */
	private final String script;

	/** Optional source map. */
	@Nullable
	private final String sourceMap;

	/** Constructor without source map. */
	public CompiledJavaScriptFileWithSourceMap(String script) {
		// The source map is left null, so getSourceMap returns null for instances built with this
		// constructor.
		this(script, null);
	}

	/** Constructor. */
	public CompiledJavaScriptFileWithSourceMap(String script, String sourceMap) {
		this.script = script;
		this.sourceMap = sourceMap;
	}

	/** Returns the script. */
	public String getScript() {
		return script;
	}

	/** Returns the source map. */
	public String getSourceMap() {
		// May be null when no source map was created or writing it failed.
		return sourceMap;
	}
}
