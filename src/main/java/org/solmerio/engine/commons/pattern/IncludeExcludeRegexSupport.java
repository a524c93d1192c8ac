package org.solmerio.engine.commons.pattern;

import java.util.regex.Pattern;

/** Include and exclude patterns given as regular expressions (e.g. for branch names). */
public class IncludeExcludeRegexSupport extends IncludeExcludePatternSupportBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	protected Pattern compile(String pattern) {
		return Pattern.compile(pattern);
	}
}
