package org.solmerio.engine.resource.external_records;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/**
 * A record of data from an external tool (e.g. a row of an exported table), with the values of
 * the record's fields.
 * 
 * @param <E>
 *            the enum of the fields
 */
public class ExternalDataRecord<E extends Enum<E>> implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The values of the fields. */
	private final EnumMap<E, String> values;

	/** Constructor. */
	public ExternalDataRecord(Map<E, String> values) {
		this.values = new EnumMap<>(values);
	}

	/** Returns the value of the field, or <code>null</code>. */
	public String getValue(E field) {
		return values.get(field);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return values.toString();
	}
}
