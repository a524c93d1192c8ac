package org.solmerio.engine.index.shared;

import java.io.Serializable;

/**
 * A clone class, the value stored in the clone class index. Its callers use no
 * members of it beyond storing it by serialization.
 */
public class CloneClassInfo implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;
}
