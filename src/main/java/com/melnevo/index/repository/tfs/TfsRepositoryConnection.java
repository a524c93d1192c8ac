package com.melnevo.index.repository.tfs;

import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.BranchObject;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Change;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.DeletedState;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemIdentifier;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.MergeSource;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.ItemSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.ChangesetVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.DateVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.LatestVersionSpec;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.melnevo.core.rest.RestClientUtils;
import com.melnevo.core.tfs.IChangesetsRestClient;
import com.melnevo.core.tfs.TfsConnection;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.math.MathUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Repository connection for TFS version control. */
public class TfsRepositoryConnection extends RepositoryConnectionBase {

	/** Prefix for associated work items in change set messages. */
	public static final String WORK_ITEM_REFERENCE_PREFIX = "WI#";

	/** Number of changeset IDs processed per chunk when expanding the commit tree. */
	private static final int REVISION_CHUNK_SIZE = 1000;

	/** A pair containing two null values, used when no origin info is available. */
	private static final Pair<String, CommitDescriptor> EMPTY_ORIGIN_INFO = new Pair<>(null, null);

	/** Connection to the TFS server. */
	private TfsConnection tfsConnection;

	/** Version control client. */
	private final VersionControlClient versionControlClient;

	/** The base path of the files to crawl (depending on branching settings might be a project path). */
	private final String basePath;

	/** Path suffix to add after the branch path in case branching is enabled. */
	private final String branchPathSuffix;

	/**
	 * List of paths to start branch lookups at (relative to the basePath).
	 */
	private final List<String> branchLookupPaths;

	/** The known start revision. */
	private Integer startRevision;

	/** The known end revision. */
	private Integer endRevision;

	/** Index of already seen paths. Used to ensure uniform casing of paths. */
	private final UniformPathCasingIndex uniformPathCasingIndex;

	/**
	 * Persisted info on the repository, e.g. the last scan revision per branch. The {@link #startRevision} and
	 * {@link #endRevision} are also stored in here.
	 */
	private final TfsRepositoryInfoIndex repositoryInfoIndex;

	/** Logger used to log non-fatal errors. */
	private final ILogger logger;

	/** Cache for the timestamps of revisions. */
	private final Map<Integer, Long> revisionToTimestampCache = new HashMap<>();

	/**
	 * Complements the {@link #versionControlClient} by providing access to REST-specific features that aren't available
	 * via SOAP.
	 */
	private final IChangesetsRestClient changesetsRestClient;

	/**
	 * Creates a new connection. If connecting to the server fails, a {@link RepositoryException} will be thrown.
	 */
	public TfsRepositoryConnection(String connectionIdentifier, String defaultBranchName, URI serverAddress,
			String basePath, String branchPathSuffix, List<String> branchLookupPaths,
			UsernamePasswordCredentials credentials, IncludeExcludeAntPatternSupport codePatternSupport,
			String startDateOrRevision, String endDateOrRevision, boolean branchingEnabled,
			IncludeExcludeRegexSupport branchPatternSupport,
			UniformPathCasingIndex uniformPathCasingIndex, TfsRepositoryInfoIndex repositoryInfoIndex, ILogger logger)
			throws RepositoryException {
		super(connectionIdentifier, defaultBranchName, codePatternSupport, startDateOrRevision, endDateOrRevision,
				branchingEnabled,
				branchPatternSupport);

		this.branchPathSuffix = branchPathSuffix;
		this.branchLookupPaths = branchLookupPaths;
		this.uniformPathCasingIndex = uniformPathCasingIndex;
		this.repositoryInfoIndex = repositoryInfoIndex;
		this.logger = logger;

		// Connects to the TFS server.

		try {
			tfsConnection = new TfsConnection(serverAddress, credentials);
			versionControlClient = tfsConnection.getVersionControlClient();
			changesetsRestClient = tfsConnection.createChangesetsRestClient();

			// Appending the slash lets getBasePath concatenate segments and lets prefix stripping
			// leave relative paths with no leading slash, e.g. "$/Proj" becomes "$/Proj/", and
			// branch "main" with suffix "src" gives "$/Proj/main/src/".
			if (!basePath.endsWith("/")) {
				basePath = basePath + "/";
			}
			this.basePath = basePath;
		} catch (Exception e) {
			// Any partly opened connection is closed before rethrowing, because a failing
			// constructor leaves no object whose close() could be called later.
			TfsConnection.closeSafely(tfsConnection);
			throw new RepositoryException(e);
		}

		// This must run after basePath is assigned, since the history queries behind a date
		// setting read the basePath field.
		startRevision = determineStartRevision();
		endRevision = determineEndRevision();
	}

	private Integer determineStartRevision() throws RepositoryException {
		return initRevision(basePath, startDateOrRevision, dateSpec -> getFirstRevision(dateSpec, false),
				x -> repositoryInfoIndex.getStartRevision(), value -> {
					repositoryInfoIndex.setStartRevision(value);
					return null;
				});
	}

	private Integer determineEndRevision() throws RepositoryException {
		return initRevision(basePath, endDateOrRevision, dateSpec -> getFirstRevision(dateSpec, true),
				x -> repositoryInfoIndex.getEndRevision(), value -> {
					repositoryInfoIndex.setEndRevision(value);
					return null;
				});
	}

	/**
	 * Resolves a configured start or end setting to a changeset ID. A cached value always wins, so
	 * later runs keep the same revision. An empty setting yields null, and neither null nor
	 * anything else is cached for it. Text that is neither a date nor an integer makes
	 * Integer.parseInt throw NumberFormatException, which is not wrapped.
	 */
	private static Integer initRevision(String basePath, String dateOrRevision,
			Function<DateVersionSpec, Integer> changeSetIdRetriever,
			CollectionUtils.FunctionWithException<Void, OptionalInt, StorageException> cacheReadFunction,
			CollectionUtils.FunctionWithException<Integer, Void, StorageException> cacheWriteFunction)
			throws RepositoryException {

		try {
			// return the cached value, if available
			OptionalInt cachedRevision = cacheReadFunction.apply(null);
			if (cachedRevision.isPresent()) {
				return cachedRevision.getAsInt();
			}

			if (StringUtils.isEmpty(dateOrRevision)) {
				return null;
			}

			// if there is no cached value, determine and compute the start/end revision
			Optional<Calendar> calendar =
					ConnectorUtils.parseDate(dateOrRevision).map(dateTime -> GregorianCalendar.from(dateTime));
			if (!calendar.isPresent()) {
				int parsedRevision = Integer.parseInt(dateOrRevision);
				cacheWriteFunction.apply(parsedRevision);
				return parsedRevision;
			}

			// If the retriever returns null, Optional.map yields an empty result, which leads to
			// the "No revisions found" exception below.
			Optional<Integer> result = calendar.map(date -> {
				DateVersionSpec dateVersionSpec = new DateVersionSpec(date);
				return changeSetIdRetriever.apply(dateVersionSpec);
			});

			if (!result.isPresent()) {
				throw new RepositoryException("No revisions found in " + basePath);
			}

			cacheWriteFunction.apply(result.get());
			return result.get();

		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Gets the first available revision at or after or before a given version specification.
	 */
	private Integer getFirstRevision(DateVersionSpec version, boolean older) {
		Integer revision;

		if (older) {
			revision = getFirstRevisionBefore(version);
		} else {
			revision = getFirstRevisionAfter(version);
		}

		if (revision == null && older) {
			revision = getFirstRevisionAfter(version);
		} else if (revision == null && !older) {
			revision = getFirstRevisionBefore(version);
		}

		return revision;
	}

	/**
	 * @see #getFirstRevision(DateVersionSpec, boolean)
	 */
	private Integer getFirstRevisionAfter(DateVersionSpec version) {
		return queryHistory(version, null, true);
	}

	/**
	 * @see #getFirstRevision(DateVersionSpec, boolean)
	 */
	private Integer getFirstRevisionBefore(DateVersionSpec version) {
		return queryHistory(null, version, false);
	}

	/**
	 * Only one changeset is requested. The sort direction decides which end of the from/to range
	 * it comes from: ascending with "from" gives the earliest changeset after the date, descending
	 * with "to" gives the latest one before it.
	 */
	private Integer queryHistory(DateVersionSpec from, DateVersionSpec to, boolean ascending) {
		Changeset[] changeSets =
				versionControlClient.queryHistory(basePath, LatestVersionSpec.INSTANCE,
						0, RecursionType.FULL, null, from, to, 1, false, false, false, ascending);
		if (changeSets != null && changeSets.length > 0) {
			return changeSets[0].getChangesetID();
		}
		return null;
	}

	@Override
	public String getLocationDescription() {
		try {
			return versionControlClient.getConnection().getBaseURI().toString() + "/" + basePath;
		} catch (Exception e) {
			logger.error(e);
			return "TFS Repository. Base Path: " + basePath;
		}
	}

	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, List<CommitTreeRevision> parentRevisions)
			throws RepositoryException {
		try {
			Changeset changeset = getChangeSet(revision);
			return createChangeSet(revision, changeset, parentRevisions);
		} catch (Exception e) {
			throw new RepositoryException(e);
		}
	}

	/** Loads the {@link Changeset} for the given revision. */
	private Changeset getChangeSet(CommitTreeRevision revision) {
		return versionControlClient.getChangeset(Integer.valueOf(revision.getRevision()), false, false, null, null);
	}

	/**
	 * Creates and populates a {@link RepositoryChangeSet} for the given {@link Changeset}.
	 */
	private RepositoryChangeSet createChangeSet(CommitTreeRevision revision, Changeset changeSet,
			List<CommitTreeRevision> parentRevisions) throws RepositoryException, StorageException {
		RepositoryChangeSet result = createRepositoryChangeSet(revision, changeSet);
		Change[] changes = versionControlClient.getChangesForChangeset(changeSet.getChangesetID(),
				false,
				Integer.MAX_VALUE, null, null, true);
		ItemSpec[] itemSpecs = TfsRepositoryUtils.extractItemSpecsFromChanges(changes, getBasePath(revision.getBranchName()));

		// A null return means the changeset touches nothing under this branch's base path, so
		// callers must handle a null change set.
		if (itemSpecs.length == 0) {
			// no applicable changes found
			return null;
		}

		String oldBranch = revision.getBranchName();
		// Without parents, the previous changeset number is used as the old state, e.g. revision
		// 120 is compared against 119.
		Integer oldRevision = Integer.valueOf(revision.getRevision()) - 1;

		if (!parentRevisions.isEmpty()) {
			// populate set of old items from the first parent
			CommitTreeRevision parentRevision = parentRevisions.get(0);
			oldBranch = parentRevision.getBranchName();
			oldRevision = Integer.valueOf(parentRevision.getRevision());
		}

		// When the first parent lies on another branch, no file-level diff is computed, and only
		// the metadata from createRepositoryChangeSet is returned.
		if (!revision.getBranchName().equals(oldBranch)) {
			return result;
		}

		// Both snapshots are restricted to the same item specs. Change types are then derived from
		// which paths exist before and after, not from the TFS change flags.
		Set<String> oldItems =
				convertItemsToPaths(versionControlClient.getItems(itemSpecs,
						new ChangesetVersionSpec(oldRevision), DeletedState.NON_DELETED,
						ItemType.FILE),
						oldBranch);
		Set<String> newItems =
				convertItemsToPaths(
						versionControlClient.getItems(itemSpecs,
								new ChangesetVersionSpec(Integer.valueOf(revision.getRevision())),
								DeletedState.NON_DELETED,
								ItemType.FILE),
						revision.getBranchName());

		insertChangesIntoChangeSet(changes, result, oldItems, newItems, revision.getBranchName());

		return result;
	}

	/**
	 * Returns a first, limited version of a {@link RepositoryChangeSet} out of the revision data.
	 */
	private RepositoryChangeSet createRepositoryChangeSet(CommitTreeRevision revision, Changeset changeSet) {
		String message = getChangeSetMessage(changeSet);
		CommitDescriptor commit = new CommitDescriptor(revision.getBranchName(), changeSet.getDate().getTimeInMillis());
		return new RepositoryChangeSet(revision.getRevision(), commit, changeSet.getOwner(), message, codePatternSupport,
				obtainTimestampForRevision(startRevision));
	}

	/** Builds the change set message, appending any associated Team Foundation work items. */
	private String getChangeSetMessage(Changeset changeSet) {
		String message = changeSet.getComment();

		try {
			IChangesetsRestClient.AssociatedWorkItems queryResult =
					RestClientUtils.execute(changesetsRestClient.getAssociatedWorkItems(changeSet.getChangesetID()));
			List<IChangesetsRestClient.AssociatedWorkItem> associatedWorkItems = queryResult.getAssociatedWorkItems();

			if (CollectionUtils.isNullOrEmpty(associatedWorkItems)) {
				return message;
			}

			List<String> prefixedWorkItems =
					CollectionUtils.map(associatedWorkItems, workItem -> WORK_ITEM_REFERENCE_PREFIX + workItem);
			// Each work item is prefixed with "WI#" and the list is appended in parentheses, e.g.
			// a comment "Fix" with two items becomes "Fix (WI#<a>, WI#<b>)".
			return message + " (" + StringUtils.concat(prefixedWorkItems, ", ") + ")";
		} catch (IOException e) {
			logger.error("Failed to fetch associated work items for change set " + changeSet.getChangesetID(), e);
			return message;
		}
	}

	/**
	 * Inserts the "interesting" changes into the {@link RepositoryChangeSet}. This also handles the case-insensitivity
	 * of the TFS repository, by using the oldItems and newItems to map paths correctly.
	 */
	private void insertChangesIntoChangeSet(Change[] changes, RepositoryChangeSet result, Set<String> oldItems,
			Set<String> newItems, String branchName) throws RepositoryException, StorageException {
		// TFS paths match regardless of case, so old and new items are compared case-insensitively
		// while keeping their original spelling.
		CaseInsensitiveStringSet caseInsensitiveOldItems = new CaseInsensitiveStringSet(oldItems);
		CaseInsensitiveStringSet caseInsensitiveNewItems = new CaseInsensitiveStringSet(newItems);

		// The branch list is fetched once per change set rather than once per change, because it
		// requires server calls when branching is enabled.
		Set<String> branches = listBranches();

		for (Change change : changes) {
			String serverItemPath = change.getItem().getServerItem();

			// some other project outside current configuration
			if (change.getItem().getItemType() != ItemType.FILE || !startsWithBasePath(serverItemPath, branchName)) {
				continue;
			}

			String path = stripBasePath(serverItemPath, branchName);

			ERepositoryChangeType changeType = TfsRepositoryUtils.determineChangeType(path, caseInsensitiveOldItems,
					caseInsensitiveNewItems);
			if (changeType == null) {
				// no change of interest
				continue;
			}

			Pair<String, CommitDescriptor> originInfo = obtainOriginInfo(change, changeType, branches);
			// The casing index returns the spelling already in use for this path, so a file
			// renamed only in case keeps one uniform path. ADD paths are registered afterwards so
			// later lookups reuse that spelling.
			String casedPath = uniformPathCasingIndex.getCasedPath(path, changeType);
			result.addChange(casedPath, changeType, originInfo.getFirst(), originInfo.getSecond());

			if (changeType == ERepositoryChangeType.ADD) {
				uniformPathCasingIndex.addPath(casedPath);
			}
		}
		// This must run after the loop. Deletes are inferred from old items missing in the new
		// snapshot, and paths the loop already recorded are not added twice.
		checkForDeletes(result, oldItems, caseInsensitiveNewItems);
	}

	/**
	 * Traverses all old items to check whether they have been deleted. If that's true, this method will add a deleted
	 * operation to the {@linkplain RepositoryChangeSet change set}.
	 */
	private void checkForDeletes(RepositoryChangeSet result, Set<String> oldItems,
			CaseInsensitiveStringSet caseInsensitiveNewItems) throws RepositoryException {
		for (String oldItem : oldItems) {
			if (caseInsensitiveNewItems.contains(oldItem)) {
				continue;
			}

			String casedPath = uniformPathCasingIndex.getCasedPath(oldItem, null);
			if (result.getChangeInfo(casedPath) == null) {
				result.addChange(casedPath, ERepositoryChangeType.DELETE);
			}
		}
	}

	/**
	 * Checks whether the given server path indeed starts with the current base path.
	 */
	private boolean startsWithBasePath(String path, String branchName) {
		return StringUtils.startsWithIgnoreCase(path, getBasePath(branchName));
	}

	/**
	 * Removes the prefix given by the current base path from the server path.
	 */
	private String stripBasePath(String path, String branchName) {
		return StringUtils.stripPrefixIgnoreCase(path, getBasePath(branchName));
	}

	/**
	 * Builds origin info from a change. Returns both null, if the obtaining fails.
	 */
	private Pair<String, CommitDescriptor> obtainOriginInfo(Change change, ERepositoryChangeType changeType,
			Set<String> branches) throws RepositoryException {
		MergeSource[] mergeSources = change.getMergeSources();

		// Origin info is only looked up for added files that carry merge sources. The first merge
		// source yielding usable info wins.
		if (changeType != ERepositoryChangeType.ADD || mergeSources == null) {
			return EMPTY_ORIGIN_INFO;
		}

		for (MergeSource mergeSource : mergeSources) {
			Pair<String, CommitDescriptor> origin = getOriginInfoFromMergeSource(mergeSource, branches);
			if (origin != null) {
				return origin;
			}
		}

		return EMPTY_ORIGIN_INFO;
	}

	/**
	 * Gets origin info from a merge source.
	 */
	private Pair<String, CommitDescriptor> getOriginInfoFromMergeSource(MergeSource mergeSource, Set<String> branches)
			throws RepositoryException {
		String mergeSourceBranchName = getBranchForMergeSource(branches, mergeSource);
		if (mergeSourceBranchName == null) {
			return null;
		}

		// source is outside of current base path
		if (!startsWithBasePath(mergeSource.getServerItem(), mergeSourceBranchName)) {
			return null;
		}

		String originPath = stripBasePath(mergeSource.getServerItem(), mergeSourceBranchName);

		// source path was excluded (e.g. test folder of other project within same
		// repository)
		if (!isIncluded(originPath)) {
			return null;
		}

		// no file
		if (!isFile(mergeSource.getServerItem(), mergeSource.getVersionFrom())) {
			// isFile turns lookup errors into false, so a failing server call only drops the
			// origin info instead of aborting the change set.
			return null;
		}

		originPath = uniformPathCasingIndex.getCasedPath(originPath, null);

		return new Pair<>(originPath,
		new CommitDescriptor(mergeSourceBranchName,
		obtainTimestampForRevision(mergeSource.getVersionFrom())));
	}

	/**
	 * Checks, whether the item at the given path is a file (doesn't do case-sensitivity checks etc.).
	 */
	private boolean isFile(String itemPath, Integer revision) {
		try {
			Item item =
					versionControlClient.getItem(itemPath, new ChangesetVersionSpec(revision), DeletedState.NON_DELETED);
			return item != null && item.getItemType() == ItemType.FILE;
		} catch (Exception e) {
			logger.warn("Error checking type of item with path " + itemPath + ": " + e, e);
			return false;
		}
	}

	/**
	 * Checks that the merge source is included according to the branch and path include patterns. If the checks don't
	 * pass, it probably should be ignored for origin info or merging. branches is in the form of the result of
	 * {@link #listBranches()}.
	 */
	private boolean isIncludedMergeSource(MergeSource mergeSource, Set<String> branches) {

		String mergeSourceBranchName = getBranchForMergeSource(branches, mergeSource);
		if (mergeSourceBranchName == null) {
			return false;
		}

		if (!isBranchNameIncludedOrDefaultBranch(mergeSourceBranchName)) {
			return false;
		}

		if (!startsWithBasePath(mergeSource.getServerItem(), mergeSourceBranchName)) {
			return false;
		}

		String originPath = stripBasePath(mergeSource.getServerItem(), mergeSourceBranchName);
		return isIncluded(originPath);
	}

	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		String branchName = revision.getBranchName();

		try {
			// Only files are listed, recursively, at exactly this revision, and deleted items are
			// excluded.
			Item[] items = versionControlClient.getItems(getBasePath(branchName),
					new ChangesetVersionSpec(Integer.valueOf(revision.getRevision())),
					RecursionType.FULL, DeletedState.NON_DELETED, ItemType.FILE, false).getItems();

			Set<String> paths = new HashSet<>();
			for (String path : convertItemsToPaths(items, branchName)) {
				// Each crawled path is registered with the casing index, so later change sets
				// reuse the casing seen here.
				String casedPath = uniformPathCasingIndex.getCasedPath(path, ERepositoryChangeType.ADD);
				paths.add(casedPath);
				uniformPathCasingIndex.addPath(casedPath);
			}

			return paths;
		} catch (Exception e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Extracts the paths from item sets. Only those which are included according to the filter instructions are
	 * retained.
	 */
	private Set<String> convertItemsToPaths(ItemSet[] itemSets, String branchName) {
		Set<String> result = new HashSet<>();

		for (ItemSet itemSet : itemSets) {
			result.addAll(convertItemsToPaths(itemSet.getItems(), branchName));
		}

		return result;
	}

	/**
	 * Extracts the paths from items. If an item doesn't start with the configured base path, it won't be present in the
	 * result set.
	 */
	private Set<String> convertItemsToPaths(Item[] items, String branchName) {
		Set<String> result = new LinkedHashSet<>();
		for (Item item : items) {
			if (startsWithBasePath(item.getServerItem(), branchName)) {
				String path = stripBasePath(item.getServerItem(), branchName);
				if (isIncluded(path)) {
					result.add(path);
				}
			}
		}
		return result;
	}

	@Override
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		return TfsRepositoryUtils.getItemContent(versionControlClient, revision.getRevision(),
				getFullItemPath(path, revision.getBranchName()));
	}

	/**
	 * Returns absolute path of given file, relative to connection base path.
	 */
	private String getFullItemPath(String path, String branchName) {
		return getBasePath(branchName) + path;
	}

	/**
	 * Returns the base path for the given branch.
	 */
	private String getBasePath(String branchName) {
		// Layout is basePath, then the branch name when branching is enabled, then the suffix,
		// e.g. "$/Proj/" + "dev/" + "src/" = "$/Proj/dev/src/". Without branching, every branch
		// name maps to the same path.
		String result = basePath;
		if (branchingEnabled) {
			result += branchName + "/";
		}
		if (!StringUtils.isEmpty(branchPathSuffix)) {
			result += branchPathSuffix + "/";
		}
		return result;
	}

	/**
	 * Returns the timestamp of a revision, or -1 if the revision is null.
	 */
	private long obtainTimestampForRevision(Integer revision) {
		if (revision == null) {
			return -1;
		}

		// Entries are never evicted, so each changeset date is fetched from the server at most
		// once per connection.
		if (revisionToTimestampCache.containsKey(revision)) {
			return revisionToTimestampCache.get(revision);
		}

		long timestamp = versionControlClient.getChangeset(revision, false, false, null, null)
				.getDate().getTimeInMillis();
		revisionToTimestampCache.put(revision, timestamp);

		return timestamp;
	}

	@Override
	public void close() {
		TfsConnection.closeSafely(tfsConnection);
	}

	Set<String> listBranches() {
		if (!branchingEnabled) {
			// Without branching, the default branch name alone stands for the whole base path.
			return Collections.singleton(defaultBranchName);
		}

		PairList<String, BranchObject> branches = getBranches();
		return new HashSet<>(branches.extractFirstList());
	}

	private String getBranchForMergeSource(Set<String> allBranches, MergeSource mergeSource) {
		for (String branch : allBranches) {
			// This prefix check is case-sensitive, unlike startsWithBasePath. If several branches
			// match, whichever the set yields first is returned.
			if (mergeSource.getServerItem().startsWith(getBasePath(branch))) {
				return branch;
			}
		}
		return null;
	}

	/**
	 * Returns the included branches found at the branch lookup paths, together with their branch objects.
	 */
	private PairList<String, BranchObject> getBranches() {
		if (!branchingEnabled) {
			return new PairList<>();
		}

		List<String> paths = new ArrayList<>();
		// With no lookup paths configured, branches are looked for directly below the base path.
		if (branchLookupPaths.isEmpty()) {
			paths.add(basePath);
		} else {
			for (String branchLookupPath : branchLookupPaths) {
				paths.add(basePath + branchLookupPath);
			}
		}

		PairList<String, BranchObject> result = new PairList<>();
		for (String branchPath : paths) {
			addBranches(result, branchPath);
		}
		return result;
	}

	private void addBranches(PairList<String, BranchObject> branches, String branchLookupPath) {
		Item[] items =
				versionControlClient.getItems(branchLookupPath, RecursionType.ONE_LEVEL)
				.getItems();
		for (Item item : items) {
			String serverItem = item.getServerItem();
			// Branch names stay relative to basePath rather than to the lookup path, e.g. lookup
			// path "branches/" gives names like "branches/feature". This keeps them usable with
			// getBasePath.
			String branchName = StringUtils.stripPrefix(serverItem, basePath);
			if (isBranchNameIncluded(branchName)) {
				BranchObject[] branchObjects =
						versionControlClient.queryBranchObjects(new ItemIdentifier(serverItem),
								RecursionType.ONE_LEVEL);
				// Folders that are not TFS branch objects are skipped even if their names are
				// included.
				if (branchObjects.length > 0) {
					branches.add(branchName, branchObjects[0]);
				}
			}
		}
	}

	@Override
	public void expandCommitTree(ICommitTree commitTree, ILogger logger) throws RepositoryException {
		Set<String> branches;

		// query chunks of revisions until at least one revision is found
		do {
			branches = listBranches();

			if (branches.isEmpty()) {
				// we have a serious problem, we are configured with at least one default name
				// throw
				// an exception
				throw new RepositoryException(
						"Could not find any matching branches. Did you provide the correct include patterns?");
			}

			Map<String, Integer> fromRevisions = determineFromRevisions(commitTree, branches);

			// If every branch would start beyond the newest changeset on the server, there is
			// nothing left to scan.
			if (allBranchesAtRevision(fromRevisions, versionControlClient.getLatestChangesetID())) {
				// already most recent revision
				return;
			}
			Integer toRevision = determineToRevision(fromRevisions);

			if (allBranchesAtRevision(fromRevisions, toRevision)) {
				// already most recent revision
				return;
			}
			PairList<Integer, String> branchRevisions = getRevisions(branches, fromRevisions, toRevision);

			if (!(branchRevisions.isEmpty())) {
				for (int i = 0; i < branchRevisions.size(); i++) {
					processRevision(commitTree, branches, branchRevisions.getSecond(i), branchRevisions.getFirst(i));
				}
				return;
			}

		}
		while (true);
	}

	/**
	 * Returns true if the from revisions of all branches are beyond the given revision.
	 */
	private static boolean allBranchesAtRevision(Map<String, Integer> revisions, Integer revision) {
		// An empty map never counts as being at the revision. The smallest from revision decides,
		// so a single lagging branch keeps scanning alive.
		return !(revisions.isEmpty()) && MathUtils.min(revisions.values()) > revision;
	}

	private Map<String, Integer> determineFromRevisions(ICommitTree commitTree, Set<String> branches)
			throws RepositoryException {
		try {
			Map<String, Integer> fromRevisions = new HashMap<>();
			Map<String, String> latestContainedRevisionByBranch = commitTree.getLatestContainedRevisionByBranch();

			for (String branch : branches) {
				OptionalInt lastScanRevision = repositoryInfoIndex.getLastScanRevision(branch);
				// The stored last scan revision takes precedence over the commit tree. A chunk may
				// have been scanned without yielding a node for a branch, and restarting from the
				// tree would rescan it.
				if (lastScanRevision.isPresent()) {
					// first priority: our internal last scan revision, which assures that changes
					// within
					// merges are not lost in between runs
					fromRevisions.put(branch, lastScanRevision.getAsInt() + 1);
				} else if (latestContainedRevisionByBranch.containsKey(branch)) {
					// continue after the latest revision the commit tree already contains for this
					// branch
					fromRevisions.put(branch, Integer.valueOf(latestContainedRevisionByBranch.get(branch)) + 1);
				} else if (startRevision != null) {
					// fall back to the start revision
					fromRevisions.put(branch, startRevision);
				} else {
					// finally, start at the beginning
					fromRevisions.put(branch, 0);
				}
			}

			return fromRevisions;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	private Integer determineToRevision(Map<String, Integer> fromRevisions) {
		Integer toRevision = null;
		if (!fromRevisions.isEmpty()) {
			// The chunk end follows the most advanced branch, e.g. from revisions {main: 5, dev:
			// 1200} give 2200. It is then capped by the latest changeset and by a positive end
			// revision.
			toRevision = (int) MathUtils.max(fromRevisions.values()) + REVISION_CHUNK_SIZE;
		} else {
			toRevision = REVISION_CHUNK_SIZE;
		}
		toRevision = Math.min(toRevision, versionControlClient.getLatestChangesetID());
		// An end revision of zero or below is treated as unset.
		if (endRevision != null && endRevision > 0) {
			toRevision = Math.min(toRevision, endRevision);
		}
		return toRevision;
	}

	/** Returns the parent branch if possible, otherwise null. */
	private String getParentBranch(Integer revision, String branch) {
		BranchObject[] revBranches =
				versionControlClient.queryBranchObjects(
						new ItemIdentifier(getBasePath(branch), new ChangesetVersionSpec(revision.intValue()),
								0),
						RecursionType.ONE_LEVEL);

		// The parent path is made relative to basePath so it matches the branch names from
		// addBranches.
		if (revBranches.length > 0 && revBranches[0].getProperties()
				.getParentBranch() != null) {
			return StringUtils.stripPrefix(revBranches[0].getProperties()
					.getParentBranch()
					.getItem(), basePath);
		} else {
			return null;
		}
	}

	/**
	 * Adds an entry for the revision into the {@link ICommitTree} with the appropriate parents.
	 */
	private void processRevision(ICommitTree commitTree, Set<String> branches, String branch, Integer revision) {
		CommitTreeRevision commitTreeRevision =
				new CommitTreeRevision(String.valueOf(revision), branch);
		commitTree.addNode(commitTreeRevision, obtainTimestampForRevision(revision),
				determineParentRevisions(commitTree, branches, branch, revision));
	}

	/**
	 * Determines and assembles the parent revisions of a revision to be processed.
	 */
	private List<CommitTreeRevision> determineParentRevisions(ICommitTree commitTree, Set<String> branches,
			String branch, Integer revision) {
		List<CommitTreeRevision> parentRevisions = new ArrayList<>();
		// This lookup runs while processRevision evaluates the addNode arguments, before the new
		// node exists. The result is therefore the branch's previous revision, because revisions
		// are processed in ascending order.
		String predecessor = commitTree.getLatestContainedRevisionByBranch()
				.get(branch);
		if (predecessor != null) {
			// has predecessor in this branch
			parentRevisions.add(new CommitTreeRevision(predecessor, branch));
			if (!branchingEnabled) {
				// branching is disable, so no merge expected. Return early
				return parentRevisions;
			}

			Map<String, Integer> mergeRevisions = getMergeRevisions(branches, revision);

			// Merges whose source lies in the same branch are skipped, because that branch is
			// already the first parent.
			for (String mergeBranch : mergeRevisions.keySet()) {
				if (mergeBranch.equals(branch)) {
					// self merges are not interesting for the commit tree
					continue;
				}

				parentRevisions.add(new CommitTreeRevision(String.valueOf(mergeRevisions.get(mergeBranch)), mergeBranch));
			}
		} else {
			// first commit of this branch
			String parentBranch = getParentBranch(revision, branch);
			if (parentBranch != null) {
				String parentRevision = commitTree.getLatestContainedRevisionByBranch()
						.get(parentBranch);
				if (parentRevision != null) {
					parentRevisions.add(new CommitTreeRevision(parentRevision, parentBranch));
				}
			}
		}
		return parentRevisions;
	}

	/**
	 * Tries to discover all merged branches and their merge revisions from a change set.
	 */
	private Map<String, Integer> getMergeRevisions(Set<String> branches, Integer revision) {
		Map<Integer, String> mergeRevisionToBranch = new HashMap<>();
		Change[] changes = versionControlClient.getChangesForChangeset(revision, false, Integer.MAX_VALUE, null,
				null, true);
		for (Change change : changes) {
			MergeSource[] mergeSources = change.getMergeSources();
			if (mergeSources != null) {
				collectMergeRevisions(branches,
				mergeRevisionToBranch, mergeSources);
			}
		}

		// We now have all revisions which were merged at this point. Now we need to make
		// sure we only take the latest from each branch.
		Map<String, Integer> branchToRevision = new HashMap<>();
		// Only the newest merged revision per branch is kept, e.g. sources from dev at 40 and 55
		// give dev: 55.
		for (Integer mergeRevision : mergeRevisionToBranch.keySet()) {
			String mergeBranch = mergeRevisionToBranch.get(mergeRevision);

			if (!(branchToRevision.containsKey(mergeBranch)
					&& mergeRevision <= branchToRevision.get(mergeBranch))) {
				branchToRevision.put(mergeBranch, mergeRevision);
			}
		}

		return branchToRevision;
	}

	/**
	 * Collects merge revisions from merge sources and stores them into mergeRevs. It will be stored in association with
	 * the branch to which the revision is associated.
	 */
	private void collectMergeRevisions(Set<String> branches,
			Map<Integer, String> mergeRevs, MergeSource[] mergeSources) {
		for (MergeSource mergeSource : mergeSources) {
			int mergeRevision = mergeSource.getVersionFrom();
			// every merge revision should be included only a single time
			if (!mergeRevs.containsKey(mergeRevision) && isIncludedMergeSource(mergeSource, branches)) {
				// Merges from revisions at or before the start revision are ignored, since those
				// revisions are not part of the scanned range.
				if (startRevision == null || mergeRevision > startRevision) {
					mergeRevs.put(mergeRevision, getBranchForMergeSource(branches, mergeSource));
				}
			}
		}
	}

	private PairList<Integer, String> getRevisions(Set<String> branches, Map<String, Integer> fromRevisions,
			Integer toRevision) throws RepositoryException {
		try {

			// the from revision must not exceed the latest changeset ID
			int latestChangesetID = versionControlClient.getLatestChangesetID();
			PairList<Integer, String> branchRevisions = new PairList<>();

			for (String branch : branches) {
				String path = getBasePath(branch);
				// The start is clamped to the latest changeset so that a from revision of last
				// scan + 1 never asks for a changeset that does not exist yet.
				Integer fromRevision =
						Math.min(fromRevisions.get(branch), latestChangesetID);

				List<Integer> revisions = TfsRepositoryUtils.getRevisionsBetween(versionControlClient,
						path, fromRevision, toRevision, Integer.MAX_VALUE);

				// The configured start revision is only forced into the default branch.
				if (branch.equals(defaultBranchName)) {
					ensureStartRevisionContained(fromRevision, revisions);
				}

				for (Integer revision : revisions) {
					branchRevisions.add(revision, branch);
				}
				// This is recorded even when the branch had no revisions in the chunk. That is
				// what moves the next chunk forward.
				repositoryInfoIndex.setLastScanRevision(branch, toRevision);
			}

			// Sorting by changeset number interleaves all branches chronologically, so parents and
			// merge sources are added to the tree before the revisions that reference them.
			CollectionUtils.sortByFirst(branchRevisions);
			return branchRevisions;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	private void ensureStartRevisionContained(Integer fromRevision,
			List<Integer> revisions) throws RepositoryException {
		// the configured start revision should also be included
		// in the crawled revisions
		if (fromRevision != null && fromRevision > 0
				&& fromRevision.equals(startRevision) && (revisions.isEmpty()
				|| !revisions.get(0).equals(fromRevision))
				&& !TfsRepositoryUtils
						.getRevisionsBetween(versionControlClient, "$/",
								fromRevision, fromRevision, 1)
						.isEmpty()) {
			revisions.add(fromRevision);
		}
	}

	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) {
		Changeset changeSet = getChangeSet(revision);
		// This is required to also fetch the work items associated with the change set
		String message = getChangeSetMessage(changeSet);
		return new Pair<>(changeSet.getOwner(), message);
	}

}
