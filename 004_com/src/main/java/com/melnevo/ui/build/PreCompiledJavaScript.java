package com.melnevo.ui.build;

/**
 * Immutable after construction. Holds a compiled script, the checksum that names its cache files,
 * and a source map that may be null.
 */
class PreCompiledJavaScript {

	private final String cachedScript;
	private final String checksum;
	private String sourceMap = null;

	public PreCompiledJavaScript(String script, String sourceMap, String checkSum) {
		cachedScript = script;
		checksum = checkSum;
		this.sourceMap = sourceMap;
	}

	public PreCompiledJavaScript(String script, String checkSum) {
		this(script, null, checkSum);
	}

	public String getCachedScript() {
		return cachedScript;
	}

	/**
	 * @return the checksum the script was hashed with.
	 */
	public String getChecksum() {
		return checksum;
	}

	/**
	 * @return May be null if no source map was created at all.
	 */
	public String getSourceMap() {
		return sourceMap;
	}
}
