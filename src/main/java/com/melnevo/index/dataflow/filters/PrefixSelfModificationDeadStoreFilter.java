package com.melnevo.index.dataflow.filters;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/** A prefix increment or decrement (++x) reads the variable in the same statement, so its store is used. */
public class PrefixSelfModificationDeadStoreFilter implements IFalsePositiveFilter {

	/** {@inheritDoc} */
	@Override
	public boolean isFiltered(ITokenElement element, List<ShallowEntity> entities, ControlFlowGraph controlFlowGraph,
			ControlFlowNode statement, String variable) {
		List<String> texts = FalsePositiveFilterUtils.getTexts(statement.getTokens());
		return FalsePositiveFilterUtils.containsSequence(texts, "++", variable)
				|| FalsePositiveFilterUtils.containsSequence(texts, "--", variable);
	}
}
