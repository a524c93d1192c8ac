package org.solmerio.engine.index.repository;

import eu.galriro.check.framework.scanner.ELanguage;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.commons.StringTransformation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.iec.StructuredTextElementInfoExtractorPCWORX;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ReportContentIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.util.ConnectionCloser;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Updater to create, update, and maintain repository paths, elements and
 * revisions. Uses {@link RepositoryChangesProcessorBase} to walk change entries
 * and writes change data to the {@link ProjectRepositoryChangeIndex}. Binary
 * content is stored in a {@link BinaryElementIndex}.
 */
public abstract class RepositoryContentUpdaterBase extends RepositoryChangesProcessorBase {

	/**
	 * Key value store for binary elements.
	 */
	private final PairList<String, byte[]> binaryElementValues = new PairList<>();

	/**
	 * Key value store for report contents.
	 */
	private final PairList<String, ReportContentIndex.ReportContent> reportContentValues = new PairList<>();

	/** Stores the extracted token element information for each path. */
	private final PairList<String, BasicTokenElementInfo> tokenElementValues = new PairList<>();

	/** Index that contains the commit tree. */
	@ASolmeRioFieldParameter(parameter = "commit-tree", attribute = "rw-index")
	public CommitTreeIndex commitTreeIndex;

	/** Transformation to rename branches. */
	private final StringTransformation branchTransformation = new StringTransformation();

	/** Repository connection. */
	private IRepositoryConnection repositoryConnection;

	/**
	 * Index to store repository content.
	 */
	@ASolmeRioFieldParameter(parameter = "binary-content", attribute = "rw-index")
	public BinaryElementIndex binaryElementIndex;

	/** Index to store report content files. */
	@ASolmeRioFieldParameter(parameter = "report-content", attribute = "rw-index")
	public ReportContentIndex reportContentIndex;

	/**
	 * Index to store basic token element information such as the Java tokens in
	 * a Java file or the lines in a text file.
	 */
	@ASolmeRioFieldParameter(parameter = "basic-token-elements", attribute = "rw-index")
	public BasicTokenElementIndex tokenElementIndex;

	/** Flag to specify if the hidden element extractions are used or not. */
	@ASolmeRioFieldParameter(parameter = "hidden-element-connector", attribute = "value")
	public boolean hiddenElementConnector = false;

	/**
	 * File log index.
	 */
	@ASolmeRioFieldParameter(parameter = "repository-log-file", attribute = "rw-index")
	public RepositoryLogFileIndex logFileIndex;

	/**
	 * Change progress index.
	 */
	@ASolmeRioFieldParameter(parameter = "project-repositorychanges", attribute = "rw-index")
	public ProjectRepositoryChangeIndex projectChangeIndex;

	/**
	 * Commit log index.
	 */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "rw-index")
	public RepositoryLogIndex globalLogIndex;

	/**
	 * Commit descriptor index.
	 */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "rw-index")
	public CommitDescriptorIndex commitDescriptorIndex;

	/**
	 * Add rename rules for branch names.
	 */
	@ASolmeRioParameter(name = "branch-rename", description = "Pattern for branch renaming.")
	public void addBranchRenameRule(
			@ASolmeRioAttribute(name = "pattern", description = "The regex pattern") String regex,
			@ASolmeRioAttribute(name = "replacement", description = "The pattern replacement") String replacement)
			throws SolmeRioException {
		branchTransformation.add(regex, replacement);
	}

	/** Encoding that is used to read files */
	private Charset encoding = Charset.defaultCharset();

	/** Set encoding for files in this scope */
	@ASolmeRioParameter(name = "encoding", maxOccurrences = 1, description = "Set encoding for files in this scope [default encoding is used if not set].")
	public void setEncoding(
			@ASolmeRioAttribute(name = "name", description = "Name of the encoding") String encodingName)
			throws SolmeRioException {
		encoding = CommonUtils.obtainEncoding(encodingName);
	}

	/**
	 * Rename rules for author names.
	 */
	private final StringTransformation authorTransformation = new StringTransformation();

	/**
	 * Add rename rules for author names.
	 */
	@ASolmeRioParameter(name = "author-rename", description = "Pattern for author renaming.")
	public void addAuthorRenameRule(
			@ASolmeRioAttribute(name = "pattern", description = "The regex pattern") String regex,
			@ASolmeRioAttribute(name = "replacement", description = "The pattern replacement") String replacement)
			throws SolmeRioException {
		authorTransformation.add(regex, replacement);
	}

	/** Filtering support */
	@ASolmeRioParameterObject
	public final RepositoryContentUpdaterFilteringSupport filteringSupport = new RepositoryContentUpdaterFilteringSupport();

	/** Mapping support */
	@ASolmeRioParameterObject
	public final RepositoryContentUpdaterMappingSupport mappingSupport = new RepositoryContentUpdaterMappingSupport();

	/**
	 * this list contains all of the element extractors registered extractors
	 */
	private final List<ITokenElementInfoExtractor> tokenElementInfoExtractors = Collections
			.singletonList(new StructuredTextElementInfoExtractorPCWORX());

	/** {@inheritDoc} */
	@Override
	protected void processChangedEntries(List<RepositoryChangeEntry> entries,
			List<RepositoryChangeEntry> allEntries,
			boolean firstInSplitDelta) throws SolmeRioException {

		// A connection is opened on the first call and kept in the field; crawl, getChangeSet,
		// getContent and isIncluded below all read that field, so it has to be assigned before any
		// other step runs.
		if (repositoryConnection == null) {
			try {
				repositoryConnection = createRepositoryConnection();
			} catch (RepositoryException e) {
				throw new SolmeRioException(e);
			}

			// allows closing the repository connection on shutdown
			getProcessorInfo().registerShutdownHook(
					new ConnectionCloser(repositoryConnection, getLogger()), false);
		}

		// One facade serves both the commit tree lookup and the content load, so both use the same
		// branch rename rules to map renamed branch names back to repository branch names.
		BranchRenamingCommitTreeFacade branchRenamingFacade = new BranchRenamingCommitTreeFacade(
				getLogger(), branchTransformation, commitTreeIndex);

		// Only the first delta of a split commit extends the entries and writes the global log
		// entry; doing it for every delta would write the log entry again and re-add the extra
		// paths.
		if (firstInSplitDelta) {
			extendEntriesAndStoreGlobalLogEntry(entries, allEntries,
					branchRenamingFacade);
		}

		// This check must come after the extension step, which can add entries to an empty list.
		// With no entries, nothing is loaded, persisted, removed or indexed.
		if (entries.isEmpty()) {
			return;
		}

		// Order matters: content is loaded into the value stores, then persisted, and only then
		// are DELETE entries removed from the indexes.
		loadAndProcessRepositoryContent(entries, branchRenamingFacade);

		persistContent();

		removeDeletedElements(entries);

		// With the hidden element connector, only content and the global log entry are written;
		// the file log and the project change index stay untouched.
		if (!hiddenElementConnector) {
			updateRepositoryLogFileIndex(entries);
			updateProjectRepositoryChangeIndex(entries);
		}
	}

	/**
	 * Add all additional entries from nodes that are using the same source
	 * commit and store a global log entry in
	 * {@link RepositoryContentUpdaterBase#globalLogIndex}
	 */
	private void extendEntriesAndStoreGlobalLogEntry(
			List<RepositoryChangeEntry> entries,
			List<RepositoryChangeEntry> allEntries,
			BranchRenamingCommitTreeFacade branchRenamingFacade)
			throws SolmeRioException {
		// The commit tree stores repository branch names, so the possibly renamed branch of the
		// commit is mapped back before the lookup.
		ICommitTreeNode commitTreeNode = branchRenamingFacade
				.getNodeByBranchAndAdjustedTimestamp(branchRenamingFacade
						.unrenameBranch(commit.getBranchName()), commit
						.getTimestamp());

		List<ICommitTreeNode> requiredNodes = RepositoryContentUpdaterUtils
				.determineRequiredAdditionalNodesToBeScanned(
						commit, commitTreeNode,
						branchRenamingFacade, commitDescriptorIndex);

		try {
			List<RepositoryChangeEntry> additionalEntries = determineAdditionalRepositoryLogEntries(
					allEntries, requiredNodes);
			// The extra entries go into both lists: this delta's list so their content is loaded,
			// and the full list so the log statistics and later duplicate checks include them.
			entries.addAll(additionalEntries);
			allEntries.addAll(additionalEntries);
			// Counts are taken over all entries of the commit, not just this delta.
			storeGlobalLogEntry(allEntries, commitTreeNode);
		} catch (RepositoryException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Determines additional {@link RepositoryChangeEntry}s for the given
	 * required nodes, skipping paths already contained in the given entries.
	 */
	private List<RepositoryChangeEntry> determineAdditionalRepositoryLogEntries(
			List<RepositoryChangeEntry> entries,
			List<ICommitTreeNode> requiredNodes) throws RepositoryException {
		// Seeding with the known paths means an extra entry never repeats a path already listed.
		// Across several required nodes, the first node that reports a path wins.
		Set<String> seenPaths = new HashSet<>(CollectionUtils.map(entries,
				RepositoryChangeEntry::getPath));
		List<RepositoryChangeEntry> result = new ArrayList<>();

		for (ICommitTreeNode requiredNode : requiredNodes) {
			determineAdditionalRepositoryLogEntries(requiredNode, result,
					seenPaths);
		}

		return result;
	}

	/**
	 * Crawls/calculates a change set between a given requiredNode and its
	 * parent revisions. The resulting changes are added to the result as
	 * {@link RepositoryChangeEntry}s.
	 * 
	 * @param seenPaths
	 *            Contains paths that have already been handled. Such paths are
	 *            skipped; newly handled paths are added to it.
	 */
	private void determineAdditionalRepositoryLogEntries(
			ICommitTreeNode requiredNode, List<RepositoryChangeEntry> result,
			Set<String> seenPaths) throws RepositoryException {
		// A node without parents has nothing to diff against, so its whole revision is crawled and
		// every path not yet seen is reported as ADD.
		if (requiredNode.getParentRevisions().isEmpty()) {
			Set<String> paths = repositoryConnection
					.crawl(requiredNode.getRevision());
			// The filter both tests and records: Set.add returns false for a path already present,
			// and that path is dropped.
			paths.stream().filter(seenPaths::add)
					.forEach(path -> result.add(new RepositoryChangeEntry(path,
							requiredNode.getRevision().getRevision(),
							ERepositoryChangeType.ADD, commit)));
		} else {
			RepositoryChangeSet changeSet = repositoryConnection.getChangeSet(
					requiredNode.getRevision(),
					requiredNode.getParentRevisions());

			// A null change set adds no entries for this node.
			if (changeSet != null) {
				changeSet.getChangePaths().stream().filter(seenPaths::add)
						.forEach(path -> {
							RepositoryChangeInfo changeInfo = changeSet
									.getChangeInfo(path);
							// Origin path and origin commit are carried over so renames and copies
							// keep their source.
							result.add(new RepositoryChangeEntry(path,
									requiredNode.getRevision().getRevision(),
									changeInfo.getChangeType(), commit,
									changeInfo.getOriginPath(), changeInfo
											.getOriginCommit()));
						});
			}
		}
	}

	/**
	 * Counts patch statistic and stores a log entry with additional meta data
	 * such as the commit message and author.
	 */
	private void storeGlobalLogEntry(List<RepositoryChangeEntry> entries,
			ICommitTreeNode commitTreeNode) throws StorageException,
			RepositoryException {

		int numAdded = 0;
		int numChanged = 0;
		int numDeleted = 0;
		for (RepositoryChangeEntry entry : entries) {
			// Report paths never count toward the added, changed or deleted numbers.
			if (mappingSupport.isReportPath(entry)) {
				continue;
			}
			switch (entry.getChangeType()) {
			case ADD:
				numAdded++;
				break;
			case EDIT:
				numChanged++;
				break;
			case DELETE:
				numDeleted++;
				break;
			// A change type without a case here fails the whole import, so a new change type needs
			// a branch of its own.
			default:
				throw new AssertionError("Unknown repository change type: "
						+ entry.getChangeType());
			}
		}

		addGlobalLogEntry(commitTreeNode, numAdded, numChanged, numDeleted);
	}

	/**
	 * Adds a RL entry using the given parameters. For nodes without parent
	 * revisions, a placeholder author and message are used instead of querying
	 * the {@link IRepositoryConnection}.
	 */
	private void addGlobalLogEntry(ICommitTreeNode commitTreeNode,
			int numAdded, int numChanged, int numDeleted)
			throws RepositoryException, StorageException {

		// Nodes without parents keep these placeholders. The author rename rules are applied only
		// to authors read from the repository, never to the placeholder.
		String message = "Melnevo import";
		String author = "Melnevo import";
		if (!commitTreeNode.getParentRevisions().isEmpty()) {
			Pair<String, String> authorAndCommitMessage = repositoryConnection
					.getAuthorAndCommitMessage(commitTreeNode.getRevision(),
							commitTreeNode.getParentRevisions());
			message = authorAndCommitMessage.getSecond();
			author = authorTransformation.apply(authorAndCommitMessage
					.getFirst());
		}

		globalLogIndex.setEntry(new RepositoryLogEntry(commitTreeNode
				.getRevision().getRevision(), commit, RepositoryContentUpdaterUtils
				.getPrefixedCommitMessage(message, hiddenElementConnector),
				author, numAdded, numChanged, numDeleted, repositoryConnection
						.getConnectionIdentifier()));
	}

	/**
	 * Creates a new repository connection.
	 */
	protected abstract IRepositoryConnection createRepositoryConnection()
			throws RepositoryException;

	/**
	 * Load changed or new content through repository, filter using given
	 * patterns, and attach details depending on type (also see
	 * {@link RepositoryContentUpdaterFilteringSupport}).
	 */
	private void loadAndProcessRepositoryContent(
			List<RepositoryChangeEntry> entries,
			BranchRenamingCommitTreeFacade branchRenamingFacade)
			throws SolmeRioException {
		binaryElementValues.clear();
		reportContentValues.clear();
		tokenElementValues.clear();

		// Contents are matched to entries by position: contents.get(i) belongs to
		// filteredEntries.get(i). This relies on getContent returning one element per path, in the
		// same order.
		List<RepositoryChangeEntry> filteredEntries = RepositoryContentUpdaterUtils
				.filterModifiedEntries(entries, repositoryConnection);

		List<String> paths = CollectionUtils.map(filteredEntries,
				RepositoryChangeEntry::getPath);
		if (paths.isEmpty()) {
			return;
		}

		// entries.get(0) cannot fail here, because paths is non-empty and comes from entries.
		try {
			// Any entry of the current delta is sufficient to determine the
			// revision.
			List<byte[]> contents = repositoryConnection.getContent(paths,
					branchRenamingFacade
							.unrenameBranch(RepositoryContentUpdaterUtils
									.createCommitTreeRevision(entries.get(0))));
			for (int i = 0; i < paths.size(); i++) {
				String uniformPath = getUniformPath(filteredEntries.get(i));
				byte[] content = contents.get(i);

				String filename = UniformPathUtils.getElementName(uniformPath);
				ELanguage language = mappingSupport.determineLanguage(filename);
				EReportFormat format = mappingSupport
						.determineReportFormat(uniformPath);

				// A report format takes precedence over a language, so a report file with a known
				// language extension is still stored as report content, decoded with the
				// configured encoding.
				if (format != null) {
					reportContentValues.add(uniformPath, new ReportContentIndex.ReportContent(
							format, new String(content, encoding)));
				} else if (language == null || language == ELanguage.SIMULINK) {
					// Elements without a known language and Simulink files are
					// stored as binary content.
					binaryElementValues.add(uniformPath, content);
				} else {
					insertTokenElement(uniformPath, content, language);
				}
			}
		} catch (RepositoryException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * insert the extracted element information into the value store
	 * 
	 * @param uniformPath
	 *            the path to identify the element
	 * @param content
	 *            the raw element information
	 * @param language
	 *            the kind of element
	 */
	private void insertTokenElement(String uniformPath, byte[] content,
			ELanguage language) throws SolmeRioException {
		// The first extractor that accepts the file wins, so the list order decides when several
		// could apply.
		ITokenElementInfoExtractor tokenElementInfoExtractor = null;
		for (ITokenElementInfoExtractor extractor : tokenElementInfoExtractors) {
			if (extractor.canExtractFromSourceFile(language, content,
					uniformPath, getLogger())) {
				tokenElementInfoExtractor = extractor;
				break;
			}
		}

		if (tokenElementInfoExtractor != null) {
			BasicTokenElementInfo info = tokenElementInfoExtractor
					.getElementInfo(language, content, uniformPath,
							getLogger());
			tokenElementValues.add(uniformPath, info);
		} else {
			// Without a matching extractor, the content is decoded as text and the configured
			// deletions are applied. This path can also record a content exclusion in the resource
			// type index.
			String textContent = RepositoryContentUpdaterUtils
					.getTextContent(content, encoding);
			List<Deletion> deletions = filteringSupport.determineDeletions(
					uniformPath, textContent, language, getLogger());
			BasicTokenElementInfo info = new BasicTokenElementInfo(uniformPath,
					language, textContent, deletions, RepositoryContentUpdaterUtils
							.determineDetails(uniformPath,
									hiddenElementConnector));

			tokenElementValues.add(uniformPath, info);
		}
	}

	/**
	 * Persists the loaded repository content.
	 */
	private void persistContent() throws StorageException {
		// Empty stores are skipped, so an index is written only when this delta produced values of
		// its type.
		if (!binaryElementValues.isEmpty()) {
			binaryElementIndex.setValues(binaryElementValues);
		}

		if (!reportContentValues.isEmpty()) {
			reportContentIndex.setValues(reportContentValues);
		}

		if (!tokenElementValues.isEmpty()) {
			tokenElementIndex.setValues(tokenElementValues);
		}
	}

	/**
	 * Removes deleted elements. Only paths that are included by the repository
	 * connection are removed.
	 */
	private void removeDeletedElements(List<RepositoryChangeEntry> entries)
			throws StorageException {
		List<String> deletedPaths = new ArrayList<>();
		for (RepositoryChangeEntry change : entries) {
			// Only DELETE entries whose path the connection includes are removed.
			if (change.getChangeType() == ERepositoryChangeType.DELETE
					&& repositoryConnection.isIncluded(change.getPath())) {
				deletedPaths.add(getUniformPath(change));
			}
		}

		if (!deletedPaths.isEmpty()) {
			// A deleted path is removed from all three indexes, because depending on its type it
			// may have been stored in any one of them.
			tokenElementIndex.removeValues(deletedPaths);
			binaryElementIndex.removeValues(deletedPaths);
			reportContentIndex.removeValues(deletedPaths);
		}
	}

	/**
	 * Adds the repository log entries in the given list to the log index.
	 */
	private void updateRepositoryLogFileIndex(
			List<RepositoryChangeEntry> entries) throws StorageException {
		List<RepositoryLogFileEntry> repositoryLogFileEntries = new ArrayList<>();
		for (RepositoryChangeEntry entry : entries) {
			String uniformPath = getUniformPath(entry);

			// Report paths get no file log entry, matching how they are left out of the log
			// statistics.
			if (mappingSupport.isReportPath(entry)) {
				continue;
			}

			boolean deleted = entry.getChangeType() == ERepositoryChangeType.DELETE;
			repositoryLogFileEntries.add(new RepositoryLogFileEntry(entry
					.getCommit(), uniformPath, deleted));
		}
		logFileIndex.insertEntries(repositoryLogFileEntries);
	}

	/**
	 * Adds the given repository log entries to the change index.
	 */
	private void updateProjectRepositoryChangeIndex(
			List<RepositoryChangeEntry> entries) throws StorageException {

		List<RepositoryChangeEntry> newEntries = new ArrayList<>();
		for (RepositoryChangeEntry entry : entries) {
			String uniformPath = getUniformPath(entry);

			if (mappingSupport.isReportPath(entry)) {
				continue;
			}

			// The stored entry uses the uniform path and uniform origin path; the other data is
			// taken from the original entry.
			newEntries.add(new RepositoryChangeEntry(uniformPath,
					getUniformOriginPath(entry), entry));
		}
		projectChangeIndex.addChangedFiles(newEntries);

		// The whole commit tree is loaded and merged on every call, not only the nodes touched by
		// this delta.
		CommitTree commitTree = commitTreeIndex.loadTree();
		projectChangeIndex.mergeCommitTree(commitTree);
	}

}
