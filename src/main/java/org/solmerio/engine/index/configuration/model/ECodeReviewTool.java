package org.solmerio.engine.index.configuration.model;

/**
 * Defines all code review tools that may be used.
 */
public enum ECodeReviewTool implements IConnectorEnum<ECodeReviewTool> {
	/**
	 * Configuration for Crucible code review tool from Atlassian.
	 */
	CRUCIBLE("Crucible",
			"images/connectors/crucible.png",
			"https://www.atlassian.com/software/crucible",
			"Loads code reviews from Atlassian Crucible.", true);

	private final String readableName;
	private final String logoUrl;
	private final String websiteUrl;
	private final String description;
	private final boolean isAccountBased;

	/**
	 * This enum has no shorter constructor, so every constant must state explicitly whether it is
	 * account based.
	 */
	private ECodeReviewTool(String readableName, String logoUrl, String websiteUrl, String description, boolean isAccountBased) {
		this.readableName = readableName;
		this.logoUrl = logoUrl;
		this.websiteUrl = websiteUrl;
		this.description = description;
		this.isAccountBased = isAccountBased;
	}

	/** Readable name for the tool. */
	@Override
	public String getReadableName() {
		return readableName;
	}

	/** Relative path to logo image. */
	@Override
	public String getLogoUrl() {
		// This is a relative image path, not a website address; getWebsiteUrl returns the site.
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
