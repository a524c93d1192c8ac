package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;
import java.util.Objects;

/**
 * The details of a test as uploaded in a test list: its ids and when it last changed.
 */
public class TestDetails implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The id of the test in the tool that runs it. */
	public String externalId;

	/** The uniform path of the test. */
	public String internalId;

	/** The name of the test shown to users. */
	public String displayName;

	/** The timestamp of the last change of the test. */
	public long lastChangedTimestamp;

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TestDetails)) {
			return false;
		}
		TestDetails details = (TestDetails) other;
		return Objects.equals(externalId, details.externalId) && Objects.equals(internalId, details.internalId)
				&& Objects.equals(displayName, details.displayName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(externalId, internalId, displayName);
	}
}
