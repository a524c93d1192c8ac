package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** A value of a local variable (or of a parameter) of the analysed method. */
public class TaintGraphLocalVariable extends TaintGraphReferenceBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Whether this is the incoming value of a parameter. */
	private final boolean parameter;

	/** Constructor. */
	public TaintGraphLocalVariable(String name, TextRegionLocation location, String ssa, String methodIdentifier,
			boolean parameter) {
		super(name, location, ssa, methodIdentifier);
		this.parameter = parameter;
	}

	/** {@inheritDoc} */
	@Override
	public EReferenceType getType() {
		if (parameter) {
			return EReferenceType.PARAMETER;
		}
		return EReferenceType.LOCAL;
	}

	/** {@inheritDoc} */
	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String ssa, TextRegionLocation location) {
		return new TaintGraphLocalVariable(getName(), locationOrOwn(location), ssa, getMethodIdentifier(), parameter);
	}
}
