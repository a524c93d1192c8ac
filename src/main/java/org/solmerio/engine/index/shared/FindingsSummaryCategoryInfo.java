package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The number of findings of a category, by finding group. */
public class FindingsSummaryCategoryInfo implements Serializable {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** The name. */
	private final String categoryName;

	/** The parts. */
	private final ArrayList<FindingsSummaryGroupInfo> groupInfos;

	/** Constructor. */
	public FindingsSummaryCategoryInfo(String categoryName, List<FindingsSummaryGroupInfo> groupInfos) {
		this.categoryName = categoryName;
		this.groupInfos = new ArrayList<>(groupInfos);
	}

	/** Returns the name. */
	public String getCategoryName() {
		return categoryName;
	}

	/** Returns the parts. */
	public List<FindingsSummaryGroupInfo> getGroupInfos() {
		return groupInfos;
	}
}
