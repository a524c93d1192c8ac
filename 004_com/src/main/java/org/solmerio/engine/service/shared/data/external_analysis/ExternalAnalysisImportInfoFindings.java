package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A class containing a series of findings to import
 */
public class ExternalAnalysisImportInfoFindings extends ExternalAnalysisImportInfo<List<DetachedFinding>> {

	private static final long serialVersionUID = 1L;

	/** The actual data to import */
	private final List<DetachedFinding> findings;

	/** The (optional) content of the file */
	@Nullable
	private final String content;

	/** Constructor */
	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings) {
		this(uniformPath, findings, null);
	}

	/** Constructor */
	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings,
			String content) {
		super(uniformPath);
		// Copied so that adjustFindings and mergeFindings change this object's list, not the
		// caller's.
		this.findings = new ArrayList<>(findings);
		this.content = content;
	}

	/**
	 * Adjusts the findings locations. Findings whose location cannot be adjusted
	 * are dropped.
	 */
	public synchronized void adjustFindings(LocationAdjuster adjuster) {
		// Iterates a snapshot because the field list is cleared and refilled in the loop. Kept
		// findings are changed in place, so their holders see the new location.
		List<DetachedFinding> copiedFindings = new ArrayList<>(findings);
		findings.clear();
		for (DetachedFinding finding : copiedFindings) {
			ElementLocation newLocation = adjuster.adjustLocation(finding.getLocation());
			if (newLocation != null) {
				finding.setLocation(newLocation);
				findings.add(finding);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<DetachedFinding> getData() {
		return CollectionUtils.asUnmodifiable(findings);
	}

	/** Gets the content of the file (if the information is present) */
	public String getContent() {
		return content;
	}

	/** Merges the given information in to this object */
	public void mergeFindings(ExternalAnalysisImportInfoFindings other) {
		// Appends the other's findings as they are, duplicates included. The other object and this
		// object's content are left unchanged.
		this.findings.addAll(other.findings);
	}

}
