package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import eu.galriro.check.framework.scanner.IToken;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** A taint sink: a statement where a tainted value must not arrive. */
public class TaintGraphSink extends TaintGraphReferenceBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The description of the sink (the variable name filled in). */
	private final String description;

	/** The type of the sink. */
	private final ETaintSinkType sinkType;

	/** Constructor. */
	public TaintGraphSink(IToken token, TextRegionLocation location, String variableName, String description,
			ETaintSinkType sinkType, String methodIdentifier) {
		this(location, variableName, description, sinkType, methodIdentifier, "sink@" + token.getOffset());
	}

	/** Constructor. */
	private TaintGraphSink(TextRegionLocation location, String variableName, String description,
			ETaintSinkType sinkType, String methodIdentifier, String ssa) {
		super(variableName, location, ssa, methodIdentifier);
		this.description = description;
		this.sinkType = sinkType;
	}

	/** {@inheritDoc} */
	@Override
	public EReferenceType getType() {
		return EReferenceType.SINK;
	}

	/** {@inheritDoc} */
	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String ssa, TextRegionLocation location) {
		return new TaintGraphSink(locationOrOwn(location), getName(), description, sinkType, getMethodIdentifier(),
				ssa);
	}

	/** Returns the type of the sink. */
	public ETaintSinkType getSinkType() {
		return sinkType;
	}

	/** Returns the message of a finding for a flow from the given source into this sink. */
	public String getFindingMessage(TaintGraphSource source) {
		if (source.getLocation() == null) {
			return description;
		}
		return description + " Source: " + source.getLocation().toLocationString();
	}

	/** {@inheritDoc} */
	@Override
	public String toFindingDescription() {
		return description;
	}
}
