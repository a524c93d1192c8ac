package com.melnevo.index.dataflow.deadstore;

import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.DataflowFindingsCreatorBase;
import com.melnevo.index.dataflow.deadstore.DeadStoreAnalysis.ELiveness;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.List;

import org.solmerio.engine.commons.findings.FindingGroup;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Creates findings for dead stores, i.e. writes to variables whose value is not read later.
 */
public class DeadStoreAnalysisFindingsCreator
		extends DataflowFindingsCreatorBase<DataflowAnalysisResult<String, ELiveness>> {

	/** The name of the findings group. */
	public static final String FINDINGS_GROUP = "Unused variable or parameter";

	/** Constructor */
	public DeadStoreAnalysisFindingsCreator(List<IFalsePositiveFilter> filters) {
		super(filters, FINDINGS_GROUP);
	}

	@Override
	protected void createFindingsInGroup(ITokenElement element,
			DataflowAnalysisResult<String, ELiveness> result, FindingGroup group) throws SolmeRioException {

		ControlFlowGraph cfg = result.getControlFlowGraph();
		// Starts at the top-level graph. Lambda graphs are reached recursively but are looked up
		// in the same result facts.
		createFindingsForControlFlowGraph(element, result, cfg);
	}

	private void createFindingsForControlFlowGraph(ITokenElement element,
			DataflowAnalysisResult<String, ELiveness> result, ControlFlowGraph cfg)
			throws SolmeRioException {
		for (ControlFlowNode node : cfg.listDepthFirst()) {
			// Findings from lambdas inside a node are created before the findings for that node's
			// own writes.
			for (ControlFlowGraph lambdaCfg : node.getLambdas()) {
				createFindingsForControlFlowGraph(element, result, lambdaCfg);
			}
			createFindingsForNode(element, result, cfg, node);
		}
	}

	private void createFindingsForNode(ITokenElement element, DataflowAnalysisResult<String, ELiveness> result,
			ControlFlowGraph cfg,
			ControlFlowNode node) throws SolmeRioException {
		// Synthetic nodes, such as the exit node, hold no source writes and are skipped.
		if (node.isSynthetic()) {
			return;
		}
		for (VariableWrite write : node.getReadWriteInfo().getAllWrites()) {
			String variable = write.getChangedVariable();

			Object valueObject = result.getFacts().getValue(node, variable);
			// The cast relies on the facts having been produced with ELiveness values.
			ELiveness value = (ELiveness) valueObject;

			// Only DEAD writes are reported. UNKNOWN and LIVE produce no finding.
			if (value == ELiveness.DEAD && !variableIsReadAfterWrite(node, variable)) {
				createFinding(element, cfg, node, variable);
			}
		}
	}

	/**
	 * Returns whether the given {@code variable} is pre-incremented (e.g. {@code ++x}) in the tokens of the given
	 * node, i.e. read as well as written.
	 */
	private static boolean variableIsReadAfterWrite(ControlFlowNode node, String variable) {
		List<IToken> nodeTokens = node.getTokens();
		// A three-token statement such as "++x;" returns false here, so it can still be reported.
		if (nodeTokens.size() <= 3) {
			// If the statement is so short, it can't be a potential read+write of a parameter (such as ++x;)
			return false;
		}

		// Each position points at the PLUSPLUS token, so position + 1 is the identifier. Only
		// prefix increments match. A postfix x++ does not.
		List<Integer> positions = TokenStreamUtils.firstTokenOfTypeSequences(nodeTokens, 0,
				ETokenType.PLUSPLUS, ETokenType.IDENTIFIER);
		return positions.stream().anyMatch(position -> nodeTokens.get(position + 1).getText().equals(variable));
	}

	@Override
	protected String getMessage(String name, ControlFlowNode node, ELanguage language) {
		// Outside ABAP, a write in a node without predecessors is reported as a parameter. ABAP
		// always gets the variable message.
		if (language != ELanguage.ABAP && node.getPredecessors().isEmpty()) {
			return createParameterMessage(name);
		} else {
			return createMessage(name);
		}
	}

	/**
	 * Creates a message from the given variable.
	 */
	/* package */ static String createMessage(String unusedVariable) {
		return "The value assigned to variable '" + unusedVariable + "' is never read";
	}

	/**
	 * Creates a message from the given parameter.
	 */
	/* package */ static String createParameterMessage(String unusedParameter) {
		return "The value of parameter '" + unusedParameter + "' is never used";
	}

}
