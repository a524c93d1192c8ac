package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * A node of a method taint graph: a value at one point of a method (a variable in single static assignment form, a
 * field, a method call's input or return value, a source or a sink). Two references are equal if they have the same
 * type, name, SSA index and method.
 */
public abstract class TaintGraphReferenceBase implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The kinds of references. */
	public enum EReferenceType {
		/** A local variable. */
		LOCAL,
		/** A field (or global variable) of the program. */
		FIELD,
		/** A parameter of the method. */
		PARAMETER,
		/** A value passed to a called method. */
		METHOD_CALL_INPUT,
		/** A value returned (or written) by a called method. */
		METHOD_CALL_RETURN,
		/** A taint source. */
		SOURCE,
		/** A taint sink. */
		SINK
	}

	/** The (lower case) name of the variable or parameter. */
	private final String name;

	/** The location of the statement, or null if unknown. */
	private final TextRegionLocation location;

	/** The single static assignment index that tells apart the values of one variable. */
	private final String ssa;

	/** The identifier of the method (uniform path#method name) the reference belongs to. */
	private final String methodIdentifier;

	/** Constructor. */
	protected TaintGraphReferenceBase(String name, TextRegionLocation location, String ssa, String methodIdentifier) {
		this.name = name;
		this.location = location;
		this.ssa = ssa;
		this.methodIdentifier = methodIdentifier;
	}

	/** Returns the kind of this reference. */
	public abstract EReferenceType getType();

	/**
	 * Returns a copy of this reference with the given SSA index, at the given location (null keeps this reference's
	 * location).
	 */
	public abstract TaintGraphReferenceBase cloneWithNewSSA(String ssa, TextRegionLocation location);

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the location or null. */
	public TextRegionLocation getLocation() {
		return location;
	}

	/** Returns the method identifier. */
	public String getMethodIdentifier() {
		return methodIdentifier;
	}

	/** Returns the location given to a clone: the given one, or this reference's if null. */
	protected TextRegionLocation locationOrOwn(TextRegionLocation newLocation) {
		if (newLocation == null) {
			return location;
		}
		return newLocation;
	}

	/** Returns the text describing this reference in a finding's statement path. */
	public String toFindingDescription() {
		return "`" + name + "` " + getType().name().toLowerCase().replace('_', ' ');
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		TaintGraphReferenceBase reference = (TaintGraphReferenceBase) other;
		return Objects.equals(name, reference.name) && Objects.equals(ssa, reference.ssa)
				&& Objects.equals(methodIdentifier, reference.methodIdentifier);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(getClass().getName(), name, ssa, methodIdentifier);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getType() + ":" + name + "@" + ssa;
	}
}
