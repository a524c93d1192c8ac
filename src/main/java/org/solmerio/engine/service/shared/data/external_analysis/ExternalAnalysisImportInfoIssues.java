package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A class for import of externally gathered issues.
 */
public class ExternalAnalysisImportInfoIssues extends ExternalAnalysisImportInfo<List<MelnevoIssue>> {

	private static final long serialVersionUID = 1L;

	/** The actual data */
	private final List<MelnevoIssue> issues;

	/** Constructor */
	public ExternalAnalysisImportInfoIssues(String uniformPath, List<MelnevoIssue> issues) {
		super(uniformPath);
		// Stored by reference without a copy, so later changes to the caller's list show through
		// getData.
		this.issues = issues;
	}

	/** {@inheritDoc} */
	@Override
	public List<MelnevoIssue> getData() {
		return CollectionUtils.asUnmodifiable(issues);
	}

	/** {@inheritDoc} */
	@Override
	public ExternalAnalysisResult<?> createAnalysisResult() {
		// Like raw reports, issues are not stored per element: they go to the issue index.
		throw new UnsupportedOperationException(
				"Issues are stored in the issue index, not as analysis results of an element.");
	}
}
