package com.melnevo.service.findings.badge;

import org.solmerio.engine.index.shared.FindingDelta;

import com.melnevo.service.badge.BadgeCreatorBase;

/**
 * Creates the SVG badge of a finding delta: the numbers of added findings, of findings in changed code
 * (if shown) and of removed findings.
 */
public class FindingBadgeCreator extends BadgeCreatorBase<FindingDelta> {

	/** The SVG template. */
	private static final String FINDING_BADGE_TEMPLATE_NAME = "finding-badge-template.svg";

	/** The label of the badge. */
	private static final String LABEL = "findings";

	/** The space around the texts. */
	private static final int MARGIN_SIZE = 12;

	/** Whether the findings in changed code are shown. */
	private final boolean showFindingsInChangedCode;

	/** Constructor. */
	public FindingBadgeCreator(boolean showFindingsInChangedCode) {
		this.showFindingsInChangedCode = showFindingsInChangedCode;
	}

	/** {@inheritDoc} */
	@Override
	protected void putPlaceholderValues(FindingDelta delta) {
		int position = putSegment("name", LABEL, 0);
		position = putSegment("added", "+" + delta.getNumberOfAddedFindings(), position);
		if (showFindingsInChangedCode) {
			position = putSegment("changed", "~" + delta.getNumberOfFindingsInChangedCode(), position);
		}
		position = putSegment("removed", "-" + delta.getNumberOfRemovedFindings(), position);
		putPlaceholderValue("image_width", String.valueOf(position));
	}

	/** Puts the text, its center and its rectangle of a segment starting at the position; returns its end. */
	private int putSegment(String name, String text, int startPosition) {
		int width = computeTextWidth(text) + MARGIN_SIZE;
		putPlaceholderValue(name, text);
		putPlaceholderValue(name + "_x", String.valueOf(startPosition + width / 2));
		putPlaceholderValue("path_" + name, svgRectanglePath(startPosition, width));
		return startPosition + width;
	}

	/** {@inheritDoc} */
	@Override
	protected String getTemplateName(FindingDelta delta) {
		return FINDING_BADGE_TEMPLATE_NAME;
	}
}
