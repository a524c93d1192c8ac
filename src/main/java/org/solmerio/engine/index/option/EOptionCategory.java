package org.solmerio.engine.index.option;

/** Enumeration for categorization of options */
public enum EOptionCategory {

	/** Server related options */
	SERVER("Server Settings"),

	/** Internal server accounts */
	ACCOUNT("System Accounts"),
	/** Authentication related options */
	AUTH("Authentication"),
	/** Settings for the Email server */
	EMAIL("Email Server"),
	/** Thresholds used for plots/tables in web */
	THRESHOLDS("Metric Thresholds"),
	/** SAP related settings */
	SAP("SAP"),
	/** GitHub related settings */
	GITHUB("GitHub Integration"),
	/** Backup related settings */
	BACKUP("Automatic Backup"),
	/**
	 * Options which can be used to fine tune the server (e.g. how many
	 * resources are available)
	 */
	LIMITS("Server Limits"),
	/** Options which are related to sign up registration */
	REGISTRATION("User Registration"),
	/** Everything else */
	OTHER("Other");

	/**
	 * Display label shown to admins. It is separate from the constant's identifier returned by the
	 * final name(), which getName does not replace.
	 */
	private final String name;

	/** Creates a category with the given name for display to admins */
	private EOptionCategory(String name) {
		this.name = name;
	}

	/** Returns the name of the category for display to admins */
	public String getName() {
		return name;
	}

}
