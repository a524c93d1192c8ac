package org.solmerio.engine.service.external;

import java.util.Collections;
import java.util.Iterator;

import org.solmerio.engine.commons.node.ISolmeRioNode;
import org.solmerio.engine.commons.traversal.TraversalUtils;

/**
 * {@link ExternalAnalysisInfoInputBase} subclass accepting a {@link ISolmeRioNode} hierarchy as input.
 * The leaves of the hierarchy are iterated depth first.
 */
public class ExternalAnalysisInfoSolmeRioNodeInput
		extends ExternalAnalysisInfoInputBase<ISolmeRioNode, ISolmeRioNode> {

	/** Constructor. */
	protected ExternalAnalysisInfoSolmeRioNodeInput(
			ISolmeRioNode root) {
		super(root);
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<ISolmeRioNode> iterator() {
		// Only a root with children yields elements. A childless root gives an empty iteration and
		// is never returned itself.
		if (getRoot().hasChildren()) {
			return TraversalUtils.listLeavesDepthFirst(getRoot()).iterator();
		}
		return Collections.emptyIterator();
	}

}
