package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import eu.galriro.check.framework.scanner.IToken;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** A taint source: a statement where an untrusted value enters the program. */
public class TaintGraphSource extends TaintGraphReferenceBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The text of the source statement's token (e.g. the parameter's name). */
	private final String tokenText;

	/** Constructor. */
	public TaintGraphSource(IToken token, String variableName, TextRegionLocation location, String methodIdentifier) {
		this(token.getText(), variableName, location, "source", methodIdentifier);
	}

	/** Constructor. */
	private TaintGraphSource(String tokenText, String variableName, TextRegionLocation location, String ssa,
			String methodIdentifier) {
		super(variableName, location, ssa, methodIdentifier);
		this.tokenText = tokenText;
	}

	/** {@inheritDoc} */
	@Override
	public EReferenceType getType() {
		return EReferenceType.SOURCE;
	}

	/** {@inheritDoc} */
	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String ssa, TextRegionLocation location) {
		return new TaintGraphSource(tokenText, getName(), locationOrOwn(location), ssa, getMethodIdentifier());
	}

	/** {@inheritDoc} */
	@Override
	public String toFindingDescription() {
		return "Taint source `" + tokenText + "`";
	}
}
