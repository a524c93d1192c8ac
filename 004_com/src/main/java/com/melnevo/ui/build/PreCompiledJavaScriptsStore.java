package com.melnevo.ui.build;

import java.io.File;
import java.io.IOException;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Tracks compiled JavaScripts in a cache directory.
 */
public class PreCompiledJavaScriptsStore {

	private final File cacheDirectory;

	public PreCompiledJavaScriptsStore(File cacheDirectory) {
		this.cacheDirectory = cacheDirectory;
	}

	/**
	 * Returns the JavaScript file name in the format
	 * {scriptName}_{checksum}.js
	 */
	public static String getJavaScriptFileName(String scriptName, String checksum) {
		// For example, "app" and "abc123" give "app_abc123.js".
		return scriptName + "_" + checksum + ".js";
	}

	/**
	 * @see #getJavaScriptFileName(String, String)
	 * @return The JavaScript file for this script with the given checksum.
	 */
	private File getJavaScriptFile(String scriptName, String checksum) {
		return new File(cacheDirectory, getJavaScriptFileName(scriptName, checksum));
	}

	/**
	 * @return The source map for the JavaScript file for this script with the
	 *         given checksum.
	 */
	private File getSourceMapFile(String scriptName, String checksum) {
		// The map name is the script name plus ".map", e.g. "app_abc123.js.map".
		// writeScriptAndSourceMap writes only this bare name into the script's sourceMappingURL.
		return new File(cacheDirectory, getJavaScriptFileName(scriptName, checksum) + ".map");
	}

	/**
	 * Returns null on a cache miss: the script file is unreadable, source maps are enabled but the
	 * map file is unreadable, or reading fails. A read failure is only logged as a warning.
	 */
	public PreCompiledJavaScript loadStoredScript(JavaScriptCompilation compilation, JavaScriptCompilerOptions options,
			String checksum, ILogger logger) {
		File scriptFile = getJavaScriptFile(compilation.getScriptName(), checksum);
		File sourceMapFile = getSourceMapFile(compilation.getScriptName(), checksum);

		if (!FileSystemUtils.isReadableFile(scriptFile)) {
			return null;
		}

		try {
			// With source maps enabled, a cached script without its map counts as a miss rather
			// than being returned without one.
			if (options.shouldCreateSourceMaps()) {
				if (!FileSystemUtils.isReadableFile(sourceMapFile)) {
					return null;
				}
				return new PreCompiledJavaScript(FileSystemUtils.readFileUTF8(scriptFile),
						FileSystemUtils.readFileUTF8(sourceMapFile), checksum);
			}
			return new PreCompiledJavaScript(FileSystemUtils.readFileUTF8(scriptFile), checksum);
		} catch (IOException e) {
			logger.warn("Error while reading file from disk. Continuing without loading cached file.", e);
			return null;
		}
	}

	/**
	 * Stores the script and source map if one was generated in the cache. The
	 * file names contain the checksum. In contrast to
	 * {@link #storeScriptWithoutHash(String, JavaScriptCompilerOptions, PreCompiledJavaScript, ILogger)},
	 * old file versions are not overwritten.
	 */
	public void storeScript(String scriptName, JavaScriptCompilerOptions options, PreCompiledJavaScript cachedScript,
			ILogger logger) {
		File scriptFile = getJavaScriptFile(scriptName, cachedScript.getChecksum());
		File sourceMapFile = getSourceMapFile(scriptName, cachedScript.getChecksum());

		writeScriptAndSourceMap(scriptName, options, cachedScript, logger, scriptFile, sourceMapFile);
	}

	/**
	 * Stores the script and source map if one was generated in the cache. The
	 * file names do not contain the checksum. In contrast to
	 * {@link #storeScript(String, JavaScriptCompilerOptions, PreCompiledJavaScript, ILogger)}
	 * , earlier versions of the script are overwritten.
	 */
	public void storeScriptWithoutHash(String scriptName, JavaScriptCompilerOptions options,
			PreCompiledJavaScript cachedScript, ILogger logger) {
		// These fixed names are overwritten on each call, unlike the checksum-based names.
		File scriptFile = new File(cacheDirectory, scriptName + ".js");
		File sourceMapFile = new File(cacheDirectory, scriptName + ".js" + ".map");

		writeScriptAndSourceMap(scriptName, options, cachedScript, logger, scriptFile, sourceMapFile);
	}

	private static void writeScriptAndSourceMap(String scriptName, JavaScriptCompilerOptions options,
			PreCompiledJavaScript cachedScript, ILogger logger, File scriptFile, File sourceMapFile) {
		try {
			StringBuilder code = new StringBuilder(cachedScript.getCachedScript());
			// A null or empty source map writes no map file and adds no mapping comment, even with
			// source maps enabled.
			if (options.shouldCreateSourceMaps() && !StringUtils.isEmpty(cachedScript.getSourceMap())) {
				code.append("\n//# sourceMappingURL=" + sourceMapFile.getName());
				FileSystemUtils.writeFileUTF8(sourceMapFile, cachedScript.getSourceMap());
			}
			// The script is written after the map. If writing the map fails, no script file is
			// written in this call.
			FileSystemUtils.writeFileUTF8(scriptFile, code.toString());
		} catch (IOException e) {
			// don't fail if caching fails, but log why
			logger.error("Failed to cache script file for script " + scriptName + "!", e);
		}
	}

}
