package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * The metric values of an element or directory (uniform path), stored in the order of a
 * {@link MetricDirectorySchema}, and for directories the values of their direct children.
 */
public class MetricDirectoryEntry implements Serializable, Comparable<MetricDirectoryEntry> {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** The uniform path. */
	private final String uniformPath;

	/** The values in schema order. */
	private Object[] values;

	/** The values of the children by their uniform path. */
	private final LinkedHashMap<String, Object[]> childMetrics = new LinkedHashMap<>();

	/**
	 * Constructor with one (empty) value per schema entry; a missing schema (not
	 * written yet while a project is first analysed) means no metrics yet.
	 */
	public MetricDirectoryEntry(String uniformPath, MetricDirectorySchema schema) {
		this.uniformPath = uniformPath;
		this.values = new Object[schema == null ? 0 : schema.size()];
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the values in schema order. */
	public Object[] getValues() {
		return values;
	}

	/** Sets the values in schema order. */
	public void setValues(Object[] values) {
		this.values = values;
	}

	/** Returns the value at the given position, which must be set. */
	public Object getValue(int position) {
		Object value = values[position];
		CCSMAssert.isNotNull(value, "No value at position " + position + " for " + uniformPath);
		return value;
	}

	/** Returns the value at the given position (or <code>null</code>). */
	public Object getValueWithoutNullAssert(int position) {
		return values[position];
	}

	/** Returns the value at the given position, or the default if there is none. */
	public Object getValueOrDefault(int position, Object defaultValue) {
		if (position < 0 || position >= values.length || values[position] == null) {
			return defaultValue;
		}
		return values[position];
	}

	/** Returns the numeric value at the given position (0 if there is none). */
	public double getDoubleValue(int position) {
		return ((Number) getValueOrDefault(position, 0d)).doubleValue();
	}

	/** Returns the values of the children by their uniform path. */
	public Map<String, Object[]> getChildMetricsMap() {
		return childMetrics;
	}

	/** Sets the values of the child with the given uniform path. */
	public void setChildMetrics(String childPath, Object[] childValues) {
		childMetrics.put(childPath, childValues);
	}

	/** Sets the values of the given child from its entry. */
	public void insertOrUpdateChild(MetricDirectoryEntry child) {
		setChildMetrics(child.getUniformPath(), child.getValues());
	}

	/** Orders by uniform path, so a directory comes before its children. */
	@Override
	public int compareTo(MetricDirectoryEntry other) {
		return uniformPath.compareTo(other.uniformPath);
	}
}
