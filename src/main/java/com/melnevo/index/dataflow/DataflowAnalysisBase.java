package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.graph.EGraphvizOutputFormat;
import org.solmerio.lib.commons.graph.GraphDebuggingUtils;
import org.solmerio.lib.commons.graph.GraphvizException;
import org.solmerio.lib.commons.graph.GraphvizGenerator;
import org.solmerio.lib.commons.system.PerformanceMonitor;
import org.solmerio.lib.commons.test.TestDataManager;

/**
 * Base class implementing an intra-procedural, monotone, dataflow analysis. The analysis is implemented as a fixed-point iteration over
 * a control flow graph and terminates when the analysis has stabilized. A dataflow analysis consists of a lattice of dataflow facts or
 * states and transfer functions for each of the different statements in the program. In addition, subclasses must define how to
 * join different data flow facts at control-flow merge points.<br>
 * <br>
 * The analysis is configurable by providing different {@link EDirection}s. A 'forward' analysis starts at the ControlFlowGraph entry
 * node. Otherwise, the analysis is run on the reverse control flow graph, beginning with the ControlFlowGraph exit node.<br>
 * <br>
 * If the analysis does not terminate (the maximum number of iterations is specified by {@link #getMaxIterations()}, the maximum time by
 * {@link #getMaxAnalysisTime()}), the analysis is aborted and no finding is reported.
 *
 * @param <StateT>  the type of the dataflow state
 * @param <DataT>   the type of the analysis data. Often, this subtype is used to associate data with the respective control-flow node
 *                  and make this information available to transformation functions.
 * @param <ResultT> the type of the result.
 */
public abstract class DataflowAnalysisBase<StateT, DataT, ResultT extends DataflowAnalysisResult<?, ?>>
		implements IDataflowAnalysis {

	/** Default maximum analysis time in msec. */
	private static final int DEFAULT_MAX_ANALYSIS_TIME = 600000;

	/** The logger. */
	protected ISolmeRioLogger logger;

	/** Default maximum number of iterations. */
	private static final int MAX_ITERATIONS = 200000;

	/**
	 * Mapping of CFG nodes to outgoing element states after transformation through the control-flow graph.
	 */
	private final Map<ControlFlowNode, StateT> outStates = new HashMap<>();

	/** The token element on which the analysis is currently executed */
	protected ITokenElement element;

	/** The data flow graph on top of which this analysis is performed. */
	private IDataFlowGraph dataFlowGraph;

	/** Name of the system property for producing a Graphviz dump. */
	private static final String GENERATE_GRAPHVIZ = "DataflowAnalysis.GENERATE_GRAPHVIZ";

	/**
	 * A small helper class denoting the data flow information associated with a {@link ControlFlowNode}.
	 */
	public class WorkItem {

		/** The node in the cfg */
		private final ControlFlowNode node;

		/** The data associated with node */
		private final DataT input;

		/** Constructor. */
		public WorkItem(ControlFlowNode node, DataT input) {
			this.node = node;
			this.input = input;
		}

		/** Returns the data associated with this node in the data flow analysis. */
		public DataT getInput() {
			return input;
		}

		/** Returns the control flow node. */
		public ControlFlowNode getNode() {
			return node;
		}
	}

	/**
	 * Hook that may be overwritten by implementing classes to finalize the analysis. The default implementation does nothing.
	 *
	 * @param cfg    The currently executed ControlFlowGraph
	 * @param result The result of the analysis
	 */
	protected void finalizeAnalysis(ControlFlowGraph cfg, ResultT result) throws StorageException {
		// override in subclasses if desired
	}

	/**
	 * Returns the list of CFGs associated for the ITokenElement this analysis is run on. The CFGs must have been attached to the ITokenElement
	 * as a list value with key {@code CFGs}
	 */
	protected List<ControlFlowGraph> getFileCFGs() throws SolmeRioException {
		// Same "CFGs" key that DataflowAnalysisRunner reads and CFGConstructor output is expected
		// under.
		return NodeUtils.getValue(element, "CFGs", List.class);
	}

	/**
	 * Associates an analysis result with the respective element under analysis. The results are stored in a simple map on the element,
	 * under a key that identifies the analysis (and must hence be unique).
	 */
	protected void putCFGAnalyisResult(ControlFlowGraph cfg, ResultT result) throws SolmeRioException {
		// The key is the runtime class's simple name, so each concrete analysis gets its own map.
		// Storing a second result for the same cfg replaces the first.
		if (element.getValue(this.getClass().getSimpleName()) == null) {
			element.setValue(this.getClass().getSimpleName(), new HashMap<ControlFlowGraph, DataflowAnalysisResult<?, ?>>());
		}
		NodeUtils.getValue(element, this.getClass().getSimpleName(), HashMap.class).put(cfg, result);
	}

	/**
	 * Uses the key identifying the analysis implementation and retrieves the analysis result for the respective CFG on the element under
	 * analysis.
	 */
	@SuppressWarnings("unchecked")
	protected ResultT getCFGAnalyisResult(ControlFlowGraph cfg) throws SolmeRioException {
		// Null both when this analysis stored nothing on the element yet and when this cfg has no
		// entry.
		if (element.getValue(this.getClass().getSimpleName()) == null) {
			return null;
		}
		HashMap<ControlFlowGraph, ResultT> values = NodeUtils.getValue(element, this.getClass().getSimpleName(), HashMap.class);
		return values.get(cfg);
	}

	@Override
	public void analyze(ITokenElement element, ControlFlowGraph controlFlowGraph, List<IFalsePositiveFilter> filters,
			ISolmeRioLogger logger) throws SolmeRioException {
		// Logger and element are instance state, so one instance must not run two analyses at
		// once. The runner creates a fresh instance per CFG.
		this.logger = logger;
		this.element = element;
		PerformanceMonitor monitor = PerformanceMonitor.create();

		// This clears outStates, so states from an earlier CFG never leak into this run.
		Deque<WorkItem> workList = initializeAnalysis(controlFlowGraph);
		int it = 0;
		while (!workList.isEmpty()) {
			// Limits are checked before each step. With the default 200000, up to 200001 steps run
			// before aborting. Time is checked only between steps, so one long step can overrun.
			// On abort, no result is stored and no findings are created.
			if (it > getMaxIterations() || monitor.getMilliseconds() > getMaxAnalysisTime()) {
				abortAnalysis(controlFlowGraph, outStates);
				statistics(it, monitor.stop(), false);
				logger.warn("Dataflow analysis " + this.getClass().getSimpleName()
						+ " took too many iterations for method " + controlFlowGraph.getMethodName() + " in element "
						+ element.getUniformPath() + ". Aborting.");
				return;
			}
			it++;

			performIterationStep(controlFlowGraph, workList);
		}

		// getResult receives the out states, although its parameter is named inState.
		ResultT result = getResult(controlFlowGraph, outStates);
		// Order: subclasses finalize first, then the result is stored on the element, then
		// findings are created from it.
		finalizeAnalysis(controlFlowGraph, result);
		putCFGAnalyisResult(controlFlowGraph, result);
		IDataflowFindingsCreator<ResultT> findingsCreator = createFindingsCreator(filters);
		findingsCreator.createFindings(element, result);

		statistics(it, monitor.stop(), true);

		// generate dot output to 'test_data' if enabled for debugging
		if (Boolean.getBoolean("DataflowAnalysis.GENERATE_GRAPHVIZ")) {
			generateGraphviz(controlFlowGraph);
		}
	}

	/** Create the {@link IDataFlowGraph} for the given {@link ControlFlowGraph} */
	protected abstract IDataFlowGraph createDataFlowGraph(ControlFlowGraph controlFlowGraph);

	/** Abort the analysis */
	protected void abortAnalysis(ControlFlowGraph cfg, Map<ControlFlowNode, StateT> outStates2) throws StorageException {
		// override in subclasses if desired
	}

	/**
	 * Hook that may be implemented to perform statistics on the iterations
	 *
	 * @param it           the number of iterations needed
	 * @param stop         the time spent in msec
	 * @param isAnalyzable true if and only if the analysis has successfully terminated.
	 */
	protected void statistics(int it, long stop, boolean isAnalyzable) {
		// may be overwritten by subclasses
	}

	/**
	 * Returns the maximum number of iterations by the analysis. By default, {@link #MAX_ITERATIONS}.
	 */
	protected int getMaxIterations() {
		// Default of 200000 iteration steps per CFG.
		return MAX_ITERATIONS;
	}

	/**
	 * Returns the maximum number of msec the analysis takes. By default, {@link #DEFAULT_MAX_ANALYSIS_TIME}.
	 */
	protected long getMaxAnalysisTime() {
		// Default 600000 ms, i.e. ten minutes per CFG.
		return DEFAULT_MAX_ANALYSIS_TIME;
	}

	/**
	 * Executes one step of the dataflow analysis, i.e. pops a work item from the queue, transforms its input at the item's node, adds the
	 * result to the node's out state and, if that changed or the node is visited first, passes the result on to all successors.
	 */
	private void performIterationStep(ControlFlowGraph cfg, Deque<WorkItem> workList) throws SolmeRioException {
		// pop takes from the head while successors are added at the tail, so the work list is
		// processed first-in, first-out.
		WorkItem workItem = workList.pop();

		boolean newNode = false;
		// On the first visit, the out state starts as the default state, and successors are
		// enqueued even if addToOutState reports no change. This way every node reachable through
		// feasible results is visited at least once.
		if (!outStates.containsKey(workItem.node)) {
			this.outStates.put(workItem.node, getDefaultState(cfg, workItem.node));
			newNode = true;
		}

		// Perform transformation and skip infeasible results.
		DataT currentOut = transform(workItem.node, workItem.getInput());
		// An infeasible result stops propagation along this path. The node still keeps its default
		// out state if this was its first visit.
		if (!isFeasible(currentOut)) {
			return;
		}

		// Termination relies on addToOutState returning true only when information grows.
		// Otherwise the iteration limit aborts the run.
		boolean changed = addToOutState(currentOut, outStates.get(workItem.node), workItem.node);
		if (!changed && !newNode) {
			return;
		}

		for (ControlFlowNode next : getDataflowSuccessors(workItem.node)) {
			// All successors receive the same currentOut instance.
			workList.add(new WorkItem(next, currentOut));
		}
	}

	/** Returns whether the given transformation result is feasible. */
	protected abstract boolean isFeasible(DataT input);

	/**
	 * Adds the input dataflow state to the out set. Thereby, any existing information for {@code node} is merged together with {@code input}.
	 * Returns true, if new information has been added to the out state.
	 */
	protected abstract boolean addToOutState(DataT input, StateT outValue, ControlFlowNode node);

	/**
	 * Computes the in states for all dataflow nodes given the current {@link #outStates}.
	 */
	protected Map<ControlFlowNode, StateT> computeInStates(ControlFlowGraph cfg) {
		Map<ControlFlowNode, StateT> inStates = new HashMap<>();

		// Only nodes the iteration reached get an in state. A predecessor that was never reached
		// contributes the default state computed for dfBlock, not for itself. A node without
		// predecessors joins an empty list.
		for (ControlFlowNode dfBlock : outStates.keySet()) {
			List<StateT> inputs = new ArrayList<>();
			for (ControlFlowNode predecessor : getDataflowPredecessors(dfBlock)) {
				StateT predOutState = outStates.get(predecessor);
				if (predOutState == null) {
					predOutState = getDefaultState(cfg, dfBlock);
				}
				inputs.add(predOutState);
			}
			inStates.put(dfBlock, join(inputs, dfBlock));
		}
		return inStates;
	}

	protected abstract IDataflowFindingsCreator<ResultT> createFindingsCreator(List<IFalsePositiveFilter> filters);

	/**
	 * Returns the initial work list for the analysis. Subclasses may override this method to add additional information to the work list.
	 */
	protected Deque<WorkItem> initializeAnalysis(ControlFlowGraph cfg) throws SolmeRioException {
		outStates.clear();

		this.dataFlowGraph = createDataFlowGraph(cfg);

		Deque<WorkItem> queue = new ArrayDeque<>();
		// Only a single start item is queued, so nodes unreachable from the start node never get a
		// state.
		queue.add(new WorkItem(getStartNode(), getStartingInput(cfg)));
		return queue;
	}

	/**
	 * Returns the default state for the given cfg node. Should return a sensible default value in case no state is available for a node.
	 */
	protected abstract StateT getDefaultState(ControlFlowGraph cfg, ControlFlowNode dfBlock);

	/**
	 * Returns the starting input for the analysis to begin with. Typically a default state: by default the
	 * {@link #getDefaultInput(ControlFlowGraph, ControlFlowNode) default input} of the start node. Subclasses override
	 * this method or that one.
	 */
	protected DataT getStartingInput(ControlFlowGraph cfg) {
		return getDefaultInput(cfg, getStartNode());
	}

	/** Returns the default initial input for the given node; by default the starting input. */
	protected DataT getDefaultInput(ControlFlowGraph cfg, ControlFlowNode node) {
		return getStartingInput(cfg);
	}

	/**
	 * Returns the direction of the dataflow analysis, e.g. {@link EDirection#FORWARD}.
	 */
	protected abstract EDirection getDirection();

	/** Returns the successors of a node according to the direction of the analysis. */
	private UnmodifiableList<ControlFlowNode> getDataflowSuccessors(ControlFlowNode block) {
		// Any direction other than FORWARD is treated as a walk over the reversed graph.
		return getDirection() == EDirection.FORWARD
				? dataFlowGraph.getSuccessors(block)
				: dataFlowGraph.getPredecessors(block);
	}

	/** Returns the predecessors of a node according to the direction of the analysis. */
	private UnmodifiableList<ControlFlowNode> getDataflowPredecessors(ControlFlowNode block) {
		return getDirection() == EDirection.FORWARD
				? dataFlowGraph.getPredecessors(block)
				: dataFlowGraph.getSuccessors(block);
	}

	/** Joins properties from {@code states}. The {@link #element} can be considered to determine the join behaviour. */
	protected abstract StateT join(List<StateT> states, ControlFlowNode node);

	/** Performs a transformation step at node {@code node}. */
	protected abstract DataT transform(ControlFlowNode node, DataT input) throws SolmeRioException;

	/** Constructs the analysis result from the computed dataflow results. */
	protected abstract ResultT getResult(ControlFlowGraph cfg, Map<ControlFlowNode, StateT> inState);

	/**
	 * Returns the start node for the dataflow analysis. For {@link EDirection#FORWARD} analysis, the starting node is the entry node,
	 * otherwise the exit node is returned.
	 */
	protected ControlFlowNode getStartNode() {
		if (getDirection() == EDirection.FORWARD) {
			return dataFlowGraph.getEntry();
		}
		return dataFlowGraph.getExit();
	}

	/** Returns the token element on which the analysis is currently executed. */
	public ITokenElement getElement() {
		return element;
	}

	private void generateGraphviz(ControlFlowGraph cfg) throws SolmeRioException {
		String content = GraphDebuggingUtils.getDotString(cfg.getRoot(),
				(node) -> ((ControlFlowNode) node).getId(), ControlFlowNode.LAMBDA_WALKER, this::getDataflowSuccessors);

		File file = TestDataManager.getInstance(this.getClass())
				.getDataFile(cfg.getMethodName().replaceAll("\\W", "_") + "_analysisGraph.png");
		try {
			FileSystemUtils.ensureParentDirectoryExists(file);
			GraphvizGenerator generator = new GraphvizGenerator();
			generator.generateFile(content, file, EGraphvizOutputFormat.PNG);
			logger.log(ELogLevel.INFO, "Generated GraphViz file to " + file.getAbsolutePath());
		} catch (IOException e) {
			// Both failures leave analyze as SolmeRioException, after findings for this CFG were
			// already created.
			throw new SolmeRioException("Dot is not available or could not create output file. Ignoring.", e);
		} catch (GraphvizException e) {
			throw new SolmeRioException("Exception during Graphviz execution. Ignoring " + file, e);
		}
	}

}
