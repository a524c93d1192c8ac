package org.solmerio.lib.commons.html;

import java.util.Locale;

/** HTML elements. */
public enum EHTMLElement {

	/** Link. */
	A,

	/** Body. */
	BODY,

	/** Block. */
	DIV,

	/** Heading 1. */
	H1,

	/** Heading 2. */
	H2,

	/** Head. */
	HEAD,

	/** Root element. */
	HTML,

	/** List item. */
	LI,

	/** Link to a resource. */
	LINK,

	/** Meta information. */
	META,

	/** Content shown without JavaScript. */
	NOSCRIPT,

	/** Paragraph. */
	P,

	/** Script. */
	SCRIPT,

	/** Inline span. */
	SPAN,

	/** Style sheet. */
	STYLE,

	/** Table. */
	TABLE,

	/** Table cell. */
	TD,

	/** Title. */
	TITLE,

	/** Table row. */
	TR,

	/** Unordered list. */
	UL;

	/** Returns the tag name. */
	public String getName() {
		return name().toLowerCase(Locale.ENGLISH);
	}
}
