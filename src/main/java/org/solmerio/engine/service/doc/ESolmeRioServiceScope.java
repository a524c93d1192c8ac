package org.solmerio.engine.service.doc;

/** The scope under which a service is reachable. */
public enum ESolmeRioServiceScope {

	/** The service is called as {@code /<id>...}. */
	GLOBAL,

	/** The service is called within a project as {@code /p/<project>/<id>...}. */
	PROJECT
}
