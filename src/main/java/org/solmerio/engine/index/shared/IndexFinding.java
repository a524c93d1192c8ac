package org.solmerio.engine.index.shared;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;

/**
 * A finding as stored in the findings indexes: a {@link DetachedFinding} plus the time of the
 * analysis that produced it and the locations of sibling findings (the same finding found at other
 * places, e.g. in clones or derived models).
 */
public class IndexFinding extends DetachedFinding {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/**
	 * Orders findings independent of the order they were created in: by location, then message,
	 * group and category.
	 */
	public static final Comparator<IndexFinding> STABLE_INDEX_FINDING_COMPARATOR = Comparator
			.comparing((IndexFinding finding) -> String.valueOf(finding.getLocationString()))
			.thenComparing(finding -> String.valueOf(finding.getMessage()))
			.thenComparing(finding -> String.valueOf(finding.getGroupName()))
			.thenComparing(finding -> String.valueOf(finding.getCategoryName()));

	/** The timestamp of the analysis that created this finding. */
	private long analysisTimestamp;

	/** The locations of the sibling findings. */
	private final ArrayList<ElementLocation> siblingLocations = new ArrayList<>();

	/** Constructor. */
	public IndexFinding(String groupName, String categoryName, String message, ElementLocation location) {
		super(groupName, categoryName, message, location);
	}

	/** Copy constructor. */
	public IndexFinding(DetachedFinding other) {
		super(other);
		if (other instanceof IndexFinding) {
			IndexFinding otherIndexFinding = (IndexFinding) other;
			analysisTimestamp = otherIndexFinding.analysisTimestamp;
			siblingLocations.addAll(otherIndexFinding.siblingLocations);
		}
	}

	/** Creates an index finding from the given finding for the analysis at the given timestamp. */
	public IndexFinding(DetachedFinding other, long analysisTimestamp) {
		this(other);
		this.analysisTimestamp = analysisTimestamp;
	}

	/** Returns the timestamp of the analysis that created this finding. */
	public long getAnalysisTimestamp() {
		return analysisTimestamp;
	}

	/** Sets the timestamp of the analysis that created this finding. */
	public void setAnalysisTimestamp(long analysisTimestamp) {
		this.analysisTimestamp = analysisTimestamp;
	}

	/** Returns the locations of the sibling findings. */
	public List<ElementLocation> getSiblingLocations() {
		return siblingLocations;
	}

	/** Adds the location of a sibling finding. */
	public void addSiblingLocation(ElementLocation location) {
		siblingLocations.add(location);
	}
}
