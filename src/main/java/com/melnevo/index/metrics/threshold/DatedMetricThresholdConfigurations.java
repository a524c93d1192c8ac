package com.melnevo.index.metrics.threshold;

import com.melnevo.index.baseline.BaselineIndex;
import com.melnevo.index.baseline.BaselineInfo;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The threshold configurations of a project over time, each with the date from which it applies. The time
 * specification of the project option lists them one per line as <code>configuration name@time</code>, where the time
 * is a timestamp in milliseconds or the name of a baseline; without a time, a configuration applies from the start.
 */
public class DatedMetricThresholdConfigurations {

	/** Separates the configuration name from the time in an entry. */
	private static final String TIME_SEPARATOR = "@";

	/** The configurations with the dates from which they apply, ordered by date. */
	private final List<Pair<Date, MetricThresholdConfiguration>> entries = new ArrayList<>();

	/** Adds a configuration that applies from the given date on. */
	public void addEntry(MetricThresholdConfiguration configuration, Date validFrom) {
		entries.add(new Pair<>(validFrom, configuration));
		entries.sort(Comparator.comparing(Pair::getFirst));
	}

	/**
	 * Returns the interval of the configuration that applies at the date: the latest that starts at or before it (the
	 * first one for earlier dates).
	 */
	public MetricThresholdConfigurationInterval getConfigurationInterval(Date date) {
		int index = 0;
		while (index + 1 < entries.size() && !entries.get(index + 1).getFirst().after(date)) {
			index++;
		}
		Date end = null;
		if (index + 1 < entries.size()) {
			end = entries.get(index + 1).getFirst();
		}
		return new MetricThresholdConfigurationInterval(entries.get(index).getSecond(), entries.get(index).getFirst(),
				end);
	}

	/** Creates the configurations of the time specification of the project option (see the class comment). */
	public static DatedMetricThresholdConfigurations createFromConfigurationsWithTimeSpecification(
			String timeSpecification, String projectName, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		DatedMetricThresholdConfigurations configurations = new DatedMetricThresholdConfigurations();
		for (String entry : StringUtils.splitLinesAsList(timeSpecification)) {
			if (StringUtils.isEmpty(entry.trim())) {
				continue;
			}
			String name = entry.trim();
			long timestamp = 0;
			int separatorIndex = name.lastIndexOf(TIME_SEPARATOR);
			if (separatorIndex >= 0) {
				timestamp = resolveTime(name.substring(separatorIndex + 1).trim(), projectStorageSystem);
				name = name.substring(0, separatorIndex).trim();
			}
			configurations.addEntry(ProjectThresholdConfigurationUtils.loadThresholdConfiguration(name, true,
					projectName, projectStorageSystem, globalStorageSystem), new Date(timestamp));
		}
		if (configurations.entries.isEmpty()) {
			throw new StorageException("No threshold configuration in the time specification: " + timeSpecification);
		}
		return configurations;
	}

	/** Returns the timestamp of the time: a timestamp or the name of a baseline of the project. */
	private static long resolveTime(String time, SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		if (time.matches("\\d+")) {
			return Long.parseLong(time);
		}
		BaselineInfo baseline = projectStorageSystem.openProjectIndex(BaselineIndex.class, null).getValue(time);
		if (baseline == null) {
			throw new StorageException("No such baseline: " + time);
		}
		return baseline.getTimestamp();
	}
}
