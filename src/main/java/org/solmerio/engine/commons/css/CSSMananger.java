package org.solmerio.engine.commons.css;

/** The CSS manager of the HTML pages written by the server (one instance). */
public class CSSMananger {

	/** The instance. */
	private static final CSSMananger INSTANCE = new CSSMananger();

	/** Constructor. */
	private CSSMananger() {
		// singleton
	}

	/** Returns the instance. */
	public static CSSMananger getInstance() {
		return INSTANCE;
	}
}
