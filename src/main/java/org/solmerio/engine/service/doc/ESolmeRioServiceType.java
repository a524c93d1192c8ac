package org.solmerio.engine.service.doc;

/** The kind of a service, used to group services in the API documentation. */
public enum ESolmeRioServiceType {

	/** A service that serves the web user interface. */
	WEB_UI,

	/** A service of the core API. */
	CORE,

	/** A service for debugging purposes. */
	DEBUG
}
