package com.melnevo.index.dataflow.nullpointer;

import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.DataflowFindingsCreatorBase;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.dataflow.nullpointer.NullPointerAnalysis.ENullness;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.solmerio.engine.commons.findings.FindingGroup;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Creates findings for dereferences of variables that are null on a path reaching the dereference.
 */
public class NullPointerAnalysisFindingsCreator
		extends DataflowFindingsCreatorBase<DataflowAnalysisResult<String, ENullness>> {

	/** The name of the findings group, as the dataflow analysis configuration names the finding. */
	public static final String FINDINGS_GROUP = "Null pointer dereference";

	/** Constructor */
	public NullPointerAnalysisFindingsCreator(List<IFalsePositiveFilter> filters) {
		super(filters, FINDINGS_GROUP);
	}

	/** {@inheritDoc} */
	@Override
	protected void createFindingsInGroup(ITokenElement element, DataflowAnalysisResult<String, ENullness> result,
			FindingGroup group) throws SolmeRioException {
		ControlFlowGraph cfg = result.getControlFlowGraph();
		for (ControlFlowNode node : cfg.listDepthFirst()) {
			// Synthetic nodes, such as assume nodes, repeat the tokens of their condition.
			if (node.isSynthetic()) {
				continue;
			}
			for (String variable : NullPointerAnalysis.getDereferencedVariables(node)) {
				if (result.getFacts().getValue(node, variable) == ENullness.NULL) {
					createFinding(element, cfg, node, variable);
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getMessage(String variable, ControlFlowNode node, ELanguage language) {
		return "Variable '" + variable + "' may be null when it is dereferenced";
	}
}
