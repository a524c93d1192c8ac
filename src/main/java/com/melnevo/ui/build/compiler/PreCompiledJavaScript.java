package com.melnevo.ui.build.compiler;

/**
 * Class for encapsulating a stored pre-compiled JavaScript file.
 */
public class PreCompiledJavaScript {

	private final String cachedScript;
	private final String checksum;
	private final String sourceMap;

	/**
	 * The checksum is the last parameter, not the second, unlike the field order; callers must
	 * pass the source map before it.
	 */
	public PreCompiledJavaScript(String script, String sourceMap, String checksum) {
		cachedScript = script;
		this.checksum = checksum;
		this.sourceMap = sourceMap;
	}

	/**
	 * the script content
	 */
	public String getCachedScript() {
		return cachedScript;
	}

	/**
	 * checksum of all files included in the JS script
	 */
	public String getChecksum() {
		return checksum;
	}
	
	/**
	 * source map connecting the original sources with the compiled script
	 */
	public String getSourceMap() {
		return sourceMap;
	}

}
