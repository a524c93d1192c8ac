package org.solmerio.engine.commons.pattern;

import java.util.regex.Pattern;

import org.solmerio.lib.commons.filesystem.AntPatternUtils;

/** Include and exclude patterns for paths given as Ant patterns (e.g. <code>src/**&#47;*.java</code>). */
public class IncludeExcludeAntPatternSupport extends IncludeExcludePatternSupportBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Suffix of the Ant patterns that exclude a whole directory. */
	private static final String DIRECTORY_SUFFIX = "/**";

	/** {@inheritDoc} */
	@Override
	protected Pattern compile(String pattern) {
		return AntPatternUtils.convertPattern(pattern, true);
	}

	/**
	 * Returns whether paths below the directory may be included, i.e. the
	 * directory is not excluded as a whole by an exclude pattern ending with
	 * <code>/**</code>.
	 */
	public boolean canSubPathsBeIncluded(String directoryPath) {
		for (String exclude : excludePatterns) {
			if (exclude.endsWith(DIRECTORY_SUFFIX)) {
				String directoryPattern = exclude.substring(0, exclude.length() - DIRECTORY_SUFFIX.length());
				if (directoryPattern.isEmpty() || compile(directoryPattern).matcher(directoryPath).matches()) {
					return false;
				}
			}
		}
		return true;
	}
}
