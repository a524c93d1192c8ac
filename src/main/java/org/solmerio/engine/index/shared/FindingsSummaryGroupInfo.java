package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The number of findings of a group, by finding type. */
public class FindingsSummaryGroupInfo implements Serializable {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** The name. */
	private final String group;

	/** The parts. */
	private final ArrayList<FindingsSummaryTypeIdInfo> typeIdInfos;

	/** Constructor. */
	public FindingsSummaryGroupInfo(String group, List<FindingsSummaryTypeIdInfo> typeIdInfos) {
		this.group = group;
		this.typeIdInfos = new ArrayList<>(typeIdInfos);
	}

	/** Returns the name. */
	public String getGroup() {
		return group;
	}

	/** Returns the parts. */
	public List<FindingsSummaryTypeIdInfo> getTypeIdInfos() {
		return typeIdInfos;
	}
}
