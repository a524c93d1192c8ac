package com.melnevo.index.dataflow.filters;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Assigning a trivial value (null, 0, false, empty string) as the whole right-hand side is a common defensive
 * initialization, not a dead store.
 */
public class TrivialVariableDefinitionDeadStoreFilter implements IFalsePositiveFilter {

	/** The values considered trivial. */
	private static final List<String> TRIVIAL_VALUES = Arrays.asList("null", "0", "0l", "0.0", "false", "\"\"",
			"nil", "none");

	/** {@inheritDoc} */
	@Override
	public boolean isFiltered(ITokenElement element, List<ShallowEntity> entities, ControlFlowGraph controlFlowGraph,
			ControlFlowNode statement, String variable) {
		List<String> texts = FalsePositiveFilterUtils.getTexts(statement.getTokens());
		int assignment = texts.indexOf("=");
		if (assignment < 0 || assignment + 1 >= texts.size() || texts.size() - assignment > 3) {
			return false;
		}
		return TRIVIAL_VALUES.contains(texts.get(assignment + 1).toLowerCase());
	}
}
