package org.solmerio.engine.commons.findings;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;

/**
 * A finding created by an analysis: it belongs to a {@link FindingGroup} and
 * is attached to the analysed element. Besides message and location it has
 * string properties and typed values (see {@link EFindingKeys}).
 */
public class Finding {

	/** The group of the finding. */
	private final FindingGroup group;

	/** The message. */
	private final String message;

	/** The location. */
	private ElementLocation location;

	/** The properties. */
	private final Map<String, Object> properties = new HashMap<>();

	/** The values by key. */
	private final Map<String, Object> values = new HashMap<>();

	/** Constructor; use {@link FindingGroup#createFinding(String, ElementLocation)}. */
	/* package */ Finding(FindingGroup group, String message, ElementLocation location) {
		this.group = group;
		this.message = message;
		this.location = location;
	}

	/** Returns the group. */
	public FindingGroup getGroup() {
		return group;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the location. */
	public ElementLocation getLocation() {
		return location;
	}

	/** Sets the location. */
	public void setLocation(ElementLocation location) {
		this.location = location;
	}

	/** Returns the (modifiable) properties. */
	public Map<String, Object> getProperties() {
		return properties;
	}

	/** Returns the value of the key or <code>null</code>. */
	public Object getValue(String key) {
		return values.get(key);
	}

	/** Sets the value of the key. */
	public void setValue(String key, Object value) {
		values.put(key, value);
	}
}
