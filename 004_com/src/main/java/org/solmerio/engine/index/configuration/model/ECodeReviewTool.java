package org.solmerio.engine.index.configuration.model;

/**
 * An enumeration for supported code review tool connectors.
 */
public enum ECodeReviewTool implements IConnectorEnum {

	/** Code review tool from Atlassian. */
	CRUCIBLE("Crucible"),

	/**
	 * The lone semicolon closes the constant list after a trailing comma, so new constants can be
	 * added above it without touching this line.
	 */
	;

	@Override
	public String getReadableName() {
		// This becomes the descriptor name used for display and for sorting connectors.
		return readableName;
	}

	/** Human-readable name. */
	private final String readableName;

	/** Create a code review tool. */
	private ECodeReviewTool(String readableName) {
		this.readableName = readableName;
	}

}
