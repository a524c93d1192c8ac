package com.melnevo.index.code_change;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The regions of the old and new version of the files that the change detection has not matched yet. */
public class UnmatchedRegions implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The unmatched regions of the new versions. */
	public List<MatchRegion> newRegions = new ArrayList<>();

	/** The unmatched regions of the old versions. */
	public List<MatchRegion> oldRegions = new ArrayList<>();

	/** Removes the regions that have been matched. */
	public void removeMatchedRegions() {
		newRegions.removeIf(MatchRegion::isMatched);
		oldRegions.removeIf(MatchRegion::isMatched);
	}
}
