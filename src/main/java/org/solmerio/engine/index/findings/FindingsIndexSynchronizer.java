package org.solmerio.engine.index.findings;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.engine.sourcecode.resource.TokenElementUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the findings that analyses attached to the elements of a scope (under
 * the read key) in a partition of a findings index, replacing the partition's
 * findings of these elements; the findings of deleted elements are removed.
 */
public class FindingsIndexSynchronizer extends SolmeRioProcessorBase {

	/** The key under which the elements hold their findings. */
	public String readKey;

	/** The delta of the content (the findings of deleted elements are removed). */
	public KeyDelta changes;

	/** The findings index to write. */
	public FindingsIndexBase index;

	/** The index with the findings schema applied to the stored findings. */
	public FindingsSchemaIndex schemaIndex;

	/** The partition of the findings index to write. */
	public String findingIndexPartition;

	/** The scope whose elements hold the findings. */
	private ITokenResource root;

	/** Sets the scope whose elements hold the findings. */
	public void setRoot(ITokenResource root) {
		this.root = root;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		index.removeFindings(findingIndexPartition, changes.getDeletedKeysAsStrings());
		PairList<String, ArrayList<IndexFinding>> findingsByPath = new PairList<>();
		for (ITokenElement element : TokenElementUtils.listTokenElements(root)) {
			ArrayList<IndexFinding> findings = new ArrayList<>();
			List<Finding> attachedFindings = NodeUtils.getTypedList(element, readKey, Finding.class);
			if (attachedFindings != null) {
				for (Finding finding : attachedFindings) {
					findings.add(new IndexFinding(new DetachedFinding(finding)));
				}
			}
			findingsByPath.add(element.getUniformPath(), findings);
		}
		index.setFindings(findingIndexPartition, findingsByPath, schemaIndex.getFindingsSchema());
		return null;
	}
}
