package com.melnevo.index.dataflow.filters;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * A declaration that initializes a variable with its type's default (e.g. int x = 0) is harmless even if the value is
 * overwritten.
 */
public class OverwrittenDefaultInitializationDeadStoreFilter implements IFalsePositiveFilter {

	/** The default values of types. */
	private static final List<String> DEFAULT_VALUES = Arrays.asList("null", "0", "0l", "0.0", "false");

	/** {@inheritDoc} */
	@Override
	public boolean isFiltered(ITokenElement element, List<ShallowEntity> entities, ControlFlowGraph controlFlowGraph,
			ControlFlowNode statement, String variable) {
		List<String> texts = FalsePositiveFilterUtils.getTexts(statement.getTokens());
		int variableIndex = texts.indexOf(variable);
		return variableIndex > 0 && variableIndex + 2 < texts.size() && texts.get(variableIndex + 1).equals("=")
				&& Character.isLetter(texts.get(variableIndex - 1).charAt(0))
				&& DEFAULT_VALUES.contains(texts.get(variableIndex + 2).toLowerCase());
	}
}
