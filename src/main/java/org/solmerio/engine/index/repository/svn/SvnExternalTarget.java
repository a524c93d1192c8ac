package org.solmerio.engine.index.repository.svn;

import org.solmerio.lib.commons.string.StringUtils;

/** The target of an SVN external: the path relative to the repository location it is checked out to. */
public class SvnExternalTarget {

	/** Returns the given path without leading and trailing slashes. */
	public static String trimSlashes(String path) {
		return StringUtils.stripSuffix(StringUtils.stripPrefix(path, "/"), "/");
	}
}
