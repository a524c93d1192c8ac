package org.solmerio.engine.service.shared;

/** The HTTP methods a service may answer. */
public enum EHttpMethod {

	/** HTTP GET. */
	GET,

	/** HTTP POST. */
	POST,

	/** HTTP PUT. */
	PUT,

	/** HTTP DELETE. */
	DELETE
}
