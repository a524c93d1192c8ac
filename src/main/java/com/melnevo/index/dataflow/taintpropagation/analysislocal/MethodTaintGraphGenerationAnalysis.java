package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallInputValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReturnValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphLocalVariable;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSource;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.controlflowgraph.VariableWrite.EVariableWriteType;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Generates the {@link MethodTaintGraph} of one method: a fixed point iteration over the method's control flow graph
 * with {@link MethodTaintGraphGenerationAnalysisState}s, which records for every written value the values it is
 * computed from, where taint sources enter ({@link TaintSourceRecognizer}) and which values reach taint sinks
 * ({@link TaintSinkRecognizer}). Calls pass their arguments into {@link MethodCallInputValueReference}s, and the
 * values the call writes are {@link MethodCallReturnValueReference}s influenced by them. The graph is stored in the
 * method taint graph index under the method identifier (uniform path#method name).
 */
public class MethodTaintGraphGenerationAnalysis {

	/** The maximal number of node visits per method before the generation is aborted. */
	private static final int MAX_ITERATIONS = 20000;

	/** The number of node visits of the last analysis per method identifier (for debugging). */
	public static final Map<String, Integer> debugAnalysisIterationPerMethod = new ConcurrentHashMap<>();

	/** The message why the last analysis was aborted, if it was. */
	public Optional<String> analysisAbortMessage = Optional.empty();

	/** The index the generated graphs are written to. */
	private final MethodTaintGraphIndex methodTaintGraphIndex;

	/** The timestamp of the commit the graphs are generated for. */
	private final long timestamp;

	/** The options of this phase. */
	private final EnumSet<ETaintAnalysisOptions> options;

	/** The influence edges found so far: reference to the references its value is taken from. */
	private final Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influences = new HashMap<>();

	/** The sources found so far with the references receiving their values. */
	private final Map<TaintGraphSource, Set<TaintGraphReferenceBase>> sources = new HashMap<>();

	/** The sinks found so far with the references reaching them. */
	private final Map<TaintGraphSink, Set<TaintGraphReferenceBase>> sinks = new HashMap<>();

	/** Constructor. */
	public MethodTaintGraphGenerationAnalysis(MethodTaintGraphIndex methodTaintGraphIndex, long timestamp,
			EnumSet<ETaintAnalysisOptions> options) {
		this.methodTaintGraphIndex = methodTaintGraphIndex;
		this.timestamp = timestamp;
		this.options = options;
	}

	/**
	 * Creates the single static assignment indices of the references written at one CFG node. The indices depend only
	 * on the node and the order of the writes, so every visit of a node in the fixed point iteration yields the same
	 * references.
	 */
	public static class SSAcreator {

		/** The id of the node. */
		private final int nodeId;

		/** Whether all references of a variable share one index. */
		private final boolean noSingleStaticAssignment;

		/** The number of indices created. */
		private int count = 0;

		/** Constructor. */
		SSAcreator(int nodeId, boolean noSingleStaticAssignment) {
			this.nodeId = nodeId;
			this.noSingleStaticAssignment = noSingleStaticAssignment;
		}

		/** Returns the next index. */
		public String getNextSSA() {
			if (noSingleStaticAssignment) {
				return "0";
			}
			return nodeId + "_" + count++;
		}
	}

	/**
	 * Creates a new reference (with the next SSA index) for each of the given variables, a field if the state knows
	 * the variable as a field, else a local variable, and makes it the variable's current reference in the state.
	 */
	public static Set<TaintGraphReferenceBase> getReferences(Set<String> variables,
			MethodTaintGraphGenerationAnalysisState state, SSAcreator ssaCreator) {
		Set<TaintGraphReferenceBase> references = new LinkedHashSet<>();
		for (String variable : variables) {
			String name = variable.toLowerCase();
			TaintGraphReferenceBase current = state.getReferenceFor(name);
			TaintGraphReferenceBase reference;
			if (current != null && current.getType() == EReferenceType.FIELD) {
				reference = current.cloneWithNewSSA(ssaCreator.getNextSSA(), null);
			} else {
				reference = new TaintGraphLocalVariable(name, null, ssaCreator.getNextSSA(),
						state.getMethodIdentifier(), false);
			}
			state.putReferenceFor(name, reference);
			references.add(reference);
		}
		return references;
	}

	/**
	 * Analyses the given method of the element (starting from the given state, or an empty one if null) and stores its
	 * taint graph. Sets {@link #analysisAbortMessage} if the iteration does not reach a fixed point in time; the
	 * partial graph is then stored only with {@link ETaintAnalysisOptions#STORE_PARTIAL_GRAPH_ON_ABORT}.
	 */
	public void analyze(ITokenElement element, ControlFlowGraph cfg, MethodTaintGraphGenerationAnalysisState initialState,
			ISolmeRioLogger logger) throws SolmeRioException, StorageException {
		String methodIdentifier = element.getUniformPath() + MethodTaintGraphIndex.METHOD_SEPARATOR
				+ cfg.getMethodName();
		ControlFlowNode root = cfg.getRoot();
		MethodTaintGraphGenerationAnalysisState rootState = initialState;
		if (rootState == null) {
			rootState = new MethodTaintGraphGenerationAnalysisState(root, methodIdentifier);
		}

		Map<ControlFlowNode, MethodTaintGraphGenerationAnalysisState> outStates = new HashMap<>();
		ArrayDeque<ControlFlowNode> worklist = new ArrayDeque<>();
		worklist.add(root);
		int iterations = 0;
		while (!worklist.isEmpty()) {
			if (++iterations > MAX_ITERATIONS) {
				analysisAbortMessage = Optional.of("Taint graph generation for method " + cfg.getMethodName()
						+ " aborted after " + MAX_ITERATIONS + " iterations.");
				break;
			}
			ControlFlowNode node = worklist.remove();
			MethodTaintGraphGenerationAnalysisState inState = getInState(node, root, rootState, outStates);
			MethodTaintGraphGenerationAnalysisState outState = MethodTaintGraphGenerationAnalysisState
					.cloneFrom(inState, node);
			transfer(node, outState, element, logger);
			if (outState.equals(outStates.get(node))) {
				continue;
			}
			outStates.put(node, outState);
			for (ControlFlowNode successor : node.getSuccessors()) {
				boolean loopReturnEdge = successor.getId() >= 0 && successor.getId() <= node.getId();
				if (!(loopReturnEdge && options.contains(ETaintAnalysisOptions.IGNORE_LOOP_RETURN_EDGES))
						&& !worklist.contains(successor)) {
					worklist.add(successor);
				}
			}
		}
		debugAnalysisIterationPerMethod.put(methodIdentifier, iterations);

		if (analysisAbortMessage.isPresent() && !options.contains(ETaintAnalysisOptions.STORE_PARTIAL_GRAPH_ON_ABORT)) {
			return;
		}
		methodTaintGraphIndex.setValue(methodIdentifier,
				new MethodTaintGraph(methodIdentifier, timestamp, influences, sources, sinks));
	}

	/** Returns the state before the node: the join of its predecessors' states (the given state at the root). */
	private static MethodTaintGraphGenerationAnalysisState getInState(ControlFlowNode node, ControlFlowNode root,
			MethodTaintGraphGenerationAnalysisState rootState,
			Map<ControlFlowNode, MethodTaintGraphGenerationAnalysisState> outStates) {
		List<MethodTaintGraphGenerationAnalysisState> predecessorStates = new ArrayList<>();
		if (node == root) {
			predecessorStates.add(rootState);
		}
		for (ControlFlowNode predecessor : node.getPredecessors()) {
			if (outStates.containsKey(predecessor)) {
				predecessorStates.add(MethodTaintGraphGenerationAnalysisState.cloneFrom(outStates.get(predecessor),
						node));
			}
		}
		if (predecessorStates.size() == 1) {
			return predecessorStates.get(0);
		}
		return MethodTaintGraphGenerationAnalysisState.join(predecessorStates);
	}

	/**
	 * Applies the node to the state: records the sinks of the values read, the sources and the new references of the
	 * variables written (with the references they are computed from).
	 */
	private void transfer(ControlFlowNode node, MethodTaintGraphGenerationAnalysisState state, ITokenElement element,
			ISolmeRioLogger logger) throws SolmeRioException {
		SSAcreator ssaCreator = new SSAcreator(node.getId(),
				options.contains(ETaintAnalysisOptions.NO_SINGLE_STATIC_ASSIGNMENT));
		PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations = TaintSinkRecognizer.getSinkRelations(node,
				state, element, logger);
		for (int i = 0; i < sinkRelations.size(); i++) {
			sinks.computeIfAbsent(sinkRelations.getSecond(i), sink -> new HashSet<>()).add(sinkRelations.getFirst(i));
		}

		Set<String> sourceVariables = new HashSet<>();
		PairList<TaintGraphSource, TaintGraphReferenceBase> sourceRelations = TaintSourceRecognizer
				.getSourceRelations(node, state, ssaCreator, element);
		for (int i = 0; i < sourceRelations.size(); i++) {
			sources.computeIfAbsent(sourceRelations.getFirst(i), source -> new HashSet<>())
					.add(sourceRelations.getSecond(i));
			sourceVariables.add(sourceRelations.getSecond(i).getName());
		}

		Optional<MethodCallReference> call = getCall(node, state.getMethodIdentifier());
		Set<TaintGraphReferenceBase> callInputs = new HashSet<>();
		if (call.isPresent()) {
			for (TaintGraphReferenceBase read : getReadReferences(node.getReadWriteInfo().getReads(), state)) {
				TaintGraphReferenceBase input = new MethodCallInputValueReference(call.get(), read.getName(), null,
						ssaCreator.getNextSSA(), state.getMethodIdentifier());
				addInfluence(state, input, Set.of(read));
				callInputs.add(input);
			}
		}

		for (VariableWrite write : node.getReadWriteInfo().getAllWrites()) {
			String name = write.getChangedVariable().toLowerCase();
			if (sourceVariables.contains(name)) {
				continue;
			}
			TaintGraphReferenceBase current = state.getReferenceFor(name);
			boolean field = current != null && current.getType() == EReferenceType.FIELD;
			TaintGraphReferenceBase written;
			Set<TaintGraphReferenceBase> influencing = new HashSet<>();
			if (write.getType() == EVariableWriteType.EMPTY) {
				written = new TaintGraphLocalVariable(name, null, ssaCreator.getNextSSA(), state.getMethodIdentifier(),
						true);
			} else if (call.isPresent() && write.getType() == EVariableWriteType.OTHER) {
				written = new MethodCallReturnValueReference(call.get(), name, null, ssaCreator.getNextSSA(),
						state.getMethodIdentifier(), field);
				influencing.addAll(callInputs);
			} else {
				written = getReferences(Set.of(name), state, ssaCreator).iterator().next();
				if (write.getType() == EVariableWriteType.VARIABLE) {
					influencing.addAll(getReadReferences(Set.of(write.getValueVariable()), state));
				} else if (write.getType() == EVariableWriteType.OTHER) {
					influencing.addAll(getReadReferences(node.getReadWriteInfo().getReads(), state));
				}
			}
			state.putReferenceFor(name, written);
			addInfluence(state, written, influencing);
		}
	}

	/** Records that the reference's value is taken from the given references (in the state and the graph). */
	private void addInfluence(MethodTaintGraphGenerationAnalysisState state, TaintGraphReferenceBase reference,
			Collection<TaintGraphReferenceBase> influencing) {
		Set<TaintGraphReferenceBase> stateInfluences = new HashSet<>(influencing);
		if (state.getUnmodifiableInfluenceMap().containsKey(reference)) {
			stateInfluences.addAll(state.getUnmodifiableInfluenceMap().get(reference));
		}
		state.putInfluenceOn(reference, stateInfluences);
		influences.computeIfAbsent(reference, key -> new HashSet<>()).addAll(influencing);
	}

	/** Returns the current references of those of the given variables the state knows. */
	private static Set<TaintGraphReferenceBase> getReadReferences(Collection<String> variables,
			MethodTaintGraphGenerationAnalysisState state) {
		Set<TaintGraphReferenceBase> references = new HashSet<>();
		for (String variable : variables) {
			TaintGraphReferenceBase reference = state.getReferenceFor(variable.toLowerCase());
			if (reference != null) {
				references.add(reference);
			}
		}
		return references;
	}

	/**
	 * Returns the call in the node's statement, if any: ABAP <code>CALL FUNCTION 'name'</code> or
	 * <code>CALL METHOD name</code>, or a name followed by an opening parenthesis (a functional call). The root
	 * node (the method's head) holds no call.
	 */
	private static Optional<MethodCallReference> getCall(ControlFlowNode node, String methodIdentifier) {
		List<IToken> tokens = node.getTokens();
		if (node.isSynthetic() || node.getId() == 0) {
			return Optional.empty();
		}
		for (int i = 0; i + 1 < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.CALL && i + 2 < tokens.size()
					&& (tokens.get(i + 1).getType() == ETokenType.FUNCTION
							|| tokens.get(i + 1).getType() == ETokenType.METHOD)) {
				return Optional.of(new MethodCallReference(stripQuotes(tokens.get(i + 2).getText()), node.getId(),
						methodIdentifier));
			}
			if (type == ETokenType.IDENTIFIER && tokens.get(i + 1).getType() == ETokenType.LPAREN) {
				return Optional.of(new MethodCallReference(tokens.get(i).getText().toLowerCase(), node.getId(),
						methodIdentifier));
			}
		}
		return Optional.empty();
	}

	/** Returns the lower case name without the quotes of a character literal. */
	private static String stripQuotes(String name) {
		return name.replace("'", "").replace("`", "").toLowerCase();
	}
}
