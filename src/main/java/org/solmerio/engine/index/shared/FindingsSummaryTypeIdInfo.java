package org.solmerio.engine.index.shared;

import java.io.Serializable;

/** The number of findings of a finding type. */
public class FindingsSummaryTypeIdInfo implements Serializable {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** The finding type. */
	private final String typeId;

	/** The number of findings. */
	private final int count;

	/** Constructor. */
	public FindingsSummaryTypeIdInfo(String typeId, int count) {
		this.typeId = typeId;
		this.count = count;
	}

	/** Returns the finding type. */
	public String getTypeId() {
		return typeId;
	}

	/** Returns the number of findings. */
	public int getCount() {
		return count;
	}
}
