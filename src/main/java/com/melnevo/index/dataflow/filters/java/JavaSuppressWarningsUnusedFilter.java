/*
 * Treats every dead store in a Java method whose head carries SuppressWarnings with an unused
 * argument as intended.
 */
package com.melnevo.index.dataflow.filters.java;

import com.melnevo.index.dataflow.filters.FalsePositiveFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/** Dead stores in a Java method annotated with @SuppressWarnings("unused") are intended. */
public class JavaSuppressWarningsUnusedFilter implements IFalsePositiveFilter {

	/** {@inheritDoc} */
	@Override
	public boolean isFiltered(ITokenElement element, List<ShallowEntity> entities, ControlFlowGraph controlFlowGraph,
			ControlFlowNode statement, String variable) {
		// The variable is not consulted, so locals and parameters alike are filtered.
		List<String> head = FalsePositiveFilterUtils.getMethodHeadTexts(controlFlowGraph);
		// The literal must appear with its quotes as one token; since only its presence counts, a
		// list such as @SuppressWarnings({"unused", "rawtypes"}) matches as well.
		return head.contains("SuppressWarnings") && head.contains("\"unused\"");
	}
}
