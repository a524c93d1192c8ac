package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.Pair;

/**
 * A method taint graph enriched with the taint paths found in it: for each source and sink the paths of references
 * (starting at the source, ending at the sink) along which the source's value reaches the sink.
 */
public class MethodTaintGraphWithPaths extends MethodTaintGraph {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The taint paths by source and sink. */
	private final Map<Pair<TaintGraphSource, TaintGraphSink>, Set<List<TaintGraphReferenceBase>>> taintPaths;

	/** Constructor. */
	public MethodTaintGraphWithPaths(MethodTaintGraph graph,
			Map<Pair<TaintGraphSource, TaintGraphSink>, Set<List<TaintGraphReferenceBase>>> taintPaths) {
		super(graph);
		this.taintPaths = new HashMap<>(taintPaths);
	}

	/** Returns the taint paths by source and sink. */
	public Map<Pair<TaintGraphSource, TaintGraphSink>, Set<List<TaintGraphReferenceBase>>> getTaintPaths() {
		return taintPaths;
	}

	/** Returns the uniform paths of the files holding the sinks of the taint paths. */
	public Set<String> getUniformPathsOfSinks() {
		return taintPaths.keySet().stream().map(Pair::getSecond).filter(sink -> sink.getLocation() != null)
				.map(sink -> sink.getLocation().getUniformPath()).collect(Collectors.toSet());
	}
}
