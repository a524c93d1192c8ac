package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * The metrics of a project in the order their values are stored in each
 * {@link MetricDirectoryEntry}.
 */
public class MetricDirectorySchema implements Serializable {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** The entries in value order. */
	private final List<MetricDirectorySchemaEntry> entries = new ArrayList<>();

	/** Appends an entry. */
	public void addEntry(MetricDirectorySchemaEntry entry) {
		entries.add(entry);
	}

	/** Returns the entry at the given position. */
	public MetricDirectorySchemaEntry getEntry(int position) {
		return entries.get(position);
	}

	/** Returns all entries in value order. */
	public UnmodifiableList<MetricDirectorySchemaEntry> getEntries() {
		return CollectionUtils.asUnmodifiable(entries);
	}

	/** Returns the number of entries. */
	public int size() {
		return entries.size();
	}

	/** Returns the position of the metric with the given name (or id), -1 if there is none. */
	public int getValuePosition(String metricName) {
		for (int i = 0; i < entries.size(); i++) {
			if (metricName.equals(entries.get(i).getName()) || metricName.equals(entries.get(i).getMetricId())) {
				return i;
			}
		}
		return -1;
	}
}
