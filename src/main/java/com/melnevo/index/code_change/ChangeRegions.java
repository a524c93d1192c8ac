package com.melnevo.index.code_change;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The regions of a file with the timestamps of their last changes, as of the commit that created them. */
public class ChangeRegions implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The timestamp of the commit that created this object. */
	private final long creationTimestamp;

	/** The regions. */
	private final ArrayList<ChangeRegion> regions = new ArrayList<>();

	/** Constructor. */
	public ChangeRegions(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	/** Returns the timestamp of the commit that created this object. */
	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	/** Returns the (modifiable) list of regions. */
	public List<ChangeRegion> getRegions() {
		return regions;
	}

	/** Returns the region with the same start and end as the given one, or null. */
	public ChangeRegion findRegion(MatchRegion region) {
		for (ChangeRegion changeRegion : regions) {
			if (changeRegion.getStart() == region.getStart() && changeRegion.getEnd() == region.getEnd()) {
				return changeRegion;
			}
		}
		return null;
	}

	/** Replaces the region with the same start and end as the given one by it, or adds it (keeping the order). */
	public void replaceRegion(ChangeRegion region) {
		regions.removeIf(existing -> existing.getStart() == region.getStart() && existing.getEnd() == region.getEnd());
		regions.add(region);
		sortRegions();
	}

	/** Sorts the regions by their start and end. */
	public void sortRegions() {
		regions.sort(Comparator.comparingInt(ChangeRegion::getStart).thenComparingInt(ChangeRegion::getEnd));
	}
}
