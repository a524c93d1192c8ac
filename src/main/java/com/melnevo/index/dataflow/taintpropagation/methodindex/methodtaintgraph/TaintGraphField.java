package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** A value of a field (a global variable of the program, e.g. an ABAP selection screen parameter). */
public class TaintGraphField extends TaintGraphReferenceBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The uniform path of the file declaring the field. */
	private final String uniformPath;

	/** Constructor. */
	public TaintGraphField(String uniformPath, String name, TextRegionLocation location, String ssa,
			String methodIdentifier) {
		super(name, location, ssa, methodIdentifier);
		this.uniformPath = uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public EReferenceType getType() {
		return EReferenceType.FIELD;
	}

	/** {@inheritDoc} */
	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String ssa, TextRegionLocation location) {
		return new TaintGraphField(uniformPath, getName(), locationOrOwn(location), ssa, getMethodIdentifier());
	}
}
