package com.melnevo.index.dataflow.deadstore;

import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.FindingsCreatorBase;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.List;

import org.solmerio.engine.commons.findings.FindingGroup;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.dataflow.ControlFlowNode;
import org.solmerio.engine.sourcecode.dataflow.VariableWrite;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Finds assignments that have no impact on following computations or control
 * flow decisions, meaning the assigned value is not used later. This is a sign
 * for redundant or dead code that can be removed without affecting the
 * behavior.
 */
public class DeadStoreAnalysisFindingsCreator
		extends FindingsCreatorBase<DeadStoreAnalysis.ELiveness> {

	/** Name of the findings group. */
	public static final String FINDINGS_GROUP = "Unused variable or parameter";

	/** Constructor */
	public DeadStoreAnalysisFindingsCreator(List<IFalsePositiveFilter> falsePositiveFilters) {
		super(falsePositiveFilters, FINDINGS_GROUP);
	}

	@Override
	protected void createFindingsInGroup(ITokenElement element,
			DataflowAnalysisResult<DeadStoreAnalysis.ELiveness> result, FindingGroup group) throws SolmeRioException {
		// Synthetic nodes are skipped because they carry no tokens of their own to report on.
		for (ControlFlowNode node : result.getForm().listDepthFirst()) {
			if (node.isSynthetic()) {
				continue; // do nothing for synthetic nodes
			}

			for (VariableWrite write : node.getReadWriteInfo().getAllWrites()) {

				// create a finding for each write whose value is never read
				String variable = write.getChangedVariable();
				DeadStoreAnalysis.ELiveness liveness = result.getFacts().getValue(node, variable);
				// Liveness alone can mark a write dead when a prefix ++ in the same node still
				// reads the value. Both conditions must hold before a finding is created.
				if (!variableIsReadAfterWrite(node, variable) && liveness == DeadStoreAnalysis.ELiveness.DEAD) {
					createFinding(element, result.getForm(), node, variable);
				}
			}
		}
	}

	/**
	 * Checks if the given variable is incremented by a prefix {@code ++} within
	 * the node.
	 */
	private static boolean variableIsReadAfterWrite(ControlFlowNode node, String variable) {
		List<IToken> nodeTokens = node.getTokens();

		// Three tokens or fewer, such as "++ i ;", are never treated as a read. A lone prefix
		// increment can therefore still be reported.
		if (nodeTokens.size() <= 3) {
			return false;
		}

		List<Integer> positions = TokenStreamUtils.firstTokenOfTypeSequences(nodeTokens, 0,
				new ETokenType[] { ETokenType.PLUSPLUS, ETokenType.IDENTIFIER });
		// position + 1 always exists because each match is a two-token sequence. Any identifier
		// with the same text counts, regardless of scope.
		return positions.stream().anyMatch(position -> nodeTokens.get(position + 1).getText().equals(variable));
	}

	@Override
	protected String getMessage(String name, ControlFlowNode node, ELanguage language) {
		// Outside ABAP, a node without predecessors is taken to be the method entry that assigns
		// parameters. A dead write there gets the parameter message.
		if (language != ELanguage.ABAP && node.getPredecessors().isEmpty()) {
			return createParameterMessage(name);
		}

		return createMessage(name);
	}

	/** Creates a message for the dead write. */
	static String createMessage(String unusedVariable) {
		return "The value assigned to variable '" + unusedVariable + "' was never read";
	}

	/**
	 * Creates a message for the case that a method parameter is overwritten before
	 * being used.
	 */
	static String createParameterMessage(String unusedParameter) {
		return "The value of parameter '" + unusedParameter + "' is never used";
	}
}
