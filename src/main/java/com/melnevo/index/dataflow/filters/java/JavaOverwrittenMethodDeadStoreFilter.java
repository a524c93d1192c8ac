/*
 * Treats an unused parameter of a Java method annotated with Override as no dead store, as the
 * overridden declaration fixes the parameter list.
 */
package com.melnevo.index.dataflow.filters.java;

import com.melnevo.index.dataflow.filters.FalsePositiveFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/** Unused parameters of a Java method that overrides another are no dead stores: the signature is inherited. */
public class JavaOverwrittenMethodDeadStoreFilter implements IFalsePositiveFilter {

	/** {@inheritDoc} */
	@Override
	public boolean isFiltered(ITokenElement element, List<ShallowEntity> entities, ControlFlowGraph controlFlowGraph,
			ControlFlowNode statement, String variable) {
		// Override must be an exact, case-sensitive head token of its own; locals fail isParameter
		// and are not filtered here.
		return FalsePositiveFilterUtils.getMethodHeadTexts(controlFlowGraph).contains("Override")
				&& FalsePositiveFilterUtils.isParameter(controlFlowGraph, variable);
	}
}
