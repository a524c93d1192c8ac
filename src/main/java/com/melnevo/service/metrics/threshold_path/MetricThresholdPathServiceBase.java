package com.melnevo.service.metrics.threshold_path;

import com.melnevo.index.metrics.threshold.MetricThresholdTimeCourse;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.digest.Digester;

/**
 * Base class for services which compute
 * {@link com.melnevo.index.metrics.threshold.MetricThresholdTimeCourse}.
 */
public abstract class MetricThresholdPathServiceBase extends
		ResourceServiceBase {

	/** Name of the parameter that carries the configuration name. */
	public static final String THRESHOLD_CONFIGURATION_NAME_PARAMETER = "configuration";

	/**
	 * Parameter name for the start timestamp of a timespan we look for.
	 */
	public static final String TIMESPAN_START_DATE_PARAMETER = "start";

	/**
	 * Name of the parameter that indicates how many days should be displayed
	 * into the future. If missing, zero is used as default.
	 */
	public static final String DAYS_IN_FUTURE_PARAMETER = "daysInFuture";

	/**
	 * Calculates the metric threshold time course for a given timespan. If the
	 * timespan is shorter than a day, it is expanded by one day towards the
	 * past.
	 * 
	 * @param thresholdConfigurationName
	 *            the name of the threshold configuration.
	 * @param thresholdIdentifier
	 *            the identifier of the threshold.
	 * @param timeSpanStartDate
	 *            the start date of the timespan for which the time course has
	 *            to be calculated.
	 * @param timeSpanEndDate
	 *            the end date of the timespan for which the time course has to
	 *            be calculated.
	 * @return the calculated {@link MetricThresholdTimeCourse}.
	 */
	protected MetricThresholdTimeCourse computeThresholdPath(
			String thresholdConfigurationName,
			MetricThresholdIdentifier thresholdIdentifier,
			Date timeSpanStartDate,
			Date timeSpanEndDate,
			HistoryAccessOption historyAccessOption)
			throws StorageException,
			InternalServiceException {
		try {
			// This uses the same rule as the assessment service: today at 00:00 for head reads,
			// otherwise the start of the day of the time-travel timestamp.
			Date evaluationDate = DateUtils.getNowWithoutTime();
			if (!historyAccessOption.isReadHead()) {
				evaluationDate = DateUtils.truncateToBeginOfDay(new Date(historyAccessOption
						.getTimestamp()));
			}

			// The difference is counted in whole days. A span under one day, for example 10:00 to
			// 18:00 on the same day, gets its start moved to 18:00 of the previous day.
			if (DateUtils.diff(timeSpanStartDate, timeSpanEndDate, TimeUnit.DAYS) == 0) {
				timeSpanStartDate = DateUtils.subtractDaysFromDate(
						timeSpanEndDate, 1);
			}

			return MetricThresholdTimeCourse.createWithinRange(
					thresholdConfigurationName,
					thresholdIdentifier.getGroupName(),
					thresholdIdentifier
							.getThresholdDisplayName(),
					evaluationDate,
					timeSpanStartDate,
					timeSpanEndDate,
					getServiceInfo());
		} catch (MetricThresholdConfigurationException e) {
			// The message names both the configuration and the threshold so the failing entry can
			// be located.
			throw new InternalServiceException(
					"Threshold path computation failed for configuration "
							+ thresholdConfigurationName + " with threshold "
							+ thresholdIdentifier.toString(), e);
		}
	}

	/**
	 * Retrieve the start timestamp of the timespan for which we look from the
	 * service parameters, if possible. If not possible, take the oldest
	 * timestamp of the repository log index.
	 * 
	 * @param query
	 *            the query to retrieve the parameters from.
	 * @return the date derived from the query parameters or the oldest
	 *         timestamp found in the repository log.
	 */
	protected static Date getStartDateOfTimespan(HttpQuery query, IStorageInfo storageInfo)
			throws BadRequestException, StorageException {
		// The default -1 marks an absent start parameter.
		long specifiedStartTimestamp = query.getLongParameter(
				TIMESPAN_START_DATE_PARAMETER, -1);

		// The repository log index is opened on every call, even when a start is given, because
		// its oldest timestamp is the lower bound for clamping.
		long firstLogEntryTimestamp = storageInfo.getProjectStorageSystem()
				.openIndex(
						"repository-log",
						RepositoryLogIndex.class,
						null)
				.getOldestTimestamp();

		// A missing start, or one before the oldest log entry, falls back to that entry. For
		// example, start=1000 with oldest=5000 gives 5000.
		if (specifiedStartTimestamp != -1
				&& specifiedStartTimestamp >= firstLogEntryTimestamp) {
			return new Date(specifiedStartTimestamp);
		} else {
			return new Date(firstLogEntryTimestamp);
		}
	}

	/**
	 * Calculates the end date of the timespan for which the threshold path has
	 * to be calculated.
	 * 
	 * @param query
	 *            the query to retrieve any parameters from.
	 * @return the date derived from the query parameters or the date which was
	 *         used by the time travel.
	 * @throws BadRequestException
	 *             if the number of days in the future is negative.
	 */
	protected static Date getEndDateOfTimespan(HttpQuery query, HistoryAccessOption historyAccessOption)
			throws BadRequestException {
		// The end keeps the time of day: a head read uses the current time, not midnight.
		Date timeTravelDate = new Date(
				historyAccessOption.getTimestampOrNow());
		// The default of 0 means the span ends exactly at the time-travel date.
		int daysToShowInFuture = query.getIntParameter(DAYS_IN_FUTURE_PARAMETER,
				0);

		if (daysToShowInFuture == 0) {
			return timeTravelDate;
		} else if (daysToShowInFuture < 0) {
			// Negative values are rejected as a bad request, and the message includes the
			// offending value.
			throw new BadRequestException("daysInFuture must not be negative"
					+ " (value is: " + daysToShowInFuture + ")");
		} else {
			// For example, with a time-travel date of noon on some day and daysInFuture=3, the end
			// is noon three days later.
			return DateUtils.addDaysToDate(timeTravelDate, daysToShowInFuture);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String generateContentHash(HttpQuery query) throws StorageException {
		return Digester.createMD5Digest(super.generateContentHash(query)
				+ MetricThresholdConfigurationIndex.createContentHash(getServiceInfo()));
	}
}
