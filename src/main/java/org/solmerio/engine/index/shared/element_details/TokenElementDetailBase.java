package org.solmerio.engine.index.shared.element_details;

import java.io.Serializable;

/**
 * Base class of the details stored with a token element beside its tokens: facts about the
 * element found while reading it (e.g. its variables or that it is hidden).
 */
public abstract class TokenElementDetailBase implements Serializable {

	/** SVUID */
	private static final long serialVersionUID = 1;
}
