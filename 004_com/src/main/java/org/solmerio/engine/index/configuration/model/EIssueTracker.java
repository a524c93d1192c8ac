package org.solmerio.engine.index.configuration.model;

/**
 * An enumeration for supported issue tracker connectors.
 */
public enum EIssueTracker implements IConnectorEnum {

	/** Issue Tracker from RedMine. */
	REDMINE("Redmine"),

	/** Issue Tracker from Atlassian. */
	JIRA("Jira"),

	/** Issue Tracker from Microsoft. */
	TFS("TFS Work Item Tracker"),

	/** Github */
	GITHUB("Github"),

	/** RTC - IBM Rational Team Concert */
	RTC("IBM RTC/Jazz");

	@Override
	public String getReadableName() {
		// This becomes ConnectorDescriptorBase.getName and its sort key, so renaming a tracker
		// changes its position among connectors.
		return readableName;
	}

	/** Human-readable name. */
	private final String readableName;

	/** Create an issue tracker. */
	private EIssueTracker(String readableName) {
		this.readableName = readableName;
	}

}
