package org.solmerio.engine.sourcecode.coverage.per.test;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nonnull;

/** Stores the full (external) id and internal id for test cases. */
public class TestCase implements Comparable<TestCase>, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The external id for the test case. */
	public String externalId;

	/** The internal id for the test case. */
	public String internalId;

	/** Creates a new test case object. */
	public TestCase(String externalId, String internalId) {
		this.externalId = externalId;
		this.internalId = internalId;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		TestCase testCase = (TestCase) o;
		// Both ids must match, and null ids are allowed. Because hashCode uses the same public
		// mutable fields, changing them after insertion into a hash set breaks lookup.
		return Objects.equals(externalId, testCase.externalId)
				&& Objects.equals(internalId, testCase.internalId);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(externalId, internalId);
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(@Nonnull TestCase o) {
		// Orders by internalId only, so two cases that differ only in externalId compare as 0 but
		// are not equal. A sorted set keeps just one of them. A null internalId throws here.
		return internalId.compareTo(o.internalId);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "TestCase{" + "externalId='" + externalId + '\''
				+ ", internalId='" + internalId + '\'' + '}';
	}
}
