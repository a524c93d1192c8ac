/*
 * Treats a store into a C# out or ref parameter as used by the caller.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.FalsePositiveFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/** A value stored in an out or ref parameter of a C# method is read by the caller. */
public class OutRefParameterDeadStoreFilter implements IFalsePositiveFilter {

	/** {@inheritDoc} */
	@Override
	public boolean isFiltered(ITokenElement element, List<ShallowEntity> entities, ControlFlowGraph controlFlowGraph,
			ControlFlowNode statement, String variable) {
		List<String> parameters = FalsePositiveFilterUtils.getParameterTexts(controlFlowGraph);
		// indexOf gives the first occurrence, or -1 if the variable is absent.
		int index = parameters.indexOf(variable);
		// If the texts are ref, int, count, indexOf gives 2 and get(0) is ref, so the finding is
		// filtered; index >= 2 also rules out -1.
		return index >= 2 && (parameters.get(index - 2).equals("out") || parameters.get(index - 2).equals("ref"));
	}
}
