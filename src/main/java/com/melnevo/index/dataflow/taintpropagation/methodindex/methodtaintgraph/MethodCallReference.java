package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.io.Serializable;
import java.util.Objects;

/** A call of a method (or function) at one statement of the analysed method. */
public class MethodCallReference implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The (lower case) name of the called method. */
	private final String methodName;

	/** The id of the CFG node of the call, which tells apart several calls of one method. */
	private final int nodeId;

	/** The identifier of the calling method. */
	private final String callingMethodIdentifier;

	/** Constructor. */
	public MethodCallReference(String methodName, int nodeId, String callingMethodIdentifier) {
		this.methodName = methodName;
		this.nodeId = nodeId;
		this.callingMethodIdentifier = callingMethodIdentifier;
	}

	/** Returns the name of the called method. */
	public String getMethodName() {
		return methodName;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof MethodCallReference)) {
			return false;
		}
		MethodCallReference call = (MethodCallReference) other;
		return methodName.equals(call.methodName) && nodeId == call.nodeId
				&& Objects.equals(callingMethodIdentifier, call.callingMethodIdentifier);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(methodName, nodeId, callingMethodIdentifier);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return methodName + "@" + nodeId;
	}
}
