package org.solmerio.engine.commons.findings.location;

import java.io.Serializable;
import java.util.Objects;

/** Location of a finding: a whole element, given by its location (e.g. a file path) and uniform path. */
public class ElementLocation implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The location, e.g. the file system path of the element. */
	private final String location;

	/** The uniform path of the element. */
	private final String uniformPath;

	/** Constructor. */
	public ElementLocation(String location, String uniformPath) {
		this.location = location;
		this.uniformPath = uniformPath;
	}

	/** Returns the location, e.g. the file system path of the element. */
	public String getLocation() {
		return location;
	}

	/** Returns the uniform path of the element. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the location as text for display. */
	public String toLocationString() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		ElementLocation otherLocation = (ElementLocation) other;
		return Objects.equals(location, otherLocation.location) && Objects.equals(uniformPath, otherLocation.uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(location, uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return toLocationString();
	}
}
