package com.melnevo.index.dataflow.filters;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/** A variable modified by itself more than once in one statement (x += x++) is counted as read. */
public class MultipleSelfModificationDeadStoreFilter implements IFalsePositiveFilter {

	/** {@inheritDoc} */
	@Override
	public boolean isFiltered(ITokenElement element, List<ShallowEntity> entities, ControlFlowGraph controlFlowGraph,
			ControlFlowNode statement, String variable) {
		List<String> texts = FalsePositiveFilterUtils.getTexts(statement.getTokens());
		int occurrences = 0;
		for (String text : texts) {
			if (text.equals(variable)) {
				occurrences++;
			}
		}
		return occurrences > 1;
	}
}
