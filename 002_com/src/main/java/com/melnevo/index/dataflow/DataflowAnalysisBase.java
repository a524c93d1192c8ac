package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.dataflow.ControlFlowGraph;
import org.solmerio.engine.sourcecode.dataflow.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.graph.EGraphvizOutputFormat;
import org.solmerio.lib.commons.graph.GraphvizException;
import org.solmerio.lib.commons.graph.GraphvizGenerator;
import org.solmerio.lib.commons.system.PerformanceMonitor;
import org.junit.Assume;

/**
 * BaseClass to perform dataflow analyses on a {@link ControlFlowGraph}.
 * 
 * @param <StateT>
 *            the type of the state (the information attached to nodes) that is
 *            used during analysis. This does not need to equal the resulting
 *            state in {@link DataflowAnalysisResult}, e.g.
 *            {@link PathInsensitiveDataflowAnalysisBase} use different types
 *            for both purposes. Having a second type in the result allows using
 *            optimal structures for both needs.
 * @param <DataT>
 *            the input type of a transformation in
 *            {@link #transform(ControlFlowNode, Object)}. Might be equal to
 *            StateT, but might be different depending on the analysis. E.g., if
 *            there are multiple paths to one node, then one might want to
 *            store, e.g., an IExpression for each path. For the transformation
 *            to a new node we might want to join those IExpressions so that
 *            exactly one IExpression is used during transformation.
 * @param <ResultT>
 *            the result type of the analysis. Allows to restrict the visibility
 *            of methods to avoid possibly harmful access to internal data
 *            structures while allowing free access from within the calling
 *            analysis.
 */
public abstract class DataflowAnalysisBase<StateT, DataT, ResultT extends DataflowAnalysisResult<?, ?>> implements
		IDataflowAnalysis {

	/** Maximum number of iterations before aborting. */
	private static final int MAX_ITERATIONS = 200000;

	/** Work items used during analysis. */
	protected class WorkItem {

		/** The node of the CFG to work on after applying result. */
		private final ControlFlowNode node;

		/** The result of the transformation on this node. */
		private final DataT input;

		/** Constructor */
		public WorkItem(ControlFlowNode node, DataT input) {
			this.node = node;
			this.input = input;
		}

		/** Getter. */
		public DataT getInput() {
			return input;
		}

		/** Getter. */
		public ControlFlowNode getNode() {
			return node;
		}

	}

	/**
	 * Stores the outgoing state per node. In backward analysis, we still
	 * compute the out state (even though it might be harder to grasp), because
	 * taking the result of the transformation before joining and moving across
	 * the node is simpler to understand. Furthermore, this way children
	 * implementations that do not need to look ahead during transformation
	 * remain applicable for forward and backward analysis without change (e.g.
	 * {@link LiveVariablesAnalysis}).
	 */
	private final Map<ControlFlowNode, StateT> outStates = new HashMap<ControlFlowNode, StateT>();

	/** The logger to use during analysis. */
	protected ISolmeRioLogger logger;

	/**
	 * The file that the current CFG belongs to. Not the complete file-element,
	 * but only this part resource token part.
	 */
	protected ITokenElement element;

	/** GraphViz for debugging only, to keep track of every step. */
	private StringBuilder graphVizBuilder;

	/** Dump analysis as GraphViz png (for debugging purpose). */
	private static final boolean GENERATE_GRAPHVIZ = false;

	/**
	 * Finalizes the analysis to e.g. release resources etc.
	 */
	protected void finalizeAnalysis(ControlFlowGraph cfg, ResultT result)
			throws StorageException {
		// override in Child if needed
	}

	/** Returns the CFGs of this element. */
	@SuppressWarnings("unchecked")
	protected List<ControlFlowGraph> getFileCFGs() {
		// Unchecked cast of whatever the element holds under "CFGs"; null when that value was
		// never set.
		return (List<ControlFlowGraph>) element.getValue("CFGs");
	}

	/**
	 * Set {@link TokenElement}-specific result for {@link ControlFlowGraph}.
	 */
	protected void putCFGAnalyisResult(ControlFlowGraph cfg, ResultT result) {
		// Results are kept on the element under this class's simple name, in one map per analysis
		// class that is shared by all CFGs of the element.
		if (element.getValue(getClass().getSimpleName()) == null) {
			element.setValue(getClass().getSimpleName(),
					new HashMap<ControlFlowGraph, ResultT>());
		}

		@SuppressWarnings("unchecked")
		Map<ControlFlowGraph, ResultT> analysisResults = (HashMap<ControlFlowGraph, ResultT>) element
				.getValue(getClass().getSimpleName());
		// A second call for the same CFG replaces the earlier result.
		analysisResults.put(cfg, result);
	}

	/** Get {@link TokenElement}-specific result for {@link ControlFlowGraph}. */
	protected ResultT getCFGAnalyisResult(ControlFlowGraph cfg) {
		@SuppressWarnings("unchecked")
		HashMap<ControlFlowGraph, ResultT> analysisResults = (HashMap<ControlFlowGraph, ResultT>) element
				.getValue(getClass().getSimpleName());
		// Null when this analysis class never stored a result on the element; a missing CFG entry
		// also yields null.
		if (analysisResults != null) {
			return analysisResults.get(cfg);
		}
		return null;
	}

	/**
	 * Performs the dataflow analysis and stores results in an appropriate data
	 * structure for further usage.
	 */
	@Override
	public void analyze(ITokenElement file, ControlFlowGraph controlFlowGraph,
			List<IFalsePositiveFilter> filters, ISolmeRioLogger logger)
			throws SolmeRioException {
		// Both fields are overwritten on every call, so one instance must not run two analyses at
		// the same time.
		this.logger = logger;
		this.element = file;

		PerformanceMonitor performanceMonitor = PerformanceMonitor.create();

		Deque<WorkItem> workList = initializeAnalysis(controlFlowGraph);

		int i = 0;
		while (!workList.isEmpty()) {
			// The check comes before the increment, so getMaxIterations() + 1 steps run before
			// aborting (200001 with the default).
			if (i > getMaxIterations()) {
				abortAnalysis(controlFlowGraph, outStates);

				statistics(i, performanceMonitor.stop(), false);
				logger.warn("Dataflow analysis "
						+ getClass().getSimpleName()
						+ " took too many iterations for method "
						+ controlFlowGraph.getMethodName() + " in element "
						+ file.getUniformPath() + ". Aborting.");
				// Returning here skips getResult, finalizeAnalysis, storing the result and
				// creating findings.
				return;
			}

			i++;

			performIterationStep(controlFlowGraph, workList);
		}

		// The result is finalized before it is stored and handed to the findings creator.
		ResultT result = getResult(controlFlowGraph, outStates);
		finalizeAnalysis(controlFlowGraph, result);

		putCFGAnalyisResult(controlFlowGraph, result);

		IDataflowFindingsCreator<ResultT> creator = createFindingsCreator(filters);
		creator.createFindings(file, result);

		statistics(i, performanceMonitor.stop(), true);
	}

	/**
	 * If the analysis is aborted because the predefined maximum number of
	 * iterations have been reached, a concrete analysis might need to reset
	 * some information that were used during the analysis process to an
	 * invalid/default state or delete temporary data that is no longer needed.
	 */
	protected void abortAnalysis(ControlFlowGraph cfg,
			Map<ControlFlowNode, StateT> outStates) throws StorageException {
		// override in Child if needed
	}

	/**
	 * Statistics output collected during analysis. Might be used by calling
	 * processors (e.g. via logging).
	 */
	protected void statistics(int iterations, long millis, boolean success) {
		// override in Child if needed
	}

	/**
	 * Override if the number of iterations during dataflow analysis exceeds the
	 * {@value #MAX_ITERATIONS}, e.g. because of very large CFG.
	 */
	protected int getMaxIterations() {
		return MAX_ITERATIONS;
	}

	/**
	 * Performs one iteration step.
	 */
	private void performIterationStep(ControlFlowGraph cfg,
			Deque<WorkItem> workList) throws SolmeRioException {
		// pop takes from the head and successors are appended at the tail, so items are processed
		// first in, first out.
		WorkItem item = workList.pop();

		// The first visit always propagates, even when the default state already equals the merged
		// result; otherwise nodes past it would never be reached.
		boolean firstVisit = false;
		if (!outStates.containsKey(item.node)) {
			outStates.put(item.node, getDefaultState(cfg, item.node));
			firstVisit = true;
		}

		DataT transformationResult = transform(item.node, item.input);

		// An infeasible result is neither merged nor propagated; on a first visit the node keeps
		// its default out state.
		if (!isFeasible(transformationResult)) {
			// Stop iteration if branch is proven to be unfeasible
			return;
		}

		// If nothing has changed in add to outState or newly added
		// to a map, then we need to stop
		if (!addToOutState(transformationResult, outStates.get(item.node), item.node)
				&& !firstVisit) {
			return;
		}

		for (ControlFlowNode successor : getDataflowSuccessors(item.node)) {
			// Successors receive this item's transformation result, not the merged out state of
			// the node.
			workList.add(new WorkItem(successor, transformationResult));
		}
	}

	/** Whether current path is valid or not (default is true). */
	protected abstract boolean isFeasible(DataT transformationResult);

	/**
	 * Adds transformation result to the outState for this node. If e.g. a Map
	 * or List is used as structure during transformation that is stored as
	 * state, then join can be used. If only single values (e.g. "x = Valid") or
	 * "Didn't change anything" are resulting from a transformation, then join
	 * can be skipped completely and simple returning true/false is appropriate
	 * here. That is, if something has been done (true) or if the input was
	 * already recorded (false, no changes needed).
	 * 
	 * @param transformationResult
	 *            the result of the transformations in that node
	 * @param outputState
	 *            outState (!) of the node so far (can be empty if the node has
	 *            not been visited yet)
	 * @return true if something has changed, false otherwise
	 */
	protected abstract boolean addToOutState(DataT transformationResult,
			StateT outputState, ControlFlowNode node);

	/**
	 * Computes the input states from the given output states.
	 */
	protected Map<ControlFlowNode, StateT> computeInStates(ControlFlowGraph cfg) {
		Map<ControlFlowNode, StateT> inStates = new HashMap<ControlFlowNode, StateT>();
		// Only nodes that were visited get an in state.
		for (ControlFlowNode node : outStates.keySet()) {
			List<StateT> states = new ArrayList<StateT>();
			for (ControlFlowNode predecessor : getDataflowPredecessors(node)) {
				StateT state = outStates.get(predecessor);
				// An unvisited predecessor contributes the default state of the current node, not
				// of the predecessor.
				if (state == null) {
					state = getDefaultState(cfg, node);
				}
				states.add(state);
			}

			// A node without dataflow predecessors, such as the start node, gets the join of an
			// empty list.
			inStates.put(node, join(states, node));
		}

		return inStates;
	}

	/**
	 * Returns the findings creator to use.
	 */
	protected abstract IDataflowFindingsCreator<ResultT> createFindingsCreator(
			List<IFalsePositiveFilter> filters);

	/**
	 * Initializes the analysis.
	 */
	protected Deque<WorkItem> initializeAnalysis(ControlFlowGraph cfg)
			throws SolmeRioException {
		// Clearing allows one instance to be reused for several CFGs.
		outStates.clear();

		Deque<WorkItem> queue = new ArrayDeque<WorkItem>();

		ControlFlowNode startNode = getStartNode(cfg);
		queue.add(new WorkItem(startNode, getDefaultInput(cfg, startNode)));

		return queue;
	}

	/** Returns the state for a node where no information is known yet. */
	protected abstract StateT getDefaultState(ControlFlowGraph cfg,
			ControlFlowNode node);

	/** Returns the default initial input for this node. */
	protected abstract DataT getDefaultInput(ControlFlowGraph cfg,
			ControlFlowNode node);

	/** Returns the direction of the analysis. */
	protected abstract EDirection getDirection();

	/**
	 * Returns the next node for this analysis according to
	 * {@link #getDirection()}.
	 */
	private List<ControlFlowNode> getDataflowSuccessors(ControlFlowNode block) {
		// A backward analysis walks against the edges, so its successors are the CFG predecessors.
		if (getDirection() == EDirection.FORWARD) {
			return block.getSuccessors();
		}

		return block.getPredecessors();
	}

	/**
	 * Returns the predecessor(s) in the current dataflow analysis. This method is
	 * useful for joining input states in forward analyses and for joining
	 * output states in backward analyses.
	 */
	protected List<ControlFlowNode> getDataflowPredecessors(ControlFlowNode block) {
		if (getDirection() == EDirection.FORWARD) {
			return block.getPredecessors();
		}

		return block.getSuccessors();
	}

	/** Calculates the join of the given states according to the lattice. */
	protected abstract StateT join(List<StateT> states, ControlFlowNode node);

	/**
	 * Transform this node using the input state. For every result there is a
	 * corresponding outState and for every outState there can potentially be
	 * multiple results.
	 */
	protected abstract DataT transform(ControlFlowNode node, DataT input)
			throws SolmeRioException;

	/**
	 * Returns the analysis's result.
	 */
	protected abstract ResultT getResult(ControlFlowGraph cfg,
			Map<ControlFlowNode, StateT> outStates);

	/**
	 * Returns the start node according to {@link #getDirection()}: the root for
	 * forward analyses, the exit node for backward analyses.
	 */
	private ControlFlowNode getStartNode(ControlFlowGraph cfg) {
		if (getDirection() == EDirection.FORWARD) {
			return cfg.getRoot();
		}

		return cfg.getExitNode();
	}

	/**
	 * Collect analysis results by {@link ControlFlowGraph} and {@link TokenElement}.
	 * 
	 * @return {@link TokenElement} containing results.
	 */
	public ITokenElement getElement() {
		return element;
	}

	/**
	 * Starts a GraphViz dump of the given control flow graph (for debugging
	 * only).
	 */
	protected void initializeGraphViz(ControlFlowGraph controlFlowGraph) {
		// Non-word characters become underscores to form a valid dot graph name, e.g. "foo(int)"
		// gives "foo_int_".
		graphVizBuilder = new StringBuilder("digraph "
				+ controlFlowGraph.getMethodName().replaceAll("\\W", "_")
				+ " {");
		// Only nodes reachable from the root along successor edges are listed.
		Deque<ControlFlowNode> todo = new ArrayDeque<ControlFlowNode>(
				Collections.singleton(controlFlowGraph.getRoot()));
		Set<ControlFlowNode> addedNodes = new HashSet<ControlFlowNode>();
		while (!todo.isEmpty()) {
			ControlFlowNode nodeToAdd = todo.poll();
			// The visited set keeps loops in the CFG from being added forever.
			if (!addedNodes.contains(nodeToAdd)) {
				graphVizBuilder.append(nodeToAdd.getId() + " [label = \""
						+ nodeToAdd.toString() + "\"];\n");
				todo.addAll(nodeToAdd.getSuccessors());
				addedNodes.add(nodeToAdd);
			}
		}
	}

	/**
	 * Writes the GraphViz dump as PNG file (for debugging only).
	 */
	protected void finalizeGraphViz(ControlFlowGraph controlFlowGraph) {
		try {
			// The path is relative to the working directory.
			File file = new File("test-tmp/"
					+ controlFlowGraph.getMethodName().replaceAll("\\W", "_")
					+ "_analysisGraph.png");
			FileSystemUtils.ensureParentDirectoryExists(file);
			new GraphvizGenerator().generateFile(graphVizBuilder.toString()
					+ "}", file, EGraphvizOutputFormat.PNG);

			System.out.println("Generated GraphViz file to "
					+ file.getAbsolutePath());
		} catch (IOException e) {
			// Assume marks a running JUnit test as skipped rather than failed when dot cannot
			// produce the file.
			Assume.assumeNoException(
					"Dot is not available or could not create output file. Ignoring.",
					e);
		} catch (GraphvizException e) {
			Assume.assumeNoException("Exception during graphViz execution. Ignoring.",
					e);
		}
	}

}
