package com.melnevo.ui.build;

import com.melnevo.ui.build.compiler.PreCompiledJavaScript;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores/Loads pre-compiled JavaScript files in a file system directory. By
 * storing the contents of pre-compiled JavaScript files in the file system this
 * cache survives restarts.
 */
public class PreCompiledJavaScriptsStore {
	/** The Prefix used in compiled scripts for attaching checksums. */
	private static final String CHECKSUM_PREFIX = "// checksum: ";

	/**
	 * The pattern to match the prefix of a stored script that contains the
	 * checksum.
	 */
	private static final Pattern CHECKSUM_PATTERN = Pattern.compile("^" + CHECKSUM_PREFIX + "\\s*([a-zA-Z0-9]+)");

	/**
	 * The file system directory in which pre-compiled JavaScript files are
	 * stored.
	 */
	private final File cacheDirectory;

	/**
	 * A quick cache for stored JavaScript files. When a file is requested twice
	 * it won't have be read from disk.
	 */
	private final Map<String, PreCompiledJavaScript> cachedScripts = new HashMap<>();

	/**
	 * Constructs a new instance that will store JavaScript files in the given
	 * file system directory. The directory must already exist.
	 */
	public PreCompiledJavaScriptsStore(File cacheDirectory) {
		this.cacheDirectory = cacheDirectory;
	}

	/**
	 * Returns a previously stored script.
	 * 
	 * @param scriptName
	 *            The name of the script.
	 * @return The {@link PreCompiledJavaScript} instance or <code>null</code> if
	 *         no such file exists.
	 */
	public PreCompiledJavaScript getStoredScript(String scriptName) throws IOException {
		// Only successful loads are cached. A script stored after a miss is found on the next
		// call.
		PreCompiledJavaScript cachedScript = cachedScripts.get(scriptName);
		if (cachedScript == null) {
			cachedScript = loadStoredScript(scriptName);
			if (cachedScript != null) {
				cachedScripts.put(scriptName, cachedScript);
			}
		}

		return cachedScript;
	}

	/**
	 * Loads a stored script.
	 * 
	 * @param scriptName
	 *            The name of the script.
	 * @return The {@link PreCompiledJavaScript} instance or <code>null</code> if
	 *         no such file exists.
	 */
	private PreCompiledJavaScript loadStoredScript(String scriptName) throws IOException {
		File scriptFile = new File(cacheDirectory, scriptName + ".js");
		// For example "melnevo" is read from "melnevo.js" and "melnevo.js.map".
		File sourceMapFile = new File(scriptFile.getPath() + ".map");
		if (!scriptFile.canRead()) {
			// script isn't cached
			return null;
		}

		String script = FileSystemUtils.readFileUTF8(scriptFile);
		// Used when the first line carries no checksum. The resource path then ends in
		// "_missing.js".
		String checksum = "missing";

		// Without MULTILINE, '^' anchors to the start of the whole script, so only a checksum on
		// the first line counts.
		Matcher matcher = CHECKSUM_PATTERN.matcher(script);
		if (matcher.find()) {
			checksum = matcher.group(1);
		}

		String sourceMap = null;
		if (sourceMapFile.canRead()) {
			sourceMap = FileSystemUtils.readFileUTF8(sourceMapFile);
		}

		return new PreCompiledJavaScript(script, sourceMap, checksum);
	}

	/**
	 * Stores a {@link PreCompiledJavaScript} instance under the given script
	 * name.
	 */
	public void storeScript(String scriptName, PreCompiledJavaScript script) throws IOException {
		// make sure stored files will be reloaded in the next loadStoredScript
		// call, in case something has changed from the previous request.
		cachedScripts.remove(scriptName);

		File scriptFile = new File(cacheDirectory, scriptName + ".js");
		File sourceMapFile = new File(scriptFile.getPath() + ".map");

		// The checksum line must come first so CHECKSUM_PATTERN finds it when the file is read
		// back.
		String code = CHECKSUM_PREFIX + script.getChecksum() + "\n" + script.getCachedScript();
		// Without a source map, any earlier map file is left in place.
		if (!StringUtils.isEmpty(script.getSourceMap())) {
			// The reference uses the checksum-bearing name served by getMelnevoResourcePath, for
			// example "melnevo_ab12.js.map". The file on disk is "melnevo.js.map".
			code += "\n//# sourceMappingURL=" + scriptName + "_" + script.getChecksum() + ".js" + ".map";
			FileSystemUtils.writeFileUTF8(sourceMapFile, script.getSourceMap());
		}

		FileSystemUtils.writeFileUTF8(scriptFile, code);
	}
}
