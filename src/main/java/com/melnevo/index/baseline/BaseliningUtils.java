package com.melnevo.index.baseline;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods to help calculating deltas from baselines.
 */
public class BaseliningUtils {

	/** Timestamp for not using a baseline */
	public static final long TIMESTAMP_NO_BASELINE = -1;

	/** The parameter name for the baselining, either timestamp or name of a baseline */
	public static final String BASELINE_PARAMETER_NAME = "baseline";

	/** Find the timestamp for this baseline (may be user entered or -1 if no timestamp was requested) */
	public static long getBaselineTimestamp(HttpQuery query, SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException, ServiceException {
		String baseline = query.getStringParameter(BASELINE_PARAMETER_NAME);

		// Only an all-digit string counts as a timestamp. "-1" fails the pattern and is looked up
		// as a baseline name, and more digits than a long can hold make Long.valueOf throw
		// NumberFormatException.
		if (baseline != null && baseline.matches("^\\d+$")) {
			// NOTE: This is a number -> we treat this as a timestamp.
			return Long.valueOf(baseline);
		} else {
			// NOTE: it does not matter if it is null or not; getNamedBaselineTimestamp handles this correctly
			return getNamedBaselineTimestamp(baseline, projectStorageSystem);
		}
	}

	private static long getNamedBaselineTimestamp(String baselineName,
			SchemaAwareStorageSystem projectStorageSystem) throws ServiceException, StorageException {
		// Null or empty means no baseline was requested, so the index is never opened in that
		// case.
		if (StringUtils.isEmpty(baselineName)) {
			return TIMESTAMP_NO_BASELINE;
		}

		BaselineIndex baselineIndex = projectStorageSystem.openProjectIndex(BaselineIndex.class, null);
		BaselineInfo baseline = baselineIndex.getValue(baselineName);
		// An unknown name is a not-found error rather than a fallback to TIMESTAMP_NO_BASELINE.
		if (baseline == null) {
			throw new ServiceNotFoundException("No such baseline: " + baselineName);
		} else {
			return baseline.getTimestamp();
		}
	}
}
