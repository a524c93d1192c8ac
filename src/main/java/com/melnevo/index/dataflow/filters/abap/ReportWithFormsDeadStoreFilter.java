package com.melnevo.index.dataflow.filters.abap;

import com.melnevo.index.dataflow.filters.FalsePositiveFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Variables of the main program of an ABAP report with FORM routines are global and may be read by the forms, which
 * the analysis of the main program does not see.
 */
public class ReportWithFormsDeadStoreFilter implements IFalsePositiveFilter {

	/** {@inheritDoc} */
	@Override
	public boolean isFiltered(ITokenElement element, List<ShallowEntity> entities, ControlFlowGraph controlFlowGraph,
			ControlFlowNode statement, String variable) {
		if (FalsePositiveFilterUtils.getMethod(controlFlowGraph).isPresent()) {
			return false;
		}
		boolean isReport = false;
		boolean hasForms = false;
		for (ShallowEntity entity : entities) {
			List<String> texts = FalsePositiveFilterUtils.getTexts(entity.ownStartTokens());
			if (!texts.isEmpty()) {
				isReport |= texts.get(0).equalsIgnoreCase("REPORT");
				hasForms |= texts.get(0).equalsIgnoreCase("FORM");
			}
		}
		return isReport && hasForms;
	}
}
