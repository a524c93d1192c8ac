package com.melnevo.index.reviews.crucible;

import com.melnevo.index.external.update.ExternalUploadPersisterBase;
import com.melnevo.index.reviews.crucible.data.DetailedReviewData;
import com.melnevo.index.reviews.crucible.data.DetailedReviewItem;
import com.melnevo.index.reviews.crucible.data.DetailedReviewItems;
import com.melnevo.index.reviews.crucible.data.ExpandedRevision;
import com.melnevo.index.reviews.crucible.data.Repository;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.commons.pattern.PatternTransformationList;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.RegexReplacement;
import org.solmerio.lib.commons.string.StringUtils;

/** Persister for upload of {@link ReviewUpload}s. */
@ASolmeRioProcessor(description = "Reads retrieved Crucible reviews and persists them into the content indexes.")
public class CrucibleChangePersister extends ExternalUploadPersisterBase<ReviewUpload> {

	/** Raw store for external reviews. */
	@ASolmeRioFieldParameter(parameter = "external-review-index", attribute = "raw-store")
	public IStore externalReviewRawStore;

	/** Index mapping revisions in review metadata to review IDs. */
	@ASolmeRioFieldParameter(parameter = "filesInRevisions", attribute = "rw-index")
	public FileInRevisionIndex fileInRevisionIndex;

	/** Index mapping review IDs to review metadata. */
	@ASolmeRioFieldParameter(parameter = "reviews", attribute = "rw-index")
	public ReviewIndex reviewIndex;

	/** The delta of the change index. */
	@ASolmeRioFieldParameter(parameter = "external-review-changes", attribute = "delta")
	public KeyDelta changeIndexDelta;

	/** The repository revision index. */
	@ASolmeRioFieldParameter(parameter = "revisions", attribute = "r-index")
	public RepositoryRevisionIndex repositoryRevisionIndex;

	/** The index containing all paths. */
	@ASolmeRioFieldParameter(parameter = "path-lookup", attribute = "raw-store")
	public IStore pathLookupRawStore;

	/** The commit tree index for external reviews. */
	@ASolmeRioFieldParameter(parameter = "external-review-commit-tree", attribute = "r-index")
	public CommitTreeIndex commitTreeIndex;

	/** The list of patterns to replace in the URL. */
	private final PatternTransformationList patternTransformationList = new PatternTransformationList();

	/** Called by SolmeRio to add patterns. */
	@ASolmeRioParameter(name = "url-transformation-pattern", description = "Definition of a pattern.")
	public void addPattern(@ASolmeRioAttribute(name = "regex", description = "A regular expression as described in the Java API documentation at http://java.sun.com/j2se/1.5.0/docs/api/index.html") String regex,
						   @ASolmeRioAttribute(name = "replacement", description = "The replacement string.") String replacement) throws SolmeRioException {

		// Invalid regexes surface as a SolmeRioException when the parameter is added, not later when
		// a URL is transformed.
		try {
			patternTransformationList.add(new RegexReplacement(regex, replacement));
		} catch (PatternSyntaxException e) {
			throw CommonUtils.wrapPatternSyntaxException(e);
		}

	}

	/** {@inheritDoc} */
	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws SolmeRioException {
		for (ICommitTreeNode node : commitTreeNodes) {
			// Each node's upload carries its own set of detailed reviews. They are persisted node
			// by node in list order.
			ReviewUpload commit = getExternalUploadIndex(node).getCommitInfo();

			storeDetailedReviews(commit.getDetailedReviewData(), node);
		}

	}

	/** {@inheritDoc} */
	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryIdentifier() {
		return CrucibleChangeRetriever.CRUCIBLE_REPOSITORY_IDENTIFER;
	}

	/** Stores the detailed reviews into the contents index */
	private void storeDetailedReviews(List<DetailedReviewData> reviews, ICommitTreeNode node)
			throws StorageException {

		// A review that cannot be mapped is skipped entirely. Its stored review and its
		// file-in-revision mappings from earlier uploads stay as they were.
		for (DetailedReviewData review : reviews) {
			try {
				adjustReviewWithMelnevoData(review, node);
			} catch (MappingException e) {
				getLogger().error(
						"Failed to map Crucible review data to Melnevo repository data. This may result in skewed review metrics.",
						e);
				continue;
			}
			String reviewId = review.getId();

			// This must run before reviewIndex.addReview below. Once the new review is written,
			// this lookup returns the new data, and the removal diff comes out empty.
			Set<FileInRevision> previousFilesInRevisions = extractFilesInRevisions(reviewIndex.getValue(reviewId));
			Set<FileInRevision> currentFilesInRevisions = extractFilesInRevisions(review);

			// Range files are computed against the explicit set so that only files not already
			// listed are returned.
			Set<FileInRevision> currentFilesBetweenRevisions = getFileInRevisionsReviewRange(review,
					currentFilesInRevisions);
			// The range files are merged in before the diff, so a file that moves from explicit to
			// in-range is not treated as removed.
			currentFilesInRevisions.addAll(currentFilesBetweenRevisions);

			addOrUpdateFileInRevisionMappings(currentFilesInRevisions, reviewId);

			// These are entries present in the previously stored review but absent now. This
			// review ID must be dropped from their index entries.
			HashSet<FileInRevision> removedFilesInRevisions = CollectionUtils.differenceSet(previousFilesInRevisions,
					currentFilesInRevisions);

			removeFileInRevisionMappings(removedFilesInRevisions, reviewId);

			// Range files are attached to the review only after the diff is computed and before it
			// is stored.
			review.addFileInRevisionsInRange(currentFilesBetweenRevisions);

			reviewIndex.addReview(review);
		}

	}

	/**
	 * Corrects all revisions in the review data to properly map to Melnevo data.
	 *
	 * @throws MappingException if the review data cannot be mapped to the information available in Melnevo
	 */
	private void adjustReviewWithMelnevoData(DetailedReviewData review, ICommitTreeNode node)
			throws StorageException, MappingException {
		// A review without items needs no adjustment and is still stored by the caller.
		DetailedReviewItems reviewItems = review.getReviewItems();
		if (reviewItems == null) {
			return;
		}
		ExternalReviewIndex reviewIndex = (ExternalReviewIndex) getExternalUploadIndex(node);
		Map<String, Repository> repositoryMapping = reviewIndex.getRepositoryMapping();
		CCSMAssert.isNotNull(repositoryMapping);

		for (DetailedReviewItem detailedReviewItem : reviewItems.getReviewItem()) {
			String crucibleRepositoryName = detailedReviewItem.getRepositoryName();
			Optional<Repository> crucibleRepository = Optional.ofNullable(repositoryMapping.get(crucibleRepositoryName));

			// One unmapped repository name aborts the whole review, not just this item.
			if (!crucibleRepository.isPresent()) {
				throw new MappingException(getMissingRepositoryMappingWarning(repositoryMapping, crucibleRepositoryName));
			}

			// The configured transformations turn the Crucible location URL into the URL form the
			// revision index knows.
			String melnevoRepoUrl = patternTransformationList.applyTransformation(crucibleRepository.get().getLocationUrl());

			for (ExpandedRevision expandedRevision : detailedReviewItem.getExpandedRevisions()) {
				String crucibleRevision = expandedRevision.getRevision();

				Optional<CommitDescriptor> firstCommit = repositoryRevisionIndex.getFirstCommit(crucibleRevision);
				// An unknown revision may still exist in its externals-suffixed form. If no
				// suffixed form is found, the revision stays unchanged and the path lookup below
				// fails.
				if (!firstCommit.isPresent()) {
					// Handle Subversion external repositories
					expandedRevision.setRevision(correctSvnExternalsRevision(melnevoRepoUrl, crucibleRevision));
				}

				// This must follow the revision correction, because the path is looked up at the
				// possibly suffixed revision.
				expandedRevision
						.setPath(getAdjustedPath(expandedRevision.getPath(), expandedRevision.getRevision(), melnevoRepoUrl));

				getLogger().debug("Adjusted revision: " + expandedRevision.toString());
			}

		}
	}

	/** @return an error message indicating that a repository was missing */
	private static String getMissingRepositoryMappingWarning(Map<String, Repository> repositoryMapping, String repositoryName) {
		// Entries are sorted by key so the message lists repositories in a stable order.
		String repositoryMappingString = repositoryMapping.entrySet().stream()
				.sorted((entry, otherEntry) -> entry.getKey().compareTo(otherEntry.getKey()))
				.map(entry -> entry.getKey() + " -> " + entry.getValue()).collect(Collectors.joining("\n"));

		return "Could not retrieve mapping information for '" + repositoryName + "'. Known repositories are:\n"
				+ repositoryMappingString;
	}

	/**
	 * In case of Subversion with repositories containing externals, the revision can be suffixed with
	 * "@&lt;external-repository url&gt;".
	 *
	 * @throws StorageException
	 *             in case there is a problem with the {@link #repositoryRevisionIndex}
	 */
	private String correctSvnExternalsRevision(String repositoryUrl, String revision)
			throws StorageException {

		repositoryUrl = StringUtils.stripSuffix(repositoryUrl, "/");
		// Cut off the last part of the repository URL until a matching revision is found
		while (repositoryUrl.contains("/") && repositoryUrl.length() > 0) {
			String svnExternalsRevision = revision + "@" + repositoryUrl + "/";
			boolean revisionExists = repositoryRevisionIndex.getFirstCommit(svnExternalsRevision).isPresent();
			if (revisionExists) {
				return svnExternalsRevision;
			}
			repositoryUrl = StringUtils.removeLastPart(repositoryUrl, '/');
		}
		return revision;
	}

	/**
	 * Map the cruciblePath from Crucible to a path that occurs within revision in the repository given by
	 * melnevoRepositoryUrl.
	 *
	 * @throws MappingException in cases where the Crucible review cannot be mapped to all information available in Melnevo
	 *                          (e.g. if required commits are missing)
	 */
	private String getAdjustedPath(String cruciblePath, String crucibleRevision, String melnevoRepositoryUrl)
			throws MappingException, StorageException {
		// First try to identify the correct branch and time from the revision
		PairList<CommitDescriptor, String> commits = repositoryRevisionIndex.getCommits(crucibleRevision);
		// Only the first commit is used below. The warning is the only trace of the others.
		if (commits.size() > 1) {
			getLogger()
					.warn("Ambiguous revision detected: " + crucibleRevision + " occurs in: " + StringUtils.concat(commits, ", "));
		}

		Optional<CommitDescriptor> commitAtRevision = commits.stream().findFirst().map(pair -> pair.getFirst());

		String unsuccessfulLookupWarningMessage = "Could not look up path from Crucible: '" + cruciblePath
				+ "' from repository: " + melnevoRepositoryUrl + " at revision " + crucibleRevision;

		if (!commitAtRevision.isPresent()) {
			throw new MappingException(unsuccessfulLookupWarningMessage);
		}

		// The path index is read at the branch and timestamp of that commit, so the path resolves
		// as it existed at that revision.
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(commitAtRevision.get().getBranchName(),
				commitAtRevision.get().getTimestamp());
		PathLookupIndex pathLookupIndex = new PathLookupIndex(
				historyAccess.createStore(pathLookupRawStore, new SchemaEntry(PathLookupIndex.class)));

		Optional<Pair<String, List<String>>> lookupResult = pathLookupIndex.lookupPath(cruciblePath);

		// Exactly one candidate path is required. Zero or several matches both throw.
		if (lookupResult.isPresent() && lookupResult.get().getSecond().size() == 1) {
			return lookupResult.get().getSecond().get(0);
		}
		throw new MappingException(unsuccessfulLookupWarningMessage);
	}

	/** Computes the set of {@link FileInRevision}s for a {@link DetailedReviewData} */
	private static Set<FileInRevision> extractFilesInRevisions(DetailedReviewData review) {
		// A null review means nothing was stored for this ID yet. In that case nothing is removed
		// and every current entry is new.
		if (review == null) {
			return Collections.emptySet();
		}
		return review.extractFilesInRevisions();
	}

	/**
	 * Computes FileInRevisions between two fromRevisions and toRevisions, which were not yet included in a review.
	 */
	private Set<FileInRevision> getFileInRevisionsReviewRange(DetailedReviewData review,
															  Set<FileInRevision> filesInRevisions) throws StorageException {
		Set<FileInRevision> filesBetweenRevisions = new HashSet<>();

		if (review.getReviewItems() == null) {
			return filesBetweenRevisions;
		}

		List<DetailedReviewItem> reviewItems = review.getReviewItems().getReviewItem();

		for (DetailedReviewItem reviewItem : reviewItems) {
			Set<String> expandedRevisionPaths = reviewItem.getExpandedRevisions().stream().map(ExpandedRevision::getPath)
					.collect(Collectors.toSet());

			Set<FileInRevision> allFilesBetweenRevisions = getFileInRevisionsBetweenRevisions(
					reviewItem.getFromRevision(), reviewItem.getToRevision());

			// A range file is kept only if its path occurs among this item's adjusted paths and it
			// is not already an explicit file in revision.
			List<FileInRevision> relevantFilesBetweenRevisions = CollectionUtils.filter(allFilesBetweenRevisions,
					(FileInRevision fileInRevision) -> expandedRevisionPaths.contains(fileInRevision.getPath()) &&
							!filesInRevisions.contains(fileInRevision));

			filesBetweenRevisions.addAll(relevantFilesBetweenRevisions);
		}

		return filesBetweenRevisions;
	}

	/**
	 * Computes FilesInRevisions between two revisions, which were not yet included in a review.
	 */
	private Set<FileInRevision> getFileInRevisionsBetweenRevisions(String fromRevision, String toRevision)
			throws StorageException {
		// Without a from-revision the item covers a single revision, so there is no range to
		// expand.
		if (fromRevision == null) {
			return Collections.emptySet();
		}
		// A from-revision requires a to-revision.
		CCSMAssert.isNotNull(toRevision);

		Optional<CommitDescriptor> startCommit = repositoryRevisionIndex.getFirstCommit(fromRevision);
		Optional<CommitDescriptor> endCommit = repositoryRevisionIndex.getFirstCommit(toRevision);

		// If any of the commits can not be found, we can not compute files in between.
		if (!startCommit.isPresent() || !endCommit.isPresent()) {
			return Collections.emptySet();
		}

		List<CommitDescriptor> commitRange = commitDescriptorIndex.getAllCommitsOnBranchBetween(startCommit.get(),
				endCommit.get());
		List<RepositoryLogEntry> repositoryLogEntries = logIndex.getEntries(commitRange);

		return createFileInRevisions(repositoryLogEntries);
	}

	/**
	 * Maps a given list of {@link RepositoryLogEntry}s to corresponding {@link FileInRevision}s.
	 */
	private Set<FileInRevision> createFileInRevisions(List<RepositoryLogEntry> repositoryLogEntries)
			throws StorageException {
		Set<FileInRevision> filesInRevisions = new HashSet<>();

		for (RepositoryLogEntry repositoryLogEntry : repositoryLogEntries) {
			List<RepositoryLogFileEntry> repositoryLogFileEntries = logFileIndex
					.getEntriesByCommit(repositoryLogEntry.getCommit());

			// Each changed file is paired with the revision of the commit that changed it.
			filesInRevisions.addAll(CollectionUtils.map(repositoryLogFileEntries,
					repositoryLogFileEntry -> new FileInRevision(repositoryLogFileEntry.getUniformPath(),
							repositoryLogEntry.getRevision())));
		}

		return filesInRevisions;
	}

	/**
	 * Removes the review ID from the lookup entries of all removed {@link FileInRevision}s.
	 */
	private void removeFileInRevisionMappings(Set<FileInRevision> removedFilesInRevisions, String reviewId)
			throws StorageException {

		for (FileInRevision fileInRevision : removedFilesInRevisions) {
			// The set is written back even when it becomes empty; the key is not deleted.
			HashSet<String> filesInRevisions = fileInRevisionIndex.getValue(fileInRevision.toString());
			filesInRevisions.remove(reviewId);
			fileInRevisionIndex.setValue(fileInRevision.toString(), filesInRevisions);
		}
	}

	/** Add the new {@link FileInRevision} mappings to the {@link #fileInRevisionIndex} index. */
	private void addOrUpdateFileInRevisionMappings(Set<FileInRevision> currentFilesInRevisions, String reviewId)
			throws StorageException {

		for (FileInRevision fileInRevision : currentFilesInRevisions) {
			// A fresh single-element set is used per file. The merge unions it with the stored
			// IDs, so other reviews sharing the same file revision keep their entries.
			HashSet<String> reviewIdToAdd = CollectionUtils.asHashSet(reviewId);

			fileInRevisionIndex.setOrMergeValue(fileInRevision.toString(), reviewIdToAdd,
					(existingReviewIds, reviewIdsToMerge) -> CollectionUtils.unionSet(existingReviewIds, reviewIdsToMerge));
		}
	}

	/** {@inheritDoc} */
	@Override
	protected IStore getExternalUploadRawStore() {
		return externalReviewRawStore;
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalReviewIndex createExternalUploadIndex(BranchCommitReadingStore store) {
		return new ExternalReviewIndex(store);
	}

	/** Used to indicate that a Crucible review could not be completely mapped to Melnevo data. */
	private class MappingException extends SolmeRioException {

		private static final long serialVersionUID = 1L;

		public MappingException(String message, Throwable cause) {
			super(message, cause);
		}

		public MappingException(String message) {
			super(message);
		}
	}
}
