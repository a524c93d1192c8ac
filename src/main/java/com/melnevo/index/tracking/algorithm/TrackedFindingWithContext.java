package com.melnevo.index.tracking.algorithm;

import com.melnevo.index.tracking.FindingDeltaUtils;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * A finding on a text region together with the units of its element's content that the region covers. A finding
 * whose region lies between units covers the unit after it, with length 0.
 */
public class TrackedFindingWithContext {

	/** The finding. */
	private final TrackedFinding finding;

	/** The element of the finding. */
	private final TrackedElement element;

	/** Index of the first unit covered by the finding. */
	private final int contentStartUnitIndex;

	/** Number of units covered by the finding. */
	private final int contentLength;

	/** Constructor. */
	public TrackedFindingWithContext(TrackedFinding finding, TrackedElement element) {
		this.finding = finding;
		this.element = element;
		TextRegionLocation location = (TextRegionLocation) finding.getLocation();
		List<TrackedUnit> units = element.getUnits();
		int start = 0;
		while (start < units.size() && units.get(start).getEndOffset() < location.getRawStartOffset()) {
			start++;
		}
		int end = start;
		while (end < units.size() && units.get(end).getStartOffset() <= location.getRawEndOffset()) {
			end++;
		}
		contentStartUnitIndex = start;
		contentLength = end - start;
	}

	/** Returns the finding. */
	public TrackedFinding getFinding() {
		return finding;
	}

	/** Returns the element of the finding. */
	public TrackedElement getElement() {
		return element;
	}

	/** Returns the uniform path of the finding's element. */
	public String getUniformPath() {
		return element.getUniformPath();
	}

	/** Returns the normalized message of the finding. */
	public String getNormalizedMessage() {
		return FindingDeltaUtils.getNormalizedFindingMessage(finding);
	}

	/** Returns the index of the first unit covered by the finding. */
	public int getContentStartUnitIndex() {
		return contentStartUnitIndex;
	}

	/** Returns the number of units covered by the finding. */
	public int getContentLength() {
		return contentLength;
	}

	/** Returns the text of the units covered by the finding. */
	public String getContentText() {
		return TrackedUnitUtils.toText(element.getUnits().subList(contentStartUnitIndex,
				contentStartUnitIndex + contentLength));
	}
}
