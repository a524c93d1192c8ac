package com.melnevo.index.cookies;

/** A cookie to send to a server: name, value and the domain it is valid for, on all paths. */
public class Cookie {

	/** The name. */
	private final String name;

	/** The value. */
	private final String value;

	/** The domain. */
	private final String domain;

	/** Constructor. */
	public Cookie(String name, String value, String domain) {
		this.name = name;
		this.value = value;
		this.domain = domain;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the value. */
	public String getValue() {
		return value;
	}

	/** Returns the domain. */
	public String getDomain() {
		return domain;
	}

	/** Returns the path the cookie is valid for: all paths. */
	public String getPath() {
		return "/";
	}
}
