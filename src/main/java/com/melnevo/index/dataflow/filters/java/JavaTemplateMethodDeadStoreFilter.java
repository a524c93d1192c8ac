package com.melnevo.index.dataflow.filters.java;

import com.melnevo.index.dataflow.filters.FalsePositiveFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/** Unused parameters of a Java method that subclasses can override (neither private, static nor final) are no dead stores: overriding methods may use them. */
public class JavaTemplateMethodDeadStoreFilter implements IFalsePositiveFilter {

	/** {@inheritDoc} */
	@Override
	public boolean isFiltered(ITokenElement element, List<ShallowEntity> entities, ControlFlowGraph controlFlowGraph,
			ControlFlowNode statement, String variable) {
		List<String> head = FalsePositiveFilterUtils.getMethodHeadTexts(controlFlowGraph);
		return !head.contains("private") && !head.contains("static") && !head.contains("final")
				&& FalsePositiveFilterUtils.isParameter(controlFlowGraph, variable);
	}
}
