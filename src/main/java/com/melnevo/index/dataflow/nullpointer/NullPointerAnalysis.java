package com.melnevo.index.dataflow.nullpointer;

import com.melnevo.index.dataflow.DataFlowGraphIncludingLambdas;
import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.EDirection;
import com.melnevo.index.dataflow.IDataFlowGraph;
import com.melnevo.index.dataflow.IDataflowFindingsCreator;
import com.melnevo.index.dataflow.ILattice;
import com.melnevo.index.dataflow.PathSensitiveAnalysisState;
import com.melnevo.index.dataflow.PathSensitiveDataflowAnalysisBase;
import com.melnevo.index.dataflow.TernaryLattice;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;

/**
 * Path-sensitive forward analysis of the nullness of variables. A variable that is null on a path reaching a
 * dereference of it (a member access or method call on it) is reported by the {@link NullPointerAnalysisFindingsCreator}.
 */
public class NullPointerAnalysis extends PathSensitiveDataflowAnalysisBase<NullPointerAnalysis.ENullness> {

	/** The lattice: a variable that is null on one of the merged paths may be null. */
	private static final TernaryLattice<ENullness> LATTICE = new TernaryLattice<>(ENullness.UNKNOWN,
			ENullness.NOT_NULL, ENullness.NULL);

	/** {@inheritDoc} */
	@Override
	public EDirection getDirection() {
		return EDirection.FORWARD;
	}

	/** {@inheritDoc} */
	@Override
	protected IDataFlowGraph createDataFlowGraph(ControlFlowGraph controlFlowGraph) {
		return new DataFlowGraphIncludingLambdas(controlFlowGraph);
	}

	/** {@inheritDoc} */
	@Override
	protected ILattice<ENullness> getLattice() {
		return LATTICE;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * A dereferenced variable is not null afterwards, since a null value would have ended the path. The writes of the
	 * node are applied after that; on an assume node they state the outcome of a null check.
	 */
	@Override
	protected Map<String, ENullness> transformValues(ControlFlowNode block,
			PathSensitiveAnalysisState<ENullness> input) {
		Map<String, ENullness> values = new HashMap<>(input.getValueState());
		for (String variable : getDereferencedVariables(block)) {
			values.put(variable, ENullness.NOT_NULL);
		}
		for (VariableWrite write : block.getReadWriteInfo().getAllWrites()) {
			values.put(write.getChangedVariable(), getWrittenValue(write, values));
		}
		return values;
	}

	/** Returns the nullness of the value the write assigns. */
	private static ENullness getWrittenValue(VariableWrite write, Map<String, ENullness> values) {
		switch (write.getType()) {
		case NULL:
			return ENullness.NULL;
		case EMPTY:
		case VALUE:
			return ENullness.NOT_NULL;
		case VARIABLE:
			return values.getOrDefault(write.getValueVariable(), ENullness.UNKNOWN);
		default:
			return ENullness.UNKNOWN;
		}
	}

	/**
	 * Returns the variables dereferenced in the tokens of the given node: identifiers directly followed by a dot that
	 * are no member of another expression themselves.
	 */
	/* package */ static Set<String> getDereferencedVariables(ControlFlowNode node) {
		List<IToken> tokens = node.getTokens();
		Set<String> variables = new LinkedHashSet<>();
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.IDENTIFIER && tokens.get(i + 1).getType() == ETokenType.DOT
					&& (i == 0 || tokens.get(i - 1).getType() != ETokenType.DOT)) {
				variables.add(tokens.get(i).getText());
			}
		}
		return variables;
	}

	/** {@inheritDoc} */
	@Override
	public IDataflowFindingsCreator<DataflowAnalysisResult<String, ENullness>> createFindingsCreator(
			List<IFalsePositiveFilter> filters) {
		return new NullPointerAnalysisFindingsCreator(filters);
	}

	/** Nullness of a variable. */
	public enum ENullness {

		/** Nothing is known, e.g. the result of a method call. */
		UNKNOWN,

		/** The variable is not null. */
		NOT_NULL,

		/** The variable is null (on at least one path). */
		NULL
	}
}
