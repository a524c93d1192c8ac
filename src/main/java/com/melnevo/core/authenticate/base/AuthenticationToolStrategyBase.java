package com.melnevo.core.authenticate.base;

import org.solmerio.lib.commons.logging.ILogger;

/** Base class of the strategies that work with one server of an authentication tool. */
public abstract class AuthenticationToolStrategyBase<ServerDescription extends ServerDescriptionBase> {

	/** The server. */
	private final NamedServer<ServerDescription> server;

	/** The logger. */
	private final ILogger logger;

	/** Constructor. */
	public AuthenticationToolStrategyBase(NamedServer<ServerDescription> server, ILogger logger) {
		this.server = server;
		this.logger = logger;
	}

	/** Returns the server. */
	protected NamedServer<ServerDescription> getServer() {
		return server;
	}

	/** Returns the logger. */
	protected ILogger getLogger() {
		return logger;
	}
}
