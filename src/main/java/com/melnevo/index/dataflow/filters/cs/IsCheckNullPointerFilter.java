/*
 * Treats a null-pointer finding as a false positive when the statement tests the variable with the
 * C# is operator.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.FalsePositiveFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/** A C# variable checked with is is not null where the check holds. */
public class IsCheckNullPointerFilter implements IFalsePositiveFilter {

	/** {@inheritDoc} */
	@Override
	public boolean isFiltered(ITokenElement element, List<ShallowEntity> entities, ControlFlowGraph controlFlowGraph,
			ControlFlowNode statement, String variable) {
		// The variable is passed before is, so the search wants that order, as in if (o is string
		// s) for a finding on o.
		return FalsePositiveFilterUtils.containsSequence(FalsePositiveFilterUtils.getTexts(statement.getTokens()),
				variable, "is");
	}
}
