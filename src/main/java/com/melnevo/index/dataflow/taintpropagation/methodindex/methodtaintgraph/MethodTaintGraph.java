package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The taint flows within one method: which references influence which (the values a reference is computed from),
 * where sources enter and which references reach sinks. Stored in the MethodTaintGraphIndex under the method
 * identifier (uniform path#method name).
 */
public class MethodTaintGraph implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The identifier of the method. */
	private final String methodIdentifier;

	/** The timestamp of the commit the graph was computed for. */
	private final long timestamp;

	/** For each reference the references its value is taken from. */
	private final Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influences;

	/** For each source the references that receive its value. */
	private final Map<TaintGraphSource, Set<TaintGraphReferenceBase>> sources;

	/** For each sink the references whose values reach it. */
	private final Map<TaintGraphSink, Set<TaintGraphReferenceBase>> sinks;

	/** The identifiers of the methods whose results this graph (when enriched) depends on. */
	private final Set<String> influencingMethodIdentifiers = new HashSet<>();

	/** Constructor. */
	public MethodTaintGraph(String methodIdentifier, long timestamp,
			Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influences,
			Map<TaintGraphSource, Set<TaintGraphReferenceBase>> sources,
			Map<TaintGraphSink, Set<TaintGraphReferenceBase>> sinks) {
		this.methodIdentifier = methodIdentifier;
		this.timestamp = timestamp;
		this.influences = new HashMap<>(influences);
		this.sources = new HashMap<>(sources);
		this.sinks = new HashMap<>(sinks);
	}

	/** Copy constructor. */
	protected MethodTaintGraph(MethodTaintGraph other) {
		this(other.methodIdentifier, other.timestamp, other.influences, other.sources, other.sinks);
		influencingMethodIdentifiers.addAll(other.influencingMethodIdentifiers);
	}

	/** Returns the method identifier. */
	public String getMethodIdentifier() {
		return methodIdentifier;
	}

	/** Returns the timestamp of the commit the graph was computed for. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the references each reference's value is taken from. */
	public Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> getInfluences() {
		return influences;
	}

	/** Returns the references that receive each source's value. */
	public Map<TaintGraphSource, Set<TaintGraphReferenceBase>> getSources() {
		return sources;
	}

	/** Returns the references whose values reach each sink. */
	public Map<TaintGraphSink, Set<TaintGraphReferenceBase>> getSinks() {
		return sinks;
	}

	/** Returns the identifiers of the methods this graph depends on. */
	public Set<String> getInfluencingMethodIdentifiers() {
		return influencingMethodIdentifiers;
	}

	/** Adds identifiers of methods this graph depends on. */
	public void addInfluencingMethodIdentifiers(Collection<String> methodIdentifiers) {
		influencingMethodIdentifiers.addAll(methodIdentifiers);
	}
}
