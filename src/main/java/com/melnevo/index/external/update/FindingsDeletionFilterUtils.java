package com.melnevo.index.external.update;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.resource.text.filter.base.Deletion;

/**
 * Filters the uploaded findings of a file by the file's text filters: findings in filtered (deleted) code or beyond
 * the end of the text are dropped. Findings without a text region are kept.
 */
public class FindingsDeletionFilterUtils {

	/** Returns the findings that lie in the code the filters keep. */
	public static List<IndexFinding> filterFindings(List<IndexFinding> findings, List<Deletion> filterDeletions,
			int textLength) {
		List<IndexFinding> result = new ArrayList<>();
		for (IndexFinding finding : findings) {
			if (!(finding.getLocation() instanceof TextRegionLocation)
					|| isInKeptCode((TextRegionLocation) finding.getLocation(), filterDeletions, textLength)) {
				result.add(finding);
			}
		}
		return result;
	}

	/** Returns whether the region starts within the text and is not completely in a deletion (end exclusive). */
	private static boolean isInKeptCode(TextRegionLocation location, List<Deletion> filterDeletions, int textLength) {
		if (location.getRawStartOffset() >= textLength) {
			return false;
		}
		for (Deletion deletion : filterDeletions) {
			if (deletion.getStartOffset() <= location.getRawStartOffset()
					&& location.getRawEndOffset() < deletion.getEndOffset()) {
				return false;
			}
		}
		return true;
	}
}
