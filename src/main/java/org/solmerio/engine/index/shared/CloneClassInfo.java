package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A clone class, the value stored in the clone class index: the instances of one piece of code, the
 * first being the instance in the element the class was detected from.
 */
public class CloneClassInfo implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The number of normalized units of the first instance. */
	private final int units;

	/** The instances. */
	private final List<CloneInfo> instances = new ArrayList<>();

	/** Constructor. */
	public CloneClassInfo(int units) {
		this.units = units;
	}

	/** Returns the number of normalized units of the first instance. */
	public int getUnits() {
		return units;
	}

	/** Adds an instance. */
	public void addInstance(CloneInfo instance) {
		instances.add(instance);
	}

	/** Returns the instances. */
	public List<CloneInfo> getInstances() {
		return instances;
	}
}
