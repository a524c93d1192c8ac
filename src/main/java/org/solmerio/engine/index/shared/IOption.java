package org.solmerio.engine.index.shared;

import java.io.Serializable;

/**
 * An option (setting) of the server, a project or a user. Its public fields, annotated with
 * {@link AOptionFieldDescription}, are its values.
 */
public interface IOption extends Serializable {

	/** Returns a message describing why the values are invalid, or <code>null</code> if they are valid. */
	String validate();
}
