package org.solmerio.engine.index.configuration.model;

/**
 * Defines all issue trackers that may be used.
 */
public enum EIssueTracker implements IConnectorEnum<EIssueTracker> {
	/**
	 * Configuration for Redmine open source issue tracker.
	 */
	REDMINE("Redmine",
			"images/connectors/redmine.png",
			"http://www.redmine.org/",
			"Loads issues from a Redmine server."),

	/**
	 * Configuration for Jira issue tracker from Atlassian.
	 */
	JIRA("Jira",
			"images/connectors/jira.svg",
			"https://www.atlassian.com/en/software/jira",
			"Loads issues from the Jira tracker."),

	/**
	 * Configuration for TFS (Team Foundation Server from Microsoft) work item tracker.
	 */
	TFS("TFS Work Item Tracker",
			"images/connectors/tfs.png",
			"http://www.visualstudio.com/en-us/products/tfs-overview-vs.aspx",
			"Loads work items from TFS."),

	/**
	 * Configuration for GitHub open source issue tracker.
	 */
	GITHUB("Github",
			"images/connectors/github.svg",
			"https://github.com",
			"Loads issues from a Github repository."),

	/**
	 * Configuration for RTC (Jazz) issue tracker from IBM.
	 */
	RTC("IBM RTC/Jazz",
			"images/connectors/jazz.png",
			"http://www.jazz.net/",
			"Loads issues from an IBM RTC/Jazz server.");

	private final String readableName;
	private final String logoUrl;
	private final String websiteUrl;
	private final String description;
	/**
	 * This is fixed to true for every tracker and no constructor can change it. A tracker that is
	 * not account based would require changing this field.
	 */
	private final boolean isAccountBased = true;

	/**
	 * TFS and GITHUB are also constants in ERepositoryConnector. They are separate enum types with
	 * their own readable names, such as "TFS Work Item Tracker" versus "TFS".
	 */
	private EIssueTracker(String readableName, String logoUrl, String websiteUrl, String description) {
		this.readableName = readableName;
		this.logoUrl = logoUrl;
		this.websiteUrl = websiteUrl;
		this.description = description;
	}

	/** Readable name for the tool. */
	@Override
	public String getReadableName() {
		return readableName;
	}

	/** Relative path to logo image. */
	@Override
	public String getLogoUrl() {
		return logoUrl;
	}

	/** URL of tool's website. */
	@Override
	public String getWebsiteUrl() {
		return websiteUrl;
	}

	/** Description for the tool. */
	@Override
	public String getDescription() {
		return description;
	}

	/** Returns whether the connector is account based */
	@Override
	public boolean isAccountBased() {
		return isAccountBased;
	}
}
