package org.solmerio.engine.resource.util;

import java.util.regex.Pattern;

import org.solmerio.lib.commons.filesystem.AntPatternUtils;

/**
 * Matching of paths against ANT-style patterns (<code>**</code> any directories, <code>*</code>
 * any characters but '/', <code>?</code> one character but '/').
 */
public class SolmeRioDirectoryScanner {

	/** Converts the ANT-style pattern into a regular expression matching whole paths. */
	public static Pattern convertPattern(String antPattern, boolean caseSensitive) {
		return AntPatternUtils.convertPattern(antPattern, caseSensitive);
	}
}
