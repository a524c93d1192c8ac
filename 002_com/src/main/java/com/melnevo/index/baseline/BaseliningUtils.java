package com.melnevo.index.baseline;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utils class for Baselining.
 */
public class BaseliningUtils {

	/** Parameter passed in {@link HttpQuery} to indicate that no baseline should be applied. */
	public static final long TIMESTAMP_NO_BASELINE = -1;

	/** The baseline parameter name for http request. */
	public static final String BASELINE_PARAMETER_NAME = "baseline";

	/**
	 * Gets the baseline timestamp from a {@link HttpQuery} instance. This is either the same timestamp passed as exact
	 * numerical baseline value or the timestamp belonging to a baseline stored in the current revision and identified
	 * via its name.
	 * 
	 * @param query
	 *            the request for with the baseline timestamp is to be found.
	 * @param projectStorageSystem
	 *            the {@link SchemaAwareStorageSystem} of the current project.
	 * @return the timestamp or {@link #TIMESTAMP_NO_BASELINE} if no baseline was requested.
	 * @throws ServiceException
	 *             if the baseline name given in the query could not be found in persistent storage.
	 */
	public static long getBaselineTimestamp(HttpQuery query, SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException, ServiceException {
		String baseline = query.getStringParameter(BASELINE_PARAMETER_NAME);

		// Only plain digit strings count as a timestamp. A leading sign fails the pattern, so "-1"
		// is looked up as a baseline name. A digit string beyond the long range makes Long.valueOf
		// throw NumberFormatException.
		if (baseline != null && baseline.matches("^\\d+$")) {
			// numerical value
			return Long.valueOf(baseline);
		}

		// A null or empty parameter also lands here and yields TIMESTAMP_NO_BASELINE instead of a
		// storage lookup.
		return getNamedBaselineTimestamp(baseline, projectStorageSystem);
	}

	/**
	 * Retrieves the timestamp of a named baseline stored at the current project revision.
	 * 
	 * @param baselineName
	 *            the name of the baseline
	 * @param projectStorageSystem
	 *            the {@link SchemaAwareStorageSystem} of the current project.
	 * @return the baseline timestamp or {@link #TIMESTAMP_NO_BASELINE} if no baseline was requested.
	 * @throws ServiceNotFoundException
	 *             if the baseline name is unknown.
	 */
	private static long getNamedBaselineTimestamp(String baselineName, SchemaAwareStorageSystem projectStorageSystem)
			throws ServiceException, StorageException {
		// A missing or empty name means no baseline was requested, so storage is never opened.
		if (StringUtils.isEmpty(baselineName)) {
			return TIMESTAMP_NO_BASELINE;
		}

		BaselineIndex baselineIndex = projectStorageSystem.openIndex("baselines", BaselineIndex.class, null);
		BaselineInfo baseline = baselineIndex.getValue(baselineName);
		// An unknown name is reported as not found rather than treated as "no baseline".
		if (baseline == null) {
			throw new ServiceNotFoundException("No such baseline: " + baselineName);
		}

		return baseline.getTimestamp();
	}
}
