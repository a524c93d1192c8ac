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
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Processor downloading review information from Crucible and persisting to an IStore.
 */
@ASolmeRioProcessor(description = "Synchronizes review data from Crucible.")
public class CrucibleSynchronizer extends SolmeRioProcessorBase {

	/**
	 * Minimum number of reviews to accumulate when fetching reviews in batches of weeks.
	 */
	private static final int MINIMUM_NUMBER_OF_REVIEWS_TO_FETCH = 10;

	/**
	 * List stores all cookies added with the cookie processor parameter.
	 */
	private final List<String> cookieStringList = new ArrayList<>();

	/** Store holding the raw review data. */
	@ASolmeRioFieldParameter(parameter = "external-review-index", attribute = "raw-store", description = "The index storing raw review data")
	public IStore externalReviewStore;

	/** Index containing the credentials definitions. */
	@ASolmeRioFieldParameter(parameter = "external-credentials", attribute = "r-global", description = "The external credentials index", optional = false)
	public ExternalCredentialsIndex externalCredentialsIndex;

	/**
	 * Rest Client used to communicate with Crucible
	 */
	private CrucibleRestClient crucibleClient;

	/** The time up to which this run fetches the modified reviews; the next run begins there. */
	private long fetchedUntil;

	/** Name of the authentication account. */
	@ASolmeRioFieldParameter(parameter = "auth", attribute = "account-credentials", description = "The authentification information.")
	public String accountIdentifier;

	/** Earliest timestamp to include on initial retrieval. */
	@ASolmeRioFieldParameter(parameter = "initial", attribute = "timestamp", description = "Earliest timestamp to include on initial retrieval.", optional = true)
	public long initialTimestamp = 1;

	/** Crucible projects to poll. */
	@ASolmeRioFieldParameter(parameter = "crucible", attribute = "projects", description = "Crucible projects included in polling.", optional = true)
	public String projects = "";

	/** Read timeout in seconds. */
	@ASolmeRioFieldParameter(parameter = "read", attribute = "timeout", description = "Read timeout (seconds, default = 300).", optional = true)
	public int readTimeoutSeconds = 360;

	/** Authentication Mode */
	@ASolmeRioFieldParameter(parameter = "authentication", attribute = "mode", description = "Authentication Mode", optional = true)
	public ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

	/**
	 * If set to more than 0 weeks, fetch the data in chunks of this many weeks.
	 */
	@ASolmeRioFieldParameter(parameter = "batchmode", attribute = "weekstofetch", description = "Read timeout (seconds, default = 300).", optional = true)
	public int weeksToFetch = 0;

	/**
	 * Il processore aggiunge i cookie al sincronizzatore da poter essere usati.
	 */
	@ASolmeRioParameter(name = "cookie", description = "Adds a cookie.")
	public void addCookie(
			@ASolmeRioAttribute(name = "cookie-string", description = "Cookie string to be parsed") String cookieString) {
		cookieStringList.add(cookieString);
	}

	/**
	 * Fetches the repository mapping and all reviews modified since the last update and stores them in the index at
	 * the time the processing started.
	 *
	 * @return the timestamp at which the data was stored, or -1 if updating the reviews failed
	 */
	@Override
	public Long process() throws StorageException {
		// Taken before any request so the stored data is stamped with the time the run began.
		// Changes made in Crucible while the run is fetching then fall after this stamp.
		long startOfProcessing = toEpochMillis(LocalDateTime.now());
		fetchedUntil = startOfProcessing;
		// This is where the last stored upload's run stopped fetching. It is empty when no upload
		// has been stored yet.
		Optional<Long> lastUpdateTimestamp = getLastUpdateTimestamp();
		try {
			crucibleClient = createCrucibleClient();
			// Clamped to at least 1, so a zero or negative initial timestamp becomes 1. The value
			// 1 is what marks a first full retrieval in the check below.
			long beginTimestamp = Math.max(lastUpdateTimestamp.orElse(initialTimestamp), 1L);
			HashMap<String, Repository> repositoryMapping = fetchRepositoryMappings();
			List<ReviewData> fetchedReviews = fetchReviewsModifiedAfter(beginTimestamp);
			List<String> reviewIdsToProcess = extractReviewIds(fetchedReviews);
			Optional<List<DetailedReviewData>> fetchAndStoreDetailedReviews = fetchDetailedReviews(reviewIdsToProcess);
			// Only a first full retrieval that returns nothing is an error. Later runs often find
			// no new reviews.
			if (!fetchAndStoreDetailedReviews.isPresent() && beginTimestamp == 1L) {
				getLogger().error(
						"Could not fetch any reviews at all. This will cause \"no commit found\" errors to be logged in the CrucibleChangePersister.");
			}
			// Runs even when no reviews were fetched, so the repository mapping is refreshed on
			// every successful run.
			storeDataAtTimestamp(startOfProcessing, repositoryMapping, fetchAndStoreDetailedReviews);
			return startOfProcessing;
		} catch (SolmeRioException | NoSuchElementException | URISyntaxException e) {
			getLogger().error("Error updating reviews!", e);
			return (long) -1;
		}
	}

	private void storeDataAtTimestamp(long timestamp, HashMap<String, Repository> repositoryMapping,
			Optional<List<DetailedReviewData>> fetchAndStoreDetailedReviews) throws StorageException {
		ExternalReviewIndex writeableReviewIndex = openReadWriteReviewIndex(timestamp);
		// With no reviews the upload key is not written at this timestamp. Only the mapping is.
		if (fetchAndStoreDetailedReviews.isPresent()) {
			writeableReviewIndex
					.setCurrentReviewUpload(new ReviewUpload(fetchAndStoreDetailedReviews.get(), fetchedUntil));
		}
		writeableReviewIndex.setRepositoryMapping(repositoryMapping);
	}

	private static long toEpochMillis(LocalDateTime timestamp) {
		// Uses the system default zone, the same zone as the reverse conversion in
		// fetchReviewsModifiedAfter, so both directions agree.
		return timestamp.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	private CrucibleRestClient createCrucibleClient() throws StorageException, URISyntaxException {
		ExternalCredentials externalCredentials = getAccountCredentials();
		return new CrucibleRestClient(externalCredentials.uri, externalCredentials.username,
				externalCredentials.password, cookieStringList, readTimeoutSeconds, authenticationMode);
	}

	private HashMap<String, Repository> fetchRepositoryMappings() throws SolmeRioException {
		return crucibleClient.fetchRepositoryMapping();
	}

	/** Opens the {@link ExternalReviewIndex} in the distributed store for read write access */
	private ExternalReviewIndex openReadWriteReviewIndex(long timestamp) throws StorageException {
		HistoryAccessOption historyAccess = HistoryAccessOption
				.readHeadWriteTimestamp("##ext-main-branch##", timestamp);
		return new ExternalReviewIndex(
				historyAccess.createStore(externalReviewStore, new SchemaEntry(ExternalReviewIndex.class)));
	}


	private List<ReviewData> fetchReviewsModifiedAfter(long timestamp) throws SolmeRioException {
		LocalDateTime beginTimestamp = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault());
		// A value of 0 or less disables batching and fetches everything since the start in one
		// request per project.
		if (weeksToFetch < 1) {
			return fetchReviewsModifiedAfter(beginTimestamp);
		} else {
			LocalDateTime endTimestamp = beginTimestamp.plusWeeks(weeksToFetch);
			List<ReviewData> reviews = fetchReviewsModifiedBetween(beginTimestamp, endTimestamp);
			// Widens the range one window at a time until at least 10 reviews are collected. With
			// weeksToFetch = 2 and start B, the windows are [B, B+2w], then [B+2w+1s, B+4w+1s],
			// and so on. The result may hold more than 10 reviews.
			while (reviews.size() < MINIMUM_NUMBER_OF_REVIEWS_TO_FETCH) {
				// Stops once a window reaches the present, even with fewer than 10 reviews. This
				// prevents looping into the future.
				if (!endTimestamp.isBefore(LocalDateTime.now())) {
					return reviews;
				}
				// Begins 1 second after the previous window so its end is not fetched twice.
				beginTimestamp = endTimestamp.plusSeconds(1);
				endTimestamp = beginTimestamp.plusWeeks(weeksToFetch);
				reviews.addAll(fetchReviewsModifiedBetween(beginTimestamp, endTimestamp));
			}
			// Stopped before the present, so the next run begins after the last window.
			fetchedUntil = Math.min(fetchedUntil, toEpochMillis(endTimestamp));
			return reviews;
		}
	}

	private List<ReviewData> fetchReviewsModifiedBetween(LocalDateTime beginTimestamp, LocalDateTime endTimestamp)
			throws SolmeRioException {
		// An empty project string means one request across all projects. Otherwise one request is
		// sent per listed project and the results are concatenated.
		if (StringUtils.isEmpty(projects)) {
			return crucibleClient.fetchReviewsModifiedBetween(beginTimestamp, endTimestamp);
		}
		List<ReviewData> reviews = new ArrayList<>();
		for (String project : parseProjectConfigurationString(projects)) {
			reviews.addAll(crucibleClient.fetchReviewsModifiedBetween(beginTimestamp, endTimestamp, project));
		}
		return reviews;
	}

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
	 * @return Returns the detailed data of the given reviews, or {@link Optional#empty()} if an empty list is provided
	 * @throws SolmeRioException if fetching a review fails
	 */
	private Optional<List<DetailedReviewData>> fetchDetailedReviews(List<String> reviewIds) throws SolmeRioException {
		// No IDs gives an empty Optional, which makes the caller skip writing a review upload.
		if (reviewIds.isEmpty()) {
			return Optional.empty();
		}
		// One failed detail request throws and aborts the whole run. Partial results are never
		// stored.
		return Optional.of(CollectionUtils.mapWithException(reviewIds, crucibleClient::fetchDetailedReview));
	}


	private static LocalDateTime getLatestTime(LocalDateTime time, LocalDateTime otherTime) {
		if (time.isAfter(otherTime)) {
			return time;
		}

		return otherTime;
	}

	private static List<String> extractReviewIds(List<? extends ReviewData> reviews) {
		return CollectionUtils.map(reviews, ReviewData::getId);
	}

	/**
	 * Opens an {@link ExternalReviewIndex} without update access and returns the later of the latest creation time of
	 * the reviews in the current upload +1 and the time up to which its run fetched, or {@link Optional#empty()} if no
	 * upload exists.
	 */
	private Optional<Long> getLastUpdateTimestamp() throws StorageException {
		HistoryAccessOption historyAccess = HistoryAccessOption.readHead("##ext-main-branch##");

		ExternalReviewIndex readOnlyIndex = new ExternalReviewIndex(
				historyAccess.createStore(externalReviewStore, new SchemaEntry(ExternalReviewIndex.class)));
		ReviewUpload commit = readOnlyIndex.getCurrentReviewUpload();
		if (commit == null) {
			return Optional.empty();
		}
		// Reviews created long ago may be modified in the fetched range, so their creation alone
		// would move the begin back. An upload with an empty review list yields the current time.
		return Optional.of(Math.max(extractLatestTimestamp(commit.getDetailedReviewData()), commit.getTimestamp()));
	}

	private static long extractLatestTimestamp(List<DetailedReviewData> detailedReviews) {
		Optional<LocalDateTime> latestTime = detailedReviews.stream().map(review -> review.getCreateDate())
				.reduce(CrucibleSynchronizer::getLatestTime);

		if (!latestTime.isPresent()) {
			return toEpochMillis(LocalDateTime.now());
		}

		// Adds 1 ms so the newest stored review is not part of the next range.
		return toEpochMillis(latestTime.get()) + 1;
	}

	/**
	 * Gets the credentials to access data from crucible
	 */
	public ExternalCredentials getAccountCredentials() throws StorageException {
		return externalCredentialsIndex.getExternalCredentials(accountIdentifier);
	}

	/**
	 * Parses a comma separated string into a list of Strings. Ignores any empty parts and whitespace around commas.
	 */
	public static List<String> parseProjectConfigurationString(String projectConfigString) {
		// Splits on commas and their surrounding whitespace. "a, b,,c" becomes "a", "b", "", "c",
		// and the empty part is then dropped. Whitespace at the very start or end of the whole
		// string is kept.
		String[] projectIds = projectConfigString.split("\\s*,\\s*");
		return CollectionUtils.filter(Arrays.asList(projectIds), projectId -> !StringUtils.isEmpty(projectId));
	}
}
