package org.solmerio.engine.sourcecode.analysis;

import org.solmerio.engine.commons.findings.FindingReport;
import org.solmerio.engine.commons.findings.util.FindingUtils;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.analysis.ElementAnalyzerBase;
import org.solmerio.engine.resource.util.ResourceUtils;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;

/**
 * Base class of analyzers that attach findings to source code elements, in the finding report of
 * the tree, under the key "findings".
 */
public abstract class FindingAnalyzerBase extends ElementAnalyzerBase<ITokenResource, ITokenElement> {

	/** The key of the findings. */
	protected static final String FINDINGS_KEY = "findings";

	/** The finding report of the tree. */
	private FindingReport report;

	/** {@inheritDoc} */
	@Override
	protected void setUp(ITokenResource root) {
		report = NodeUtils.getFindingReport(root);
	}

	/** Creates a finding for the filtered offsets (inclusive) of the element. */
	protected void createFinding(ITokenElement element, String category, String group, String message,
			int startOffset, int endOffset, String key) throws SolmeRioException {
		FindingUtils.createAndAttachFinding(report.getOrCreateCategory(category).getOrCreateFindingGroup(group),
				message, element,
				ResourceUtils.createTextRegionLocationForFilteredOffsets(element, startOffset, endOffset), key);
	}

	/** {@inheritDoc} */
	@Override
	protected String[] getKeys() {
		return new String[] { FINDINGS_KEY };
	}
}
