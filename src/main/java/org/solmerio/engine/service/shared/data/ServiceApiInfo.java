package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.List;

/**
 * Information about the API a server offers: the path prefixes of its global
 * and project services.
 */
public class ServiceApiInfo implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The prefixes of the global services. */
	private final List<String> globalServices;

	/** The prefixes of the project services. */
	private final List<String> projectServices;

	/** Constructor. */
	public ServiceApiInfo(List<String> globalServices, List<String> projectServices) {
		this.globalServices = globalServices;
		this.projectServices = projectServices;
	}
}
