/*
 * Lists the repository connectors that can be configured, each carrying a display name, a logo
 * path, a website URL, a description and whether it is account based, all exposed through the
 * IConnectorEnum getters. Constants built with four arguments go through the shorter constructor,
 * which marks them account based, so only FILE_SYSTEM and MULTI_VERSION_FILE_SYSTEM, which pass
 * false, are not.
 */
package org.solmerio.engine.index.configuration.model;

/**
 * Defines all repositories that may be used.
 */
public enum ERepositoryConnector implements IConnectorEnum<ERepositoryConnector> {
	/**
	 * Built with four arguments, so isAccountBased() returns true for this constant.
	 */
	TFS("TFS",
			"images/connectors/tfs.png",
			"http://www.visualstudio.com/en-us/products/tfs-overview-vs.aspx",
			"Reads files from a Team Foundation Server (TFS) repository."),

	/**
	 * The explicit false makes this connector not account based, and its website URL is an empty
	 * string rather than null.
	 */
	FILE_SYSTEM("File System",
			"images/connectors/file.png",
			"",
			"Reads files from a directory in the local file system.", false),

	/**
	 * Due for removal.
	 */
	GIT_REPO("Repo for Git",
			"",
			"",
			"Due for removal."),

	GIT("Git",
			"images/connectors/git.svg",
			"http://git-scm.com/",
			"Reads files from a Git repository. Local repositories as well as remote repositories using Https and SSH are supported."),

	GITHUB("GitHub",
			"images/connectors/github.svg",
			"https://github.com/",
			"Reads code from a GitHub project and annotates pull requests."),

	GERRIT("Gerrit",
			"images/connectors/gerrit.svg",
			"https://www.gerritcodereview.com/",
			"Reads data from a Gerrit repository and votes on reviews."),

	SVN("Subversion",
			"images/connectors/svn.svg",
			"http://subversion.apache.org/",
			"Reads files from a Subversion (SVN) repository. Supports file, https, svn, and ssh+svn protocols."),

	MULTI_VERSION_FILE_SYSTEM("Multi-Version File System",
			"images/connectors/file.png",
			"",
			"Reads files from a directory in the local file system. Folder names must be numeric and are interpreted as timestamps (milliseconds since January 1, 1970 00:00:00.000 GMT).", false),

	ARTIFACTORY("Artifactory",
			"images/connectors/artifactory.png",
			"https://www.jfrog.com/artifactory/",
			"Reads code in ZIP archives from a Artifactory repository. E.g. used for including code generated during a build.");

	private final String readableName;
	private final String logoUrl;
	private final String websiteUrl;
	private final String description;
	/**
	 * False only for the two constants that pass false to the five-argument constructor.
	 */
	private final boolean isAccountBased;

	private ERepositoryConnector(String readableName, String logoUrl, String websiteUrl, String description, boolean isAccountBased) {
		this.readableName = readableName;
		this.logoUrl = logoUrl;
		this.websiteUrl = websiteUrl;
		this.description = description;
		this.isAccountBased = isAccountBased;
	}

	/**
	 * Defaults the account flag to true, so a new constant needs an explicit false to avoid being
	 * treated as account based.
	 */
	private ERepositoryConnector(String readableName, String logoUrl, String websiteUrl, String description) {
		this(readableName, logoUrl, websiteUrl, description, true);
	}

	/** Readable name for the tool. */
	@Override
	public String getReadableName() {
		return readableName;
	}

	/** Relative path to logo image. */
	@Override
	public String getLogoUrl() {
		// Returns an empty string for GIT_REPO, which declares no logo.
		return logoUrl;
	}

	/** URL of tool's website. */
	@Override
	public String getWebsiteUrl() {
		// Returns an empty string for FILE_SYSTEM, GIT_REPO and MULTI_VERSION_FILE_SYSTEM.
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
