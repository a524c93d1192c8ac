/*
 * Treats an unused parameter of a C# method declared virtual or abstract as no dead store, since
 * overrides may read it.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.FalsePositiveFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/** Unused parameters of a C# method that subclasses can override (virtual or abstract) are no dead stores. */
public class CsTemplateMethodDeadStoreFilter implements IFalsePositiveFilter {

	/** {@inheritDoc} */
	@Override
	public boolean isFiltered(ITokenElement element, List<ShallowEntity> entities, ControlFlowGraph controlFlowGraph,
			ControlFlowNode statement, String variable) {
		// Each modifier is matched as a whole token anywhere in the head.
		List<String> head = FalsePositiveFilterUtils.getMethodHeadTexts(controlFlowGraph);
		// The parentheses group the two modifiers, so isParameter is required in either case
		// rather than only for abstract.
		return (head.contains("virtual") || head.contains("abstract"))
				&& FalsePositiveFilterUtils.isParameter(controlFlowGraph, variable);
	}
}
