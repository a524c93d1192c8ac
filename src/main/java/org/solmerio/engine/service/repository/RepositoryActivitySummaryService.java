package org.solmerio.engine.service.repository;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Small service providing basic statistics for some preset time durations.
 */
@ASolmeRioService(id = RepositoryActivitySummaryService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Provides summary information about the commit activity in a project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "RepositoryActivitySummary", description = "Returns a RepositoryActivitySummary object containing information about the commit activity in the project.")
public class RepositoryActivitySummaryService extends SolmeRioServiceBase {

	/** Service id */
	public static final String SERVICE_NAME = "repository-activity-summary";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		return serializeObjectToHttp(buildSummary(
				openProjectIndex(RepositoryLogIndex.class, null)), query);
	}

	/**
	 * Build a {@link RepositoryActivitySummary}.
	 */
	public static RepositoryActivitySummary buildSummary(
			RepositoryLogIndex index) throws StorageException {
		long now = System.currentTimeMillis();
		long last24Hours = now - DateUtils.daysToMilliseconds(1);
		long last7Days = now - DateUtils.daysToMilliseconds(7);
		long last30Days = now - DateUtils.daysToMilliseconds(30);

		int commitsLast24Hours = index.getEntries(last24Hours, now).size();
		int commitsLast7Days = index.getEntries(last7Days, now).size();
		int commitsLast30Days = index.getEntries(last30Days, now).size();

		Map<String, RepositoryLogEntry> firstRepositoryLogEntryMapping = new HashMap<>();
		Map<String, RepositoryLogEntry> mostRecentRepositoryLogEntryMapping = new HashMap<>();
		List<RepositoryLogEntry> allEntries = collectRevisionMappings(index,
				firstRepositoryLogEntryMapping,
				mostRecentRepositoryLogEntryMapping);

		RepositoryActivitySummary summary = new RepositoryActivitySummary(
				commitsLast24Hours, commitsLast7Days, commitsLast30Days,
				allEntries.size(), getFirstCommitTimestamp(index),
				getNewestCommitTimestamp(index));
		for (String repository : firstRepositoryLogEntryMapping.keySet()) {
			summary.addRepositoryRevisionRange(repository,
					firstRepositoryLogEntryMapping.get(repository),
					mostRecentRepositoryLogEntryMapping.get(repository));
		}
		return summary;
	}

	/** Gets the date of the first commit. */
	public static Optional<Date> getFirstCommitDate(
			SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		RepositoryLogIndex index = projectStorageSystem
				.openProjectIndex(RepositoryLogIndex.class, null);
		long timestamp = getFirstCommitTimestamp(index);
		if (timestamp != 0) {
			return Optional.of(new Date(timestamp));
		}

		return Optional.empty();
	}

	/** Gets the timestamp of the first commit in the index. */
	private static long getFirstCommitTimestamp(RepositoryLogIndex index)
			throws StorageException {
		return index.getOldestTimestamp();
	}

	/** Gets the timestamp of the newest commit in the index. */
	private static long getNewestCommitTimestamp(RepositoryLogIndex index)
			throws StorageException {
		return index.getNewestTimestamp();
	}

	/**
	 * Add a mapping from the repository identifier to the first repository log
	 * entry and another mapping from the repository identifier to the most
	 * recent repository log entry. If no mapping has been made yet, add first
	 * repository log entry. Otherwise, only update the most recent repository
	 * log entry. Returns all entries of the index.
	 */
	private static List<RepositoryLogEntry> collectRevisionMappings(
			RepositoryLogIndex index,
			Map<String, RepositoryLogEntry> firstRepositoryLogEntryMapping,
			Map<String, RepositoryLogEntry> mostRecentRepositoryLogEntryMapping)
			throws StorageException {
		List<RepositoryLogEntry> allEntries = index.getEntries(0,
				Long.MAX_VALUE);
		for (RepositoryLogEntry entry : allEntries) {
			if (!firstRepositoryLogEntryMapping
					.containsKey(entry.getRepositoryIdentifier())) {
				firstRepositoryLogEntryMapping.put(
						entry.getRepositoryIdentifier(), entry);
			}
			mostRecentRepositoryLogEntryMapping
					.put(entry.getRepositoryIdentifier(), entry);
		}
		return allEntries;
	}

}
