package com.melnevo.index.migration.finding;

/**
 * Names a finding in the XML of an analysis profile: the finding's name and the name of the analysis group it stands
 * in.
 */
public class FindingMigrationDescription {

	/** The name of the finding. */
	private final String findingName;

	/** The name of the analysis group of the finding. */
	private final String groupName;

	/** Constructor. */
	public FindingMigrationDescription(String findingName, String groupName) {
		this.findingName = findingName;
		this.groupName = groupName;
	}

	/** Returns the name of the finding. */
	public String getFindingName() {
		return findingName;
	}

	/** Returns the name of the analysis group of the finding. */
	public String getGroupName() {
		return groupName;
	}
}
