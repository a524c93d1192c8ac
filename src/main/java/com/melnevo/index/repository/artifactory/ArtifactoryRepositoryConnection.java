/*
 * Maps the archives found in an Artifactory repository onto revisions of a commit tree and serves
 * those revisions' files from an archive index. expandCommitTree lists the matching items, groups
 * archive paths by branch and revision, records each revision's archive list in
 * repositoryInfo.archiveIndex and adds new revisions to the tree in timestamp order. crawl and
 * getChangeSet first call ensureRevisionInIndex, which downloads and unzips each archive of a
 * revision not yet marked processed and stores its entries under that revision. Change sets come
 * from comparing the path-to-bytes maps of a revision and its first parent. The archive lists must
 * be recorded by expandCommitTree before a revision's content can be extracted.
 */
package com.melnevo.index.repository.artifactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Repository connection for an artifactory archive.
 * <p>
 * This is implemented by keeping an Index that tracks the content of all archives
 * that we have so far seen as well as which archives do exist for which revisions.
 * The content of an archive is extracted lazily when the change set or the file
 * list of a revision using it is requested.
 */
public class ArtifactoryRepositoryConnection extends RepositoryConnectionBase {

	/** Repository info for the corresponding artifactory repository. */
	private final ArtifactoryRepositoryInfo repositoryInfo;

	/** The timestamp of the start date. */
	private final long startTimestamp;

	/** The timestamp of the end date. */
	private final long endTimestamp;

	/** Creates the connection. */
	protected ArtifactoryRepositoryConnection(String connectionIdentifier, String defaultBranchName,
											  IncludeExcludeAntPatternSupport codePatternSupport, String startDateOrRevision,
											  String endDateOrRevision, boolean branchingEnabled,
											  IncludeExcludeRegexSupport branchPatternSupport, ArtifactoryRepositoryInfo repositoryInfo)
			throws RepositoryException {
		super(connectionIdentifier, defaultBranchName, codePatternSupport, startDateOrRevision, endDateOrRevision,
				branchingEnabled, branchPatternSupport);
		this.repositoryInfo = repositoryInfo;

		// The bounds 0 and Long.MAX_VALUE are the widest possible range; buildRevisionToPathMap
		// drops items whose timestamp lies outside [startTimestamp, endTimestamp], both ends
		// inclusive.
		startTimestamp = getTimestampForDateOrRevision(startDateOrRevision, 0);
		endTimestamp = getTimestampForDateOrRevision(endDateOrRevision, Long.MAX_VALUE);
	}

	/** {@inheritDoc} */
	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		// The revision string is turned into a timestamp through the configured timestamp
		// interpretation, so the result is always present.
		return Optional.of(repositoryInfo.getCachedTimestampInterpretation(revision));
	}

	/** {@inheritDoc} */
	@Override
	public String getLocationDescription() {
		return StringUtils.ensureEndsWith(repositoryInfo.getExternalCredentials().uri, "/")
				+ repositoryInfo.repositoryName;
	}

	/** {@inheritDoc} */
	@Override
	public void expandCommitTree(ICommitTree commitTree, ILogger logger) throws RepositoryException {
		// One query lists every item in the repository that matches the configured name and path
		// search patterns.
		List<SimpleArtifactoryClient.ItemData> dataItems =
				repositoryInfo.createClient().findItems(repositoryInfo.repositoryName,
						repositoryInfo.getNameSearchPatterns(), repositoryInfo.getPathSearchPatterns(), 0);

		Set<CommitTreeRevision> existingRevisions = extractExistingRevisions(commitTree);
		// An empty commit tree marks the initial import, the only case in which an older
		// default-branch archive is added as a starting point.
		SetMap<ArtifactoryRevision, String> pathsByRevision = buildRevisionToPathMap(dataItems, logger, existingRevisions.isEmpty());

		// We need to add revisions order by dates because otherwise parent can be temporarily unavailable.
		for (ArtifactoryRevision revision : CollectionUtils.sort(pathsByRevision.getKeys(), Comparator.comparingLong(ArtifactoryRevision::getTimestamp))) {
			Set<String> archivePaths;
			boolean hadUpdate;
			try {
				archivePaths = pathsByRevision.getCollection(revision);
				// hadUpdate reports that the archive list stored for this revision changed.
				hadUpdate = repositoryInfo.archiveIndex.updateArchivesForRevision(revision, archivePaths);
			} catch (StorageException e) {
				throw new RepositoryException(e);
			}

			// A revision already in the tree is never added again; it only triggers a rollback
			// when its archives changed.
			if (existingRevisions.contains(revision)) {
				if (hadUpdate) {
					// the archives of an already processed revision changed, so request a rollback to just
					// before this revision
					throw new RepositoryNeedsRollbackException(
							"Artifacts for revision " + revision + " changed after processing:\n"
									+ StringUtils.concat(archivePaths, ", "),
							Collections.singletonMap(revision.getBranchName(), revision.getTimestamp() - 1)
					);
				}
				continue;
			}

			// add the new revision to the commit tree
			List<CommitTreeRevision> parentRevisions = Collections.emptyList();
			// The new node's parent is the revision the tree reports as latest on the same branch;
			// without one the node has no parents.
			String parentRevision = commitTree.getLatestContainedRevisionByBranch().get(revision.getBranchName());
			if (parentRevision != null) {
				parentRevisions =
						Collections.singletonList(new CommitTreeRevision(parentRevision, revision.getBranchName()));
			}
			commitTree.addNode(revision, revision.getTimestamp(), parentRevisions);
		}
	}

	/**
	 * Archives whose revision keys are equal end up in one set, so a revision can combine the
	 * content of several archives.
	 */
	private SetMap<ArtifactoryRevision, String> buildRevisionToPathMap(List<SimpleArtifactoryClient.ItemData> dataItems, ILogger logger, boolean isInitialImport) throws RepositoryException {
		SetMap<ArtifactoryRevision, String> pathsByRevision = new SetMap<>();
		Optional<Pair<ArtifactoryRevision, String>> revisionToImportOnDefaultBranch = Optional.empty();

		for (SimpleArtifactoryClient.ItemData item : dataItems) {
			// With a path suffix configured, only items whose full path starts with it are kept.
			if (repositoryInfo.hasPathSuffix() && !item.getFullPath().startsWith(repositoryInfo.getPathSuffix())) {
				continue;
			}

			Optional<String> optionalBranchName = repositoryInfo.determineBranchName(item.getFullPath(),
					defaultBranchName, logger);
			// Items whose path yields no branch name are skipped.
			if (!optionalBranchName.isPresent()) {
				continue;
			}
			String branchName = optionalBranchName.get();

			if (!isBranchNameIncludedOrDefaultBranch(branchName)) {
				continue;
			}

			// Without a timestamp part in the path, the creation timestamp is used both as
			// timestamp and as revision string, e.g. 1700000000000 becomes revision
			// "1700000000000".
			String revision = repositoryInfo.determineTimestampPart(item.getFullPath());
			long timestamp = item.getCreationTimestamp();
			if (revision != null) {
				timestamp = repositoryInfo.getCachedTimestampInterpretation(revision);
			} else {
				revision = Long.toString(timestamp);
			}

			// The starting candidate is chosen before the range check, so items older than
			// startTimestamp are still considered.
			if (isInitialImport) {
				revisionToImportOnDefaultBranch = computeRevisionToImportOnDefaultBranch(revisionToImportOnDefaultBranch, item, branchName, revision, timestamp);
			}

			if (timestamp < startTimestamp || timestamp > endTimestamp) {
				continue;
			}

			pathsByRevision.add(new ArtifactoryRevision(revision, branchName, timestamp), item.getFullPath());
		}

		// The starting candidate is added even though it lies at or before the start date; if its
		// timestamp equals startTimestamp it was already added above and the set keeps one copy.
		revisionToImportOnDefaultBranch.ifPresent(pair -> pathsByRevision.add(pair.getFirst(), pair.getSecond()));
		return pathsByRevision;
	}

	/**
	 * Keeps the latest artifact on the default branch that is not newer than the start date (and older than the
	 * end date), so that the default branch has content from the start date on.
	 */
	private Optional<Pair<ArtifactoryRevision, String>> computeRevisionToImportOnDefaultBranch(Optional<Pair<ArtifactoryRevision, String>> revisionToImportOnDefaultBranch, SimpleArtifactoryClient.ItemData item, String branchName, String revision, long timestamp) {
		// Only default-branch items with timestamp at or before the start and before the end
		// qualify; the newest wins and ties keep the one seen first, e.g. with start 100, items at
		// 50, 90 and 90 keep the first 90.
		if (branchName.equals(getDefaultBranchName()) && timestamp <= startTimestamp && timestamp < endTimestamp) {
			Optional<Pair<ArtifactoryRevision, String>> potentialRevisionToImportOnDefaultBranch = Optional.of(new Pair<>(new ArtifactoryRevision(revision, branchName, timestamp), item.getFullPath()));

			if (!revisionToImportOnDefaultBranch.isPresent()) {
				return potentialRevisionToImportOnDefaultBranch;
			}

			long oldTimestamp = revisionToImportOnDefaultBranch.get().getFirst().getTimestamp();
			if (timestamp > oldTimestamp) {
				return potentialRevisionToImportOnDefaultBranch;
			}
		}

		return revisionToImportOnDefaultBranch;

	}

	/** Extracts the revisions contained in the commit tree. */
	private static Set<CommitTreeRevision> extractExistingRevisions(ICommitTree commitTree) throws RepositoryException {
		try {
			// Collects the revision of each node, which expandCommitTree uses to tell known
			// revisions from new ones.
			return commitTree.getAllNodes().stream().map(node -> node.getRevision()).collect(Collectors.toSet());
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, List<CommitTreeRevision> parentRevisions)
			throws RepositoryException {
		try {
			// Extraction must happen before reading, since archive content enters the index only
			// on demand.
			ensureRevisionInIndex(revision);
			Map<String, byte[]> currentContent = repositoryInfo.archiveIndex.getAllPathsForRevision(revision);

			Map<String, byte[]> parentContent = Collections.emptyMap();
			// Without parents the parent map stays empty, so every current path is reported as
			// ADD.
			if (!parentRevisions.isEmpty()) {
				// only the first parent is used for the comparison
				CommitTreeRevision firstParentRevision = parentRevisions.get(0);
				ensureRevisionInIndex(firstParentRevision);
				parentContent = repositoryInfo.archiveIndex.getAllPathsForRevision(firstParentRevision);
			}
			return buildChangeSet(revision, currentContent, parentContent);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Builds the change set for the given revision by comparing the provided content. */
	private RepositoryChangeSet buildChangeSet(CommitTreeRevision revision, Map<String, byte[]> currentContent,
											   Map<String, byte[]> parentContent) throws RepositoryException {
		// The commit timestamp is derived again from the revision string; author and message are
		// fixed, the same as in getAuthorAndCommitMessage.
		RepositoryChangeSet repositoryChangeset = new RepositoryChangeSet(revision.getRevision(),
				new CommitDescriptor(revision.getBranchName(), repositoryInfo.getCachedTimestampInterpretation(revision.getRevision())),
				"Melnevo", "Artifactory import of " + revision.getRevision(), codePatternSupport, 0);

		// ADD covers paths only in the current revision, DELETE paths only in the parent, and EDIT
		// shared paths whose stored bytes differ; e.g. current {a,b}, parent {b,c} with equal b
		// give ADD a and DELETE c.
		for (String path : CollectionUtils.differenceSet(currentContent.keySet(), parentContent.keySet())) {
			repositoryChangeset.addChange(path, ERepositoryChangeType.ADD);
		}

		for (String path : CollectionUtils.differenceSet(parentContent.keySet(), currentContent.keySet())) {
			repositoryChangeset.addChange(path, ERepositoryChangeType.DELETE);
		}

		for (String path : CollectionUtils.intersectionSet(parentContent.keySet(), currentContent.keySet())) {
			byte[] oldHash = parentContent.get(path);
			byte[] newHash = currentContent.get(path);
			if (!Arrays.equals(oldHash, newHash)) {
				repositoryChangeset.addChange(path, ERepositoryChangeType.EDIT);
			}
		}

		return repositoryChangeset;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		try {
			// The file list is the key set of the stored path map after extraction.
			ensureRevisionInIndex(revision);
			return repositoryInfo.archiveIndex.getAllPathsForRevision(revision).keySet();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Ensures that the specified artifacts (list of archive paths for the revision)
	 * are already extracted into the index.
	 */
	private void ensureRevisionInIndex(CommitTreeRevision revision) throws StorageException, RepositoryException {
		List<String> archives = repositoryInfo.archiveIndex.getArchivesForRevision(revision);
		for (String archive : archives) {
			ensureArchiveInIndex(archive, revision);
		}
	}

	/** Ensures that the specified archives were already extracted into the index. */
	private void ensureArchiveInIndex(String archive, CommitTreeRevision revision)
			throws StorageException, RepositoryException {
		// An archive is extracted once; the processed flag is set only after all entries are
		// stored, so a failed download or read leaves it unmarked and it is extracted again on the
		// next call.
		if (repositoryInfo.archiveIndex.isArchiveProcessed(archive)) {
			return;
		}

		// The prefix is taken from the archive path and is put before every entry name of this
		// archive.
		String prefix = repositoryInfo.determineFilePrefix(archive);

		// The whole archive is downloaded into memory before it is unzipped.
		byte[] zipContent = repositoryInfo.createClient().getArtifact(repositoryInfo.repositoryName, archive);
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipContent))) {
			ZipEntry zipEntry;
			while ((zipEntry = zis.getNextEntry()) != null) {
				processAndStoreZipEntry(revision, zis, zipEntry, prefix);
			}
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
		// Marking happens only after the loop completes without an exception.
		repositoryInfo.archiveIndex.setArchiveProcessed(archive);
	}

	private void processAndStoreZipEntry(CommitTreeRevision revision, ZipInputStream zis, ZipEntry zipEntry, String prefix) throws IOException, StorageException {
		String entryPath = zipEntry.getName();
		// Code patterns are applied to the raw entry name, before the prefix is added.
		if (!isIncluded(entryPath)) {
			return;
		}
		// E.g. prefix "gen" and entry "src/A.java" are joined and cleaned into "gen/src/A.java".
		String path = UniformPathUtils.cleanPath(UniformPathUtils.concatenate(prefix, entryPath));
		// Reads the current entry up to its end, so the next getNextEntry call starts at the
		// following entry.
		byte[] content = FileSystemUtils.readStreamBinary(zis);
		repositoryInfo.archiveIndex.setContent(revision, path, content);
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException {
		try {
			// Unlike crawl and getChangeSet, no extraction is triggered here; only content already
			// in the index is read.
			return repositoryInfo.archiveIndex.getContent(revision, paths);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		repositoryInfo.close();
	}

	/**
	 * Represents a revision generated by Artifactory, which includes the timestamp
	 * of the revision/archive.
	 */
	private static class ArtifactoryRevision extends CommitTreeRevision {

		private static final long serialVersionUID = 1L;

		/** The timestamp of the revision. */
		private final long timestamp;

		/** Constructor. */
		public ArtifactoryRevision(String revision, String branchName, long timestamp) {
			super(revision, branchName);
			// The timestamp drives the ascending sort in expandCommitTree and the rollback target,
			// which is one less than it.
			this.timestamp = timestamp;
		}

		/** Returns the revision's timestamp. */
		public long getTimestamp() {
			return timestamp;
		}
	}

	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) {
		return new Pair<>("Melnevo", "Artifactory import of " + revision.getRevision());
	}

}
