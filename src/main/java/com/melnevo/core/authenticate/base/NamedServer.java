package com.melnevo.core.authenticate.base;

/**
 * Combines the server name as defined in the maintenance panel with the
 * ServerDescription defined in a ServerDescriptionBase subclass. For example
 * <code>Foo</code> could be a name for the JIRA server:
 * <code>https://jira.example</code>
 * 
 */
public class NamedServer<ServerDescription extends ServerDescriptionBase> {

	/**
	 * This is the key under which the description is stored in the server option index. Both
	 * fields are set only in the constructor.
	 */
	private String name;

	private ServerDescription serverDescription;

	public NamedServer(String name, ServerDescription serverDescription) {
		super();
		this.name = name;
		this.serverDescription = serverDescription;
	}

	/**
	 * Returns the name of the server in the Melnevo server option index
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the options for this authentication server
	 */
	public ServerDescription getDescription() {
		return serverDescription;
	}
}
