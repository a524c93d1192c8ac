package com.melnevo.index.reviews.crucible;

import com.melnevo.index.reviews.crucible.data.DetailedReviewData;
import com.melnevo.index.reviews.crucible.data.ReviewData;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.RepositoryChangeIndexBase;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This processor synchronizes the review metrics.
 */
@ASolmeRioProcessor(description = "Synchronizes the line coverage metrics.")
public class ReviewMetricsSynchronizer extends ContentIndexInputProcessorBase {

	/** Metric ID for the missing reviews metric. */
	public static final String MISSING_REVIEWS_PARTITION = "missing-reviews";

	/** Metric ID for the metric that only contains open reviews. */
	public static final String OPEN_REVIEWS_PARTITION = "open-reviews";

	/** The metrics index */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The index to write the metrics to.")
	public MetricsIndex metricsIndex;

	/** History data for the project. */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "raw-store", description = "The history index.")
	public IStore elementHistoryStore;

	/** Keeps track of changes (comments, etc.) on reviews */
	public ReviewIndex reviewIndex;

	/** The difference compared to the last commit for the review index */
	private KeyDelta reviewDelta;

	/** Keeps track of *what* review *what* file (in a specific revision) was added to */
	public FileInRevisionIndex fileInRevisionIndex;

	/** The difference compared to the last commit for the fileInRevision index */
	protected KeyDelta fileInRevisionDelta;

	/** The index containing information about changes made to Melnevo content. */
	private ProjectRepositoryChangeIndex repositoryChangeIndex;

	/**
	 * Contains keys pointing to the elements for which changes have been inserted into the index revision.
	 */
	private KeyDelta repositoryChangeDelta;

	/** Index mapping commits to repository information. */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "r-index", description = "" +
			"The index mapping melnevo commits to repository log entries")
	public RepositoryLogIndex repositoryLogIndex;

	/**
	 * Set the review index used as input.
	 */
	@ASolmeRioParameter(name = "reviews", description = "Connection to the file in revision data.", minOccurrences =
			1, maxOccurrences = 1)
	public void setReviewIndexAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") ReviewIndex reviewIndex,
			@ASolmeRioAttribute(name = "delta",
					description = "The delta.") KeyDelta reviewDelta) {
		this.reviewIndex = reviewIndex;
		this.reviewDelta = reviewDelta;
	}

	/**
	 * Set the fileInRevision index used as input.
	 */
	@ASolmeRioParameter(name = "filesInRevisions", description = "Connection to the file in revision data.", minOccurrences =
			1, maxOccurrences = 1)
	public void setFileInRevisionIndexAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") FileInRevisionIndex fileInRevisionIndex,
			@ASolmeRioAttribute(name = "delta",
					description = "The delta.") KeyDelta fileInRevisionDelta) {
		this.fileInRevisionIndex = fileInRevisionIndex;
		this.fileInRevisionDelta = fileInRevisionDelta;
	}

	@ASolmeRioParameter(name = "project-repositorychanges", minOccurrences = 1, maxOccurrences = 1, description =
			"Sets the " +
					"source for the repository changes.")
	public void setRepositoryChangesInput(@ASolmeRioAttribute(name = "r-index", description = "The index used for " +
			"the " +
			"repository changes.") ProjectRepositoryChangeIndex repositoryChangeIndex, @ASolmeRioAttribute(name =
			"delta", description = "The delta of the changes in the content store.")
														  KeyDelta repositoryChangeDelta) {
		this.repositoryChangeIndex = repositoryChangeIndex;
		this.repositoryChangeDelta = repositoryChangeDelta;
	}

	/**
	 * Recomputes the review metrics only for file revisions touched by this run's deltas. These
	 * are revisions named by changed reviews or changed file-in-revision keys, plus every
	 * non-deleted content change. Updates run before deletions so that a path deleted in the same
	 * run ends up removed rather than rewritten.
	 */
	@Override
	public Object process() throws SolmeRioException {
		// read changes in repository change index and review index

		List<RepositoryChangeEntry> contentChangeEntries = readContentChangeEntries();
		Set<FileInRevision> filesInRevisionsAffectedByChanges = readChangesInReviews();

		// The set from readChangesInReviews is a mutable HashSet, so content changes merge into it
		// and a revision reached both ways is processed once.
		filesInRevisionsAffectedByChanges.addAll(selectAdditionsOrChanges(contentChangeEntries));

		// update metric index entries based on changes tracked in delta
		updateMetrics(filesInRevisionsAffectedByChanges);

		// Only the path is kept for deletions; both metric partitions drop the whole path, not a
		// single revision.
		List<String> deletionsInContent = selectDeletions(contentChangeEntries);
		removeDeletedFilesFromIndex(deletionsInContent);

		return null;
	}

	/**
	 * Any change type other than DELETE counts as an addition or change and becomes a
	 * path/revision pair.
	 */
	private static List<FileInRevision> selectAdditionsOrChanges(List<RepositoryChangeEntry> entries) {
		return CollectionUtils.filterAndMap(entries,
				entry -> !entry.getChangeType().equals(ERepositoryChangeType.DELETE),
				entry -> FileInRevision.of(entry.getPath(), entry.getRevision()));
	}

	private static List<String> selectDeletions(List<RepositoryChangeEntry> entries) {
		return CollectionUtils.filterAndMap(entries,
				entry -> entry.getChangeType().equals(ERepositoryChangeType.DELETE), entry -> entry.getPath());
	}

	private List<RepositoryChangeEntry> readContentChangeEntries() throws StorageException {
		List<String> addedOrChangedKeysAsStrings =
				RepositoryChangeIndexBase.getPathAndRevisionsFromKeys(repositoryChangeDelta.getAddedOrChangedKeysAsStrings());
		List<RepositoryChangeEntry> entries = repositoryChangeIndex.getEntries(addedOrChangedKeysAsStrings, false);

		// Entries from the import commit are dropped, so initially imported content is not counted
		// as changed without review.
		return CollectionUtils.filter(entries, this::isNotInitialCommit);
	}

	/**
	 * Returns false only when both author and message equal "Melnevo import"; a commit matching
	 * just one of them is kept. If the log lookup fails, the error is logged and the entry is
	 * kept.
	 */
	private boolean isNotInitialCommit(RepositoryChangeEntry changeEntry) {
		try {
			RepositoryLogEntry logEntry = repositoryLogIndex.getEntry(changeEntry.getCommit());

			// Melnevo import commits should not be considered in the review metrics
			return !logEntry.getAuthor().equals("Melnevo import") || !logEntry.getMessage().equals("Melnevo " +
					"import");
		} catch (StorageException e) {
			getLogger().error("Could not check for initial Melnevo commit", e);
		}

		return true;
	}

	private Set<FileInRevision> readChangesInReviews() throws StorageException {
		Set<FileInRevision> changesInReviews = new HashSet<>();
		List<String> addedOrChangedReviewIds = reviewDelta.getAddedOrChangedKeysAsStrings();
		List<DetailedReviewData> addedOrChangedReviews = reviewIndex.getValues(addedOrChangedReviewIds);

		for (DetailedReviewData review : addedOrChangedReviews) {
			changesInReviews.addAll(review.extractFilesInRevisions());
		}

		// File-in-revision keys have the string form used for the lookup in updateMetrics and are
		// parsed back into FileInRevision values here.
		changesInReviews.addAll(CollectionUtils.map(fileInRevisionDelta.getAddedOrChangedKeysAsStrings(),
				FileInRevision::of));
		return changesInReviews;
	}

	/**
	 * Updates the metric index for the given files in revisions. The delta stores the changed elements which need to
	 * be reflected by the index update.
	 */
	private void updateMetrics(Set<FileInRevision> filesInRevisionsAffectedByChanges) throws StorageException {
		// Caches are keyed by path, so several revisions of one path accumulate into one counter
		// set and each path is written once at the end.
		HashMap<String, CounterSet<String>> missingReviewsCountPerPath = new HashMap<>();
		HashMap<String, CounterSet<String>> openReviewsCountPerPath = new HashMap<>();

		for (FileInRevision fileInRevision : filesInRevisionsAffectedByChanges) {
			String path = fileInRevision.getPath();

			CounterSet<String> missingReviewsCount =
					loadReviewCounterSetFromCacheOrIndex(missingReviewsCountPerPath, path, MISSING_REVIEWS_PARTITION);
			CounterSet<String> openReviewsCount =
					loadReviewCounterSetFromCacheOrIndex(openReviewsCountPerPath, path, OPEN_REVIEWS_PARTITION);

			HashSet<String> reviewIds = fileInRevisionIndex.getValue(fileInRevision.toString());
			List<DetailedReviewData> reviews = getReviews(reviewIds);

			// Missing reviews are counted per revision and held at 0 or 1. A revision with no
			// reviews, or only deleted ones, gets 1; one with an active review is removed.
			// Example: r1 without a review and r2 reviewed give {r1: 1}.
			String currentRevision = fileInRevision.getRevision();
			// We check, if the current revision of the file were changed unreviewed (= contains no assigned
			// active review).
			if (containsActiveReviews(reviews)) {
				missingReviewsCount.remove(currentRevision);
			} else if (!missingReviewsCount.contains(currentRevision)) {
				missingReviewsCount.inc(currentRevision);
			}

			// Open reviews are counted per review id and also held at 1. Completed or deleted
			// reviews are removed, so the total is the number of open reviews touching the path.
			for (ReviewData review : reviews) {
				String reviewId = review.getId();
				if (review.isCompleted() || review.isDeleted()) {
					openReviewsCount.remove(reviewId);
				} else if (!openReviewsCount.contains(reviewId)) {
					openReviewsCount.inc(reviewId);
				}
			}

			// Stored back even when unchanged, since a counter set freshly created by
			// readOrCreateCounterSet is not cached yet.
			missingReviewsCountPerPath.put(path, missingReviewsCount);
			openReviewsCountPerPath.put(path, openReviewsCount);
		}

		// Paths whose counter sets became empty are still written, with the empty set.
		metricsIndex.setValues(new PairList<>(missingReviewsCountPerPath), MISSING_REVIEWS_PARTITION);
		metricsIndex.setValues(new PairList<>(openReviewsCountPerPath), OPEN_REVIEWS_PARTITION);
	}

	/**
	 * Returns all reviews for a given list of review ids.
	 */
	private List<DetailedReviewData> getReviews(Collection<String> reviewIds) throws StorageException {
		// Null or empty id sets skip the index lookup.
		if (reviewIds == null || reviewIds.isEmpty()) {
			return Collections.emptyList();
		}
		// Ids with no stored review come back as null and are dropped.
		return CollectionUtils
				.filterNullEntries(reviewIndex.getValues(CollectionUtils.asRandomAccessList(reviewIds)));
	}

	/**
	 * Loads the value for a file from the cache or from the index if necessary.
	 */
	private CounterSet<String> loadReviewCounterSetFromCacheOrIndex(
			HashMap<String, CounterSet<String>> reviewsPerPathCache, String uniformPath, String partition)
			throws StorageException {
		if (reviewsPerPathCache.containsKey(uniformPath)) {
			return reviewsPerPathCache.get(uniformPath);
		}
		return readOrCreateCounterSet(uniformPath, partition);
	}

	/**
	 * Reads the counter set for the given path and partition, or creates an empty one if none is stored.
	 */
	private CounterSet<String> readOrCreateCounterSet(String uniformPath, String partition) throws StorageException {
		@SuppressWarnings("unchecked")
		CounterSet<String> counterSet =
				(CounterSet<String>) metricsIndex.getValue(partition, uniformPath);
		// A path with no stored value starts from an empty set, which counts as zero.
		if (counterSet == null) {
			return new CounterSet<>();
		}
		return counterSet;
	}

	/**
	 * Returns <code>true</code> if the given collection of reviews contains at least one non-deleted review
	 */
	private static boolean containsActiveReviews(Collection<DetailedReviewData> reviews) {
		// An empty collection yields false, because allMatch on an empty stream is true; a
		// revision without reviews therefore counts as missing a review.
		return !reviews.stream().allMatch(ReviewData::isDeleted);
	}

	/**
	 * Remove deleted files from metrics index.
	 */
	private void removeDeletedFilesFromIndex(List<String> pathsToDeletedFiles) throws StorageException {
		metricsIndex.removeEntries(pathsToDeletedFiles, MISSING_REVIEWS_PARTITION);
		metricsIndex.removeEntries(pathsToDeletedFiles, OPEN_REVIEWS_PARTITION);
	}
}
