package org.solmerio.engine.index.configuration.model;

/**
 * An enumeration for supported repository connectors.
 */
public enum ERepositoryConnector implements IConnectorEnum {

	/** TFS repository connector. */
	TFS("TFS"),

	/** Repo for Git connector. */
	GIT_REPO("Repo for Git"),

	/** File system connector. */
	FILE_SYSTEM("File System"),

	/** Git connector. */
	GIT("Git"),

	/** GitHub connector. */
	GITHUB("GitHub"),

	/** Gerrit connector. */
	GERRIT("Gerrit"),

	/** SVN repository connector. */
	SVN("Subversion"),

	/** File system connector with support for analyzing multiple versions. */
	MULTI_VERSION_FILE_SYSTEM("Multi-Version File System"),

	/** Artifactory connector. */
	ARTIFACTORY("Artifactory");

	@Override
	public String getReadableName() {
		// This becomes the descriptor name and sort key. GITHUB here is "GitHub" while the issue
		// tracker uses "Github", and since comparison is case-sensitive they sort as distinct
		// names.
		return readableName;
	}

	/** Human-readable name. */
	private final String readableName;

	/** Create a repository connector. */
	private ERepositoryConnector(String readableName) {
		// The readable name is fixed per constant and never changes at runtime.
		this.readableName = readableName;
	}

}
