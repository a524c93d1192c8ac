package org.solmerio.engine.index.shared;

import java.io.Serializable;

/**
 * A clone instance located at a uniform path, as returned by the clones
 * service. Its callers use no members of it beyond receiving it in a list.
 */
public class CloneInfo implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;
}
