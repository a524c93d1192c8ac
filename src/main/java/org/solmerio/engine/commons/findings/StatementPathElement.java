package org.solmerio.engine.commons.findings;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;

/**
 * Element of the statement path of a finding (e.g. the steps of a data flow),
 * with the indexes of its predecessors in the path.
 */
public class StatementPathElement implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Indexes of the predecessor elements in the path. */
	private final HashSet<Integer> predecessorPathElements;

	/** The location of the statement. */
	private ElementLocation location;

	/** Description of the step. */
	private final String description;

	/** Constructor. */
	public StatementPathElement(Set<Integer> predecessorPathElements, ElementLocation location, String description) {
		this.predecessorPathElements = new HashSet<>(predecessorPathElements);
		this.location = location;
		this.description = description;
	}

	/** Returns the indexes of the predecessor elements. */
	public Set<Integer> getPredecessorPathElements() {
		return predecessorPathElements;
	}

	/** Adds the index of a predecessor element. */
	public void addPredecessorPathElement(int index) {
		predecessorPathElements.add(index);
	}

	/** Returns the location. */
	public ElementLocation getLocation() {
		return location;
	}

	/** Sets the location. */
	public void setLocation(ElementLocation location) {
		this.location = location;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}
}
