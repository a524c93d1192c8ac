package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * A value a called method returns or writes: the variable (or field) with the given name after the call.
 */
public class MethodCallReturnValueReference extends TaintGraphReferenceBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The call. */
	private final MethodCallReference methodCallReference;

	/** Whether the call writes a field (a side effect) rather than a local variable. */
	private final boolean forField;

	/** Constructor. */
	public MethodCallReturnValueReference(MethodCallReference methodCallReference, String name,
			TextRegionLocation location, String ssa, String methodIdentifier, boolean forField) {
		super(name, location, ssa, methodIdentifier);
		this.methodCallReference = methodCallReference;
		this.forField = forField;
	}

	/** Returns the call. */
	public MethodCallReference getMethodCallReference() {
		return methodCallReference;
	}

	/** Returns whether the call writes a field. */
	public boolean isForField() {
		return forField;
	}

	/** {@inheritDoc} */
	@Override
	public EReferenceType getType() {
		return EReferenceType.METHOD_CALL_RETURN;
	}

	/** {@inheritDoc} */
	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String ssa, TextRegionLocation location) {
		return new MethodCallReturnValueReference(methodCallReference, getName(), locationOrOwn(location), ssa,
				getMethodIdentifier(), forField);
	}

	/** {@inheritDoc} */
	@Override
	public String toFindingDescription() {
		return "`" + getName() + "` is returned by `" + methodCallReference.getMethodName() + "`";
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return super.equals(other)
				&& methodCallReference.equals(((MethodCallReturnValueReference) other).methodCallReference);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return 31 * super.hashCode() + methodCallReference.hashCode();
	}
}
