package com.melnevo.index.repository.git.gerrit.data;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * RevisionInfo entity int the Gerrit REST API. More documentation can be found here:
 * https://gerrit-review.googlesource.com/Documentation/rest-api-changes.html#revision-info
 */
public class RevisionInfo implements Comparable<RevisionInfo> {
	/**
	 * Revision number within the change. compareTo orders by it, so a higher number sorts later.
	 */
	public int _number;

	/** Map that maps first filename to some file related data. It is only guaranteed, that the keys/filenames are set. */
	public Map<String, ?> files;

	@Override
	public int compareTo(RevisionInfo other) {
		return Integer.compare(_number, other._number);
	}

	/** Returns all modified filenames for this particular revision. */
	public Set<String> getFilenames() {
		// A null or empty map gives an empty set. Otherwise the map's key set view is returned,
		// not a copy.
		if (CollectionUtils.isNullOrEmpty(files)) {
			return Collections.emptySet();
		}
		return files.keySet();
	}
}
