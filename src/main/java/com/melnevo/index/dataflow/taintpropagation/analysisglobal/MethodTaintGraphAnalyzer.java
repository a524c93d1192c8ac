package com.melnevo.index.dataflow.taintpropagation.analysisglobal;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReturnValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraphWithPaths;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Finds the taint paths of a method taint graph: for each sink the chains of references along which the value of a
 * source reaches it, following the recorded influences backwards from the sink. A value returned by a call is
 * influenced by the call's arguments, unless the options say that the called method clears taints (an unknown
 * method with {@link ETaintAnalysisOptions#ASSUME_UNKNOWN_METHODS_CLEAR_TAINTS}, an SAP library method with
 * {@link ETaintAnalysisOptions#IGNORE_CALLS_TO_SAP_LIBRARY}).
 */
public class MethodTaintGraphAnalyzer {

	/** The prefixes of names in the customer namespace; other unknown ABAP names belong to the SAP library. */
	private static final String[] CUSTOMER_NAMESPACE_PREFIXES = { "z", "y", "lcl", "lif" };

	/** The calls of the methods (method identifier to the identifiers of the called methods). */
	private final MethodCallIndex methodCallIndex;

	/** The logger. */
	private final ISolmeRioLogger logger;

	/** The commit analysed. */
	private final CommitDescriptor commit;

	/** The options of this phase. */
	private final EnumSet<ETaintAnalysisOptions> options;

	/** The maximal number of paths kept between a source and a sink. */
	private final int maxPathsBetweenStatements;

	/** Constructor. */
	public MethodTaintGraphAnalyzer(MethodCallIndex methodCallIndex, ISolmeRioLogger logger, CommitDescriptor commit,
			EnumSet<ETaintAnalysisOptions> options, int maxPathsBetweenStatements) {
		this.methodCallIndex = methodCallIndex;
		this.logger = logger;
		this.commit = commit;
		this.options = options;
		this.maxPathsBetweenStatements = maxPathsBetweenStatements;
	}

	/**
	 * Computes the taint paths of the graph and puts the enriched graph into the given map under the graph's method
	 * identifier; removes the entry if the graph has no taint path.
	 */
	public void processMethodTaintGraph(MethodTaintGraph graph,
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs) throws StorageException {
		Set<String> knownCalledMethodNames = getCalledMethodNames(graph.getMethodIdentifier());
		Map<TaintGraphReferenceBase, Set<TaintGraphSource>> sourcesByReference = new HashMap<>();
		for (Map.Entry<TaintGraphSource, Set<TaintGraphReferenceBase>> source : graph.getSources().entrySet()) {
			for (TaintGraphReferenceBase reference : source.getValue()) {
				sourcesByReference.computeIfAbsent(reference, key -> new HashSet<>()).add(source.getKey());
			}
		}

		Map<Pair<TaintGraphSource, TaintGraphSink>, Set<List<TaintGraphReferenceBase>>> taintPaths = new HashMap<>();
		for (Map.Entry<TaintGraphSink, Set<TaintGraphReferenceBase>> sink : graph.getSinks().entrySet()) {
			for (TaintGraphReferenceBase reference : sink.getValue()) {
				List<TaintGraphReferenceBase> path = new ArrayList<>();
				path.add(sink.getKey());
				collectPaths(reference, path, graph, sourcesByReference, knownCalledMethodNames, taintPaths,
						sink.getKey());
			}
		}
		if (taintPaths.isEmpty()) {
			enrichedMethodTaintGraphs.remove(graph.getMethodIdentifier());
			return;
		}
		logger.debug("Found taint paths for " + taintPaths.size() + " source/sink pairs in "
				+ graph.getMethodIdentifier() + " at commit " + commit);
		enrichedMethodTaintGraphs.put(graph.getMethodIdentifier(), new MethodTaintGraphWithPaths(graph, taintPaths));
	}

	/** Returns the lower case names of the methods the method with the given identifier is known to call. */
	private Set<String> getCalledMethodNames(String methodIdentifier) throws StorageException {
		Set<String> names = new HashSet<>();
		for (String called : methodCallIndex.getCalledMethods(Collections.singletonList(methodIdentifier)).get(0)) {
			names.add(called.substring(called.lastIndexOf(MethodTaintGraphIndex.METHOD_SEPARATOR) + 1).toLowerCase());
		}
		return names;
	}

	/**
	 * Follows the influences backwards from the reference (the path so far runs from the sink back to it) and adds
	 * every path that reaches a source, in order from source to sink.
	 */
	private void collectPaths(TaintGraphReferenceBase reference, List<TaintGraphReferenceBase> path,
			MethodTaintGraph graph, Map<TaintGraphReferenceBase, Set<TaintGraphSource>> sourcesByReference,
			Set<String> knownCalledMethodNames,
			Map<Pair<TaintGraphSource, TaintGraphSink>, Set<List<TaintGraphReferenceBase>>> taintPaths,
			TaintGraphSink sink) {
		if (path.contains(reference) || clearsTaints(reference, knownCalledMethodNames)) {
			return;
		}
		path.add(reference);
		for (TaintGraphSource source : sourcesByReference.getOrDefault(reference, Collections.emptySet())) {
			Set<List<TaintGraphReferenceBase>> paths = taintPaths.computeIfAbsent(new Pair<>(source, sink),
					key -> new LinkedHashSet<>());
			if (paths.size() < maxPathsBetweenStatements) {
				List<TaintGraphReferenceBase> sourceToSink = new ArrayList<>(path);
				sourceToSink.add(source);
				Collections.reverse(sourceToSink);
				paths.add(sourceToSink);
			}
		}
		for (TaintGraphReferenceBase influencing : graph.getInfluences().getOrDefault(reference,
				Collections.emptySet())) {
			collectPaths(influencing, path, graph, sourcesByReference, knownCalledMethodNames, taintPaths, sink);
		}
		path.remove(path.size() - 1);
	}

	/** Returns whether the reference is the result of a call that the options treat as clearing taints. */
	private boolean clearsTaints(TaintGraphReferenceBase reference, Set<String> knownCalledMethodNames) {
		if (!(reference instanceof MethodCallReturnValueReference)) {
			return false;
		}
		String calledName = ((MethodCallReturnValueReference) reference).getMethodCallReference().getMethodName()
				.toLowerCase();
		if (knownCalledMethodNames.contains(calledName)) {
			return false;
		}
		if (options.contains(ETaintAnalysisOptions.ASSUME_UNKNOWN_METHODS_CLEAR_TAINTS)) {
			return true;
		}
		if (!options.contains(ETaintAnalysisOptions.IGNORE_CALLS_TO_SAP_LIBRARY)
				|| !reference.getMethodIdentifier().toLowerCase().contains(".abap")) {
			return false;
		}
		for (String prefix : CUSTOMER_NAMESPACE_PREFIXES) {
			if (calledName.startsWith(prefix)) {
				return false;
			}
		}
		return true;
	}
}
