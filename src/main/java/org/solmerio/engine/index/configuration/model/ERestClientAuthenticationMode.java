package org.solmerio.engine.index.configuration.model;

/** The authentication modes of REST clients for external tools. */
public enum ERestClientAuthenticationMode {

	/** HTTP basic authentication. */
	BASIC("basic"),

	/** Basic authentication, falling back to other schemes offered by the server. */
	BASIC_FALLBACK("basic-fallback"),

	/** Basic authentication and NTLM. */
	BASIC_NTLM("basic-ntlm"),

	/** HTTP digest authentication. */
	DIGEST("digest");

	/** The id of the mode. */
	private final String id;

	/** Constructor. */
	private ERestClientAuthenticationMode(String id) {
		this.id = id;
	}

	/**
	 * Returns the mode with the given id or constant name (case-insensitive). An
	 * unset value (null or empty) gives the default {@link #BASIC}.
	 */
	public static ERestClientAuthenticationMode fromId(String id) {
		if (id == null || id.trim().isEmpty()) {
			return BASIC;
		}
		for (ERestClientAuthenticationMode mode : values()) {
			if (mode.id.equalsIgnoreCase(id.trim()) || mode.name().equalsIgnoreCase(id.trim())) {
				return mode;
			}
		}
		throw new IllegalArgumentException("Unknown authentication mode: " + id);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return id;
	}
}
