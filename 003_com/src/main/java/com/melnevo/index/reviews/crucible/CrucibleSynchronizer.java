package com.melnevo.index.reviews.crucible;

import com.melnevo.index.reviews.crucible.data.DetailedReviewData;
import com.melnevo.index.reviews.crucible.data.Repository;
import com.melnevo.index.reviews.crucible.data.ReviewData;

import java.net.URISyntaxException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Each run reads the newest stored upload to find where the last run stopped, fetches the reviews
 * modified since then, and writes them as a new upload at the time the run started.
 */
@ASolmeRioProcessor(description = "Synchronizes review data from Crucible.")
public class CrucibleSynchronizer extends SolmeRioProcessorBase {

	/**
	 * In batch mode, further time windows are fetched until at least this many
	 * reviews have been collected or the present is reached.
	 */
	private static final int MINIMUM_NUMBER_OF_REVIEWS_TO_FETCH = 10;

	private final List<String> cookieStringList = new ArrayList<>();

	@ASolmeRioFieldParameter(parameter = "external-review-index", attribute = "raw-store", description = "The index storing raw review data")
	public IStore externalReviewStore;

	/** The global option index. */
	@ASolmeRioFieldParameter(parameter = "server-options", attribute = "r-global", description = "The server option index", optional = false)
	public ServerOptionIndex optionIndex;

	private CrucibleRestClient crucibleClient;

	/** The time up to which this run fetches the modified reviews; the next run begins there. */
	private long fetchedUntil;

	@ASolmeRioFieldParameter(parameter = "auth", attribute = "account.credentials", description = "The authentification information.")
	public String accountIdentifier;

	@ASolmeRioFieldParameter(optional = true, parameter = "initial", attribute = "timestamp", description = "Earliest timestamp to include on initial retrieval.")
	public long initialTimestamp = 1;

	@ASolmeRioFieldParameter(optional = true, parameter = "crucible", attribute = "projects", description = "Crucible projects included in polling.")
	public String projects = "";

	@ASolmeRioFieldParameter(optional = true, parameter = "read", attribute = "timeout", description = "Read timeout (seconds, default = 300).")
	public int readTimeoutSeconds = 360;

	@ASolmeRioFieldParameter(optional = true, parameter = "batchmode", attribute = "weekstofetch", description = "Read timeout (seconds, default = 300).")
	public int weeksToFetch = 0;

	/** A cookie to add to all requests */
	@ASolmeRioParameter(name = "cookie", description = "Adds a cookie.")
	public void addCookie(
			@ASolmeRioAttribute(name = "cookieString", description = "Cookie string to be parsed") String cookieString) {
		cookieStringList.add(cookieString);
	}

	@Override
	public Long process() throws StorageException {
		// Taken before any fetching, so the index write timestamp and the return value are the
		// same instant.
		long startOfProcessing = toEpochMillis(LocalDateTime.now());
		fetchedUntil = startOfProcessing;
		Optional<Long> lastUpdateTimestamp = getLastUpdateTimestamp();

		try {
			crucibleClient = createCrucibleClient();
			// On the first run the configured initial timestamp applies; a zero or negative value
			// is clamped to millisecond 1.
			long beginTimestamp = Math.max(lastUpdateTimestamp.orElse(initialTimestamp), 1);
			HashMap<String, Repository> repositoryMapping = fetchRepositoryMappings();
			List<String> reviewIdsToProcess = extractReviewIds(fetchReviewsModifiedAfter(beginTimestamp));
			Optional<List<DetailedReviewData>> detailedReviews = fetchDetailedReviews(reviewIdsToProcess);
			storeDataAtTimestamp(startOfProcessing, repositoryMapping, detailedReviews);
		} catch (SolmeRioException | NoSuchElementException | URISyntaxException e) {
			// Any fetch failure returns -1 before anything is written to the index; a
			// StorageException is not caught and propagates.
			getLogger().error("Error updating reviews!", e);
			return -1L;
		}
		return startOfProcessing;
	}

	private void storeDataAtTimestamp(long timestamp, HashMap<String, Repository> repositoryMapping,
			Optional<List<DetailedReviewData>> fetchAndStoreDetailedReviews) throws StorageException {
		ExternalReviewIndex writeableReviewIndex = openReadWriteReviewIndex(timestamp);

		// Without reviews no upload is written for this timestamp, but the repository mapping is
		// still stored.
		if (fetchAndStoreDetailedReviews.isPresent()) {
			writeableReviewIndex.setCurrentReviewUpload(new ReviewUpload(fetchAndStoreDetailedReviews.get(), fetchedUntil));
		}
		writeableReviewIndex.setRepositoryMapping(repositoryMapping);
	}

	private static long toEpochMillis(LocalDateTime timestamp) {
		// Uses the JVM default zone, the same zone fetchReviewsModifiedAfter uses to turn millis
		// back into a local time.
		return timestamp // @formatter:off
				.atZone(ZoneId.systemDefault()) // @formatter:on
				.toInstant().toEpochMilli();
	}

	private CrucibleRestClient createCrucibleClient() throws StorageException, URISyntaxException {
		AccountCredentialsOption accountCredentials = getAccountCredentials();
		return new CrucibleRestClient(accountCredentials.url, accountCredentials.username, accountCredentials.password,
				cookieStringList, readTimeoutSeconds);
	}

	/**
	 * Fetches the mapping to {@link Repository} objects.
	 *
	 * @throws SolmeRioException
	 *             if fetching the repositories fails.
	 */
	private HashMap<String, Repository> fetchRepositoryMappings() throws SolmeRioException {
		return crucibleClient.fetchRepositoryMapping();
	}

	/**
	 * Open the review index for read and write access. The timestamp is set equal
	 * to the given timestamp.
	 */
	private ExternalReviewIndex openReadWriteReviewIndex(long timestamp) throws StorageException {
		// Reads the head and writes at the given timestamp on the same branch that
		// getLastUpdateTimestamp reads, so the next run sees this upload.
		HistoryAccessOption historyAccess = HistoryAccessOption.readHeadWriteTimestamp("##ext-main-branch##", // @formatter:off
				timestamp);
		return new ExternalReviewIndex(historyAccess.createStore(externalReviewStore, // @formatter:on
				new SchemaEntry(ExternalReviewIndex.class, EStorageOption.BRANCHED)));
	}

	private List<ReviewData> fetchReviewsModifiedAfter(long timestamp) throws SolmeRioException {
		LocalDateTime beginTimestamp = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault());

		// Zero or a negative value turns batch mode off and fetches everything since the begin
		// time at once.
		if (weeksToFetch < 1) {
			return fetchReviewsModifiedAfter(beginTimestamp);
		}

		// Batch mode fetches windows of weeksToFetch weeks until at least 10 reviews are collected
		// or a window ends at or after now. With 2 weeks and begin T the windows are [T, T+2w] and
		// then [T+2w+1s, T+4w+1s]. The last window may reach past now, and the total may exceed
		// 10.
		LocalDateTime endTimestamp = beginTimestamp.plusWeeks(weeksToFetch);
		List<ReviewData> reviews = fetchReviewsModifiedBetween(beginTimestamp, endTimestamp);
		while (reviews.size() < MINIMUM_NUMBER_OF_REVIEWS_TO_FETCH && endTimestamp.isBefore(LocalDateTime.now())) {
			// Starts one second after the previous end so the boundary instant is not requested
			// twice.
			beginTimestamp = endTimestamp.plusSeconds(1);
			endTimestamp = beginTimestamp.plusWeeks(weeksToFetch);
			reviews.addAll(fetchReviewsModifiedBetween(beginTimestamp, endTimestamp));
		}
		// A stop before the present makes the next run begin after the last window.
		fetchedUntil = Math.min(fetchedUntil, toEpochMillis(endTimestamp));
		return reviews;
	}

	private List<ReviewData> fetchReviewsModifiedBetween(LocalDateTime beginTimestamp, LocalDateTime endTimestamp)
			throws SolmeRioException {
		// An empty project string means no project filter.
		if (StringUtils.isEmpty(projects)) {
			return crucibleClient.fetchReviewsModifiedBetween(beginTimestamp, endTimestamp);
		}

		List<ReviewData> reviews = new ArrayList<>();
		// One request per configured project, with the results concatenated.
		for (String project : parseProjectConfigurationString(projects)) {
			reviews.addAll(crucibleClient.fetchReviewsModifiedBetween(beginTimestamp, endTimestamp, project));
		}
		return reviews;

	}

	/**
	 * Fetches all {@link ReviewData} objects after a given time.
	 *
	 * @throws SolmeRioException
	 *             if fetching the reviews fails.
	 */
	private List<ReviewData> fetchReviewsModifiedAfter(LocalDateTime timestamp) throws SolmeRioException {
		if (StringUtils.isEmpty(projects)) {
			return crucibleClient.fetchReviewsModifiedAfter(timestamp);
		}

		List<ReviewData> reviews = new ArrayList<>();
		for (String project : parseProjectConfigurationString(projects)) {
			reviews.addAll(crucibleClient.fetchReviewsModifiedAfter(timestamp, project));
		}
		return reviews;
	}

	/**
	 * Fetches a {@link DetailedReviewData} object for every given review ID.
	 * Returns an empty {@link Optional} if there are no IDs.
	 *
	 * @throws SolmeRioException
	 *             if fetching a review fails.
	 */
	private Optional<List<DetailedReviewData>> fetchDetailedReviews(List<String> reviewIds) throws SolmeRioException {
		// An empty Optional makes storeDataAtTimestamp skip the upload.
		if (reviewIds.isEmpty()) {
			return Optional.empty();
		}
		// A failure on any single review aborts the whole fetch.
		return Optional.of(CollectionUtils.mapWithException(reviewIds, crucibleClient::fetchDetailedReview));
	}

	private static LocalDateTime getLatestTime(LocalDateTime time, LocalDateTime otherTime) {
		if (time.isAfter(otherTime)) {
			return time;
		}
		return otherTime;
	}

	/** Extracts the ids of the given {@link ReviewData} objects. */
	private static List<String> extractReviewIds(List<? extends ReviewData> reviews) {
		return CollectionUtils.map(reviews, ReviewData::getId);
	}

	private Optional<Long> getLastUpdateTimestamp() throws StorageException {
		HistoryAccessOption historyAccess = HistoryAccessOption.readHead("##ext-main-branch##");
		ExternalReviewIndex readOnlyIndex = new ExternalReviewIndex(historyAccess
				.createStore(externalReviewStore, new SchemaEntry(ExternalReviewIndex.class, EStorageOption.BRANCHED)));
		ReviewUpload commit = readOnlyIndex.getCurrentReviewUpload();
		// No upload on the branch yet, so process falls back to the initial timestamp.
		if (commit == null) {
			return Optional.empty();
		}
		// Reviews created long ago may be modified in the fetched range, so their creation alone
		// would move the begin back before where the last run stopped fetching.
		return Optional.of(Math.max(extractLatestTimestamp(commit.getDetailedReviewData()), commit.getTimestamp()));
	}

	/** Extracts the latest timestamp of all reviews. */
	private static long extractLatestTimestamp(List<DetailedReviewData> detailedReviews) {
		// The newest creation date of the stored reviews; the next fetch begins no earlier.
		Optional<LocalDateTime> latestTime = detailedReviews.stream().map(DetailedReviewData::getCreateDate)
				.reduce(CrucibleSynchronizer::getLatestTime);
		// process never stores an empty list, so this fallback to now only applies to uploads
		// written elsewhere.
		if (!latestTime.isPresent()) {
			return toEpochMillis(LocalDateTime.now());
		}
		// Adds one millisecond so the next fetch starts just after the newest stored review.
		return toEpochMillis(latestTime.get()) + 1;
	}

	public AccountCredentialsOption getAccountCredentials() throws StorageException {
		return ServerOptionRegistry.getInstance().getServerMultiOption("account.credentials", accountIdentifier,
				AccountCredentialsOption.class, optionIndex);
	}

	/**
	 * Parses the project configuration string into a list. The string is split at
	 * commas (ignoring surrounding whitespace) and empty entries are dropped.
	 */
	public static List<String> parseProjectConfigurationString(String projectConfigString) {
		// For example, "a, b ,,c" splits into "a", "b", "", "c", and the empty entry is dropped.
		// Whitespace at the very start or end of the whole string is kept.
		String[] projectIds = projectConfigString.split("\\s*,\\s*");
		return CollectionUtils.filter(Arrays.asList(projectIds), projectId -> !StringUtils.isEmpty(projectId));
	}

}
