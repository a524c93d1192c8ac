package org.solmerio.engine.architecture.assessment.shared;

import java.io.Serializable;
import java.util.Objects;

/** A dependency from a source type (or file) to a target type. */
public class TypeDependency implements Serializable, Comparable<TypeDependency> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The source. */
	private final String source;

	/** The target. */
	private final String target;

	/** Constructor. */
	public TypeDependency(String source, String target) {
		this.source = source;
		this.target = target;
	}

	/** Returns the source. */
	public String getSource() {
		return source;
	}

	/** Returns the target. */
	public String getTarget() {
		return target;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TypeDependency)) {
			return false;
		}
		TypeDependency dependency = (TypeDependency) other;
		return source.equals(dependency.source) && target.equals(dependency.target);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(source, target);
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(TypeDependency other) {
		int result = source.compareTo(other.source);
		if (result != 0) {
			return result;
		}
		return target.compareTo(other.target);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return source + " -> " + target;
	}
}
