package org.solmerio.engine.commons.findings.location;

import java.util.Objects;

/** Location of a named part of an element, e.g. a block of a model, given by its qualified name. */
public class QualifiedNameLocation extends ElementLocation {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The qualified name. */
	private final String qualifiedName;

	/** Constructor. */
	public QualifiedNameLocation(String qualifiedName, String location, String uniformPath) {
		super(location, uniformPath);
		this.qualifiedName = qualifiedName;
	}

	/** Returns the qualified name. */
	public String getQualifiedName() {
		return qualifiedName;
	}

	/** {@inheritDoc} */
	@Override
	public String toLocationString() {
		return getUniformPath() + ":" + qualifiedName;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return super.equals(other) && Objects.equals(qualifiedName, ((QualifiedNameLocation) other).qualifiedName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), qualifiedName);
	}
}
