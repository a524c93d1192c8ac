/*
 * Represents a taint graph node for a value handed to one specific call. Equality extends the base
 * check (name, SSA index, method) with that call, so one variable passed to two different calls
 * gives two distinct nodes.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** A value passed to a called method: the variable with the given name at the call. */
public class MethodCallInputValueReference extends TaintGraphReferenceBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The call. */
	private final MethodCallReference methodCallReference;

	/** Constructor. */
	public MethodCallInputValueReference(MethodCallReference methodCallReference, String name,
			TextRegionLocation location, String ssa, String methodIdentifier) {
		super(name, location, ssa, methodIdentifier);
		this.methodCallReference = methodCallReference;
	}

	/** Returns the call. */
	public MethodCallReference getMethodCallReference() {
		return methodCallReference;
	}

	/** {@inheritDoc} */
	@Override
	public EReferenceType getType() {
		return EReferenceType.METHOD_CALL_INPUT;
	}

	/** {@inheritDoc} */
	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String ssa, TextRegionLocation location) {
		// The call is kept unchanged. A null location makes the clone reuse this reference's
		// location.
		return new MethodCallInputValueReference(methodCallReference, getName(), locationOrOwn(location), ssa,
				getMethodIdentifier());
	}

	/** {@inheritDoc} */
	@Override
	public String toFindingDescription() {
		// For name "x" and called method "concat" this yields "`x` is passed to `concat`".
		return "`" + getName() + "` is passed to `" + methodCallReference.getMethodName() + "`";
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		// The cast runs only after super.equals has confirmed that other has exactly this class,
		// because && short-circuits.
		return super.equals(other)
				&& methodCallReference.equals(((MethodCallInputValueReference) other).methodCallReference);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Combines the same parts as equals, so equal references get equal hashes.
		return 31 * super.hashCode() + methodCallReference.hashCode();
	}
}
