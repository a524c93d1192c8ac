/*
 * Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves and whose SAP system can't be
 * had. Its destinations and RFC functions answer from a local folder, see JCoDestinationManager.
 */
package com.sap.conn.jco;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** The import or export parameters of a call of an RFC function. */
public class JCoParameterList implements Iterable<JCoField> {

	/** The parameters by name. */
	private final Map<String, JCoField> fields = new LinkedHashMap<>();

	/** Adds or replaces a parameter. */
	void add(String name, Object value) {
		fields.put(name, new JCoField(name, value));
	}

	/** Sets the value of a parameter. */
	public void setValue(String name, String value) {
		getField(name).value = value;
	}

	/** Sets the value of a parameter. */
	public void setValue(String name, int value) {
		getField(name).value = value;
	}

	/** Returns the value of a parameter as bytes. */
	public byte[] getByteArray(String name) {
		Object value = getField(name).value;
		if (value instanceof byte[]) {
			return (byte[]) value;
		}
		return String.valueOf(value).getBytes(StandardCharsets.UTF_8);
	}

	/** Returns the value of a parameter as a character (blank if empty). */
	public char getChar(String name) {
		String value = new String(getByteArray(name), StandardCharsets.UTF_8);
		if (value.isEmpty()) {
			return ' ';
		}
		return value.charAt(0);
	}

	/**
	 * Returns the parameter of the given name.
	 * 
	 * @throws IllegalArgumentException
	 *             if the function has no such parameter.
	 */
	private JCoField getField(String name) {
		JCoField field = fields.get(name);
		if (field == null) {
			throw new IllegalArgumentException("No parameter " + name);
		}
		return field;
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<JCoField> iterator() {
		return fields.values().iterator();
	}
}
