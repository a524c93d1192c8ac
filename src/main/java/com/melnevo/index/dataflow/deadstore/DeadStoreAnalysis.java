/*
 * Computes variable liveness by a backward, path-insensitive dataflow over the control flow graph,
 * including graphs of nested lambdas, to support dead-store findings. Each node's state maps every
 * variable of the graph and its lambdas to UNKNOWN, DEAD or LIVE. transform turns UNKNOWN into
 * DEAD, marks written variables DEAD and then read variables LIVE. For ABAP, reading a structure
 * also revives its members. Findings are produced by DeadStoreAnalysisFindingsCreator, and
 * initializeAnalysis requires a synthetic exit node.
 */
package com.melnevo.index.dataflow.deadstore;

import com.melnevo.index.dataflow.DataFlowGraphIncludingLambdas;
import com.melnevo.index.dataflow.DataflowAnalysisBase;
import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.EDirection;
import com.melnevo.index.dataflow.IDataFlowGraph;
import com.melnevo.index.dataflow.IDataflowFindingsCreator;
import com.melnevo.index.dataflow.ILattice;
import com.melnevo.index.dataflow.PathInsensitiveDataflowAnalysisBase;
import com.melnevo.index.dataflow.TernaryLattice;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

public class DeadStoreAnalysis extends
		PathInsensitiveDataflowAnalysisBase<String, DeadStoreAnalysis.ELiveness> {

	/**
	 * A single shared lattice over the three liveness values, returned by getLattice and used for
	 * the bottom value of default states.
	 */
	private static final TernaryLattice<ELiveness> LATTICE = new TernaryLattice<>(ELiveness.UNKNOWN,
			ELiveness.DEAD, ELiveness.LIVE);

	@Override
	public EDirection getDirection() {
		// liveness analysis needs to run backwards
		return EDirection.BACKWARD;
	}

	@Override
	protected IDataFlowGraph createDataFlowGraph(ControlFlowGraph controlFlowGraph) {
		return new DataFlowGraphIncludingLambdas(controlFlowGraph);
	}

	@Override
	protected ILattice<ELiveness> getLattice() {
		return LATTICE;
	}

	@Override
	protected Map<String, ELiveness> getDefaultState(ControlFlowGraph cfg, ControlFlowNode node) {
		Map<String, ELiveness> state = new HashMap<>();
		// Keys cover lambda variables too, so their liveness is tracked in the same map.
		for (String variable : getAllDefinedVariables(cfg)) {
			state.put(variable, getLattice().getBottom());
		}
		return state;
	}

	/**
	 * Collects the defined variables of the given graph and of all nested lambda expressions.
	 */
	private Set<String> getAllDefinedVariables(ControlFlowGraph cfg) {
		Set<String> accumulator = new HashSet<>();
		getAllDefinedVariables(cfg, accumulator);
		return accumulator;
	}

	/**
	 * Recurses through every node's lambdas, so lambdas nested inside lambdas are also collected;
	 * the set removes names defined in several graphs.
	 */
	private void getAllDefinedVariables(ControlFlowGraph cfg, Set<String> accumulator) {
		accumulator.addAll(cfg.getDefinedVariables());
		for (ControlFlowNode node : cfg.listDepthFirst()) {
			for (ControlFlowGraph lambdaCfg : node.getLambdas()) {
				getAllDefinedVariables(lambdaCfg, accumulator);
			}
		}
	}

	@Override
	protected UnmodifiableMap<String, ELiveness> transform(ControlFlowNode block,
			UnmodifiableMap<String, ELiveness> inState) {

		Map<String, ELiveness> outState = new HashMap<>(inState);

		// Assume nodes pass liveness through unchanged, without the UNKNOWN-to-DEAD step.
		if (block.isAssumeNode()) {
			return CollectionUtils.asUnmodifiable(outState);
		}

		// replace all unknown values by dead
		for (Entry<String, ELiveness> entry : outState.entrySet()) {
			if (entry.getValue() == ELiveness.UNKNOWN) {
				outState.put(entry.getKey(), ELiveness.DEAD);
			}
		}

		// Writes are applied before reads, so a node that both reads and writes a variable, such
		// as x = x + 1, leaves x LIVE.
		for (VariableWrite write : block.getReadWriteInfo().getAllWrites()) {
			outState.put(write.getChangedVariable(), ELiveness.DEAD);
		}

		for (String readVariable : block.getReadWriteInfo().getReads()) {
			outState.put(readVariable, ELiveness.LIVE);
			// element is the analyzed token element; only ABAP code gets member revival.
			if (element.getLanguage() == ELanguage.ABAP) {
				reviveAbapStructMembers(readVariable, outState);
			}
		}

		return CollectionUtils.asUnmodifiable(outState);
	}

	private static void reviveAbapStructMembers(String structName, Map<String, ELiveness> outState) {
		for (Entry<String, ELiveness> entry : outState.entrySet()) {
			// Members are keys prefixed by the structure name and a dash; e.g. reading ls marks
			// ls-a and ls-b LIVE, while lsx-a is untouched.
			if (entry.getKey().startsWith(structName + "-")) {
				outState.put(entry.getKey(), ELiveness.LIVE);
			}
		}
	}

	/** Liveness of a variable. */
	public enum ELiveness {
		UNKNOWN, DEAD, LIVE
	}

	@Override
	public IDataflowFindingsCreator<DataflowAnalysisResult<String, ELiveness>> createFindingsCreator(
			List<IFalsePositiveFilter> filters) {
		return new DeadStoreAnalysisFindingsCreator(filters);
	}

	@Override
	protected Deque<WorkItem> initializeAnalysis(ControlFlowGraph cfg) throws SolmeRioException {
		Deque<WorkItem> analysisStack = super.initializeAnalysis(cfg);
		// Checked after the base class has built its work stack; a non-synthetic exit node fails
		// the assertion.
		CCSMAssert.isTrue(cfg.getExitNode().isSynthetic(), "The dead store analysis needs a synthetic exit node.");
		return analysisStack;
	}
}
