package org.solmerio.engine.index.run;

import java.io.Serializable;
import java.util.OptionalInt;

/** Settings of this server instance that jobs may need (ports, instance name, URL prefix). */
public class InstanceConfiguration implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The HTTP port, if HTTP is enabled. */
	public final OptionalInt httpPort;

	/** The HTTPS port, if HTTPS is enabled. */
	public final OptionalInt httpsPort;

	/** The name of the instance. */
	public final String instanceName;

	/** The URL prefix of the services. */
	public final String urlPrefix;

	/** Constructor. */
	public InstanceConfiguration(OptionalInt httpPort, OptionalInt httpsPort, String instanceName,
			String urlPrefix) {
		this.httpPort = httpPort;
		this.httpsPort = httpsPort;
		this.instanceName = instanceName;
		this.urlPrefix = urlPrefix;
	}
}
