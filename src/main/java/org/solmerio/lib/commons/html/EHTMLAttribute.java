package org.solmerio.lib.commons.html;

import java.util.Locale;

/** HTML attributes. */
public enum EHTMLAttribute {

	/** CSS class. */
	CLASS,

	/** Color. */
	COLOR,

	/** Content of a meta element. */
	CONTENT,

	/** Link target. */
	HREF,

	/** HTTP header of a meta element. */
	HTTP_EQUIV,

	/** Relation of a link. */
	REL,

	/** Source of a script. */
	SRC,

	/** Type. */
	TYPE;

	/** Returns the attribute name (e.g. "http-equiv"). */
	public String getName() {
		return name().toLowerCase(Locale.ENGLISH).replace('_', '-');
	}
}
