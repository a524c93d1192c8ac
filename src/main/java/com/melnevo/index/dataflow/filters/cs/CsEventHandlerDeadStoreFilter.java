package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.FalsePositiveFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/** Unused parameters of a C# event handler (object sender, ...EventArgs e) are no dead stores: the signature is fixed. */
public class CsEventHandlerDeadStoreFilter implements IFalsePositiveFilter {

	/** {@inheritDoc} */
	@Override
	public boolean isFiltered(ITokenElement element, List<ShallowEntity> entities, ControlFlowGraph controlFlowGraph,
			ControlFlowNode statement, String variable) {
		List<String> parameters = FalsePositiveFilterUtils.getParameterTexts(controlFlowGraph);
		return parameters.size() >= 5 && parameters.get(0).equals("object") && parameters.get(3).endsWith("EventArgs")
				&& parameters.contains(variable);
	}
}
