/*
 * Imports ABAP export ZIPs into a Git repository through a ZipToGitImporter, choosing one of three
 * paths per ZIP: a fresh repository gets one commit of the whole extract, a full export replaces
 * the work tree in one synchronisation commit, and an incremental export gets one commit for
 * deletions and moves followed by one commit per cluster built from the object meta data. The ZIP,
 * work tree manager, export meta data and code inspector importer are fields reset by
 * prepareToImport, so every other import method depends on updateRepository having set them first.
 * When a GitBridgeException occurs, the repository is reset to the HEAD recorded before the ZIP
 * was read.
 */
package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;
import com.melnevo.index.gitbridge.ZipToGitImporterUtils;
import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorGitImporter;

import eu.galriro.solmerio.engine.testgap.scope.structure.abap.EBwDtpFields;
import eu.galriro.solmerio.engine.testgap.scope.structure.abap.EBwQueryFields;
import eu.galriro.solmerio.engine.testgap.scope.structure.abap.EBwTransformationFields;
import eu.galriro.solmerio.engine.testgap.melnevo.abap.AbapTableDumpXmlHandler;
import eu.galriro.solmerio.engine.testgap.melnevo.abap.BwPathTransformation;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.zip.ZipFile;

import org.solmerio.engine.abap.AbapCoreUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Imports incremental ABAP ZIP files into a Git repository.
 */
public class AbapGitImporter implements AutoCloseable {

	/**
	 * SAP system table with ABAP query information.
	 */
	private static final String BW_QUERIES_XML = "bw_queries.xml";

	/**
	 * SAP system table with ABAP data transfer process information.
	 */
	private static final String BW_DTPS_XML = "bw_dtps.xml";

	/**
	 * SAP system table with ABAP transformation information.
	 */
	private static final String BW_TRANSFORMATIONS_XML = "bw_transformations.xml";

	/**
	 * Message of the single commit that covers deleted elements, package path moves and element
	 * moves of an incremental export.
	 */
	private static final String COMMIT_MESSAGE_DELETIONS_MOVES = "Deletions/moves";

	private static final String COMMIT_MESSAGE_INITIAL_IMPORT = "Start of incremental analysis of ABAP code";

	private static final String COMMIT_MESSAGE_SYNCHRONIZATION = "Sychronization after full ABAP export";

	/** Logger. */
	private final ILogger logger;

	/**
	 * Author of the initial, synchronisation and deletions/moves commits; it is also handed to
	 * MetaDataReader.
	 */
	private static final String GENERIC_USER_NAME = "ABAP Importer";

	/** Email domain. */
	private final String emailDomain;

	/** ZIP to Git creator. */
	private final ZipToGitImporter zipImporter;

	/** The ZIP file currently being imported. */
	private ZipFile zipFile;

	/** Creates and manages a work tree from ABAP extracts. */
	private AbapWorkTreeManager workTreeManager;

	/**
	 * Read from the current ZIP; supplies the full/incremental flag, the export end time used as
	 * commit time, the SAP system id for commit messages and the SAP time zone.
	 */
	private ExportMetaData exportMetaData;

	/** threshold for grouping commits */
	private final int maxCommitGapSeconds;

	/**
	 * Rebuilt for each ZIP; add passes every set of added paths to it so code inspector result
	 * files follow the sources.
	 */
	private CodeInspectorGitImporter codeInspectorImporter;

	/**
	 * Constructor.
	 *
	 * @param maxCommitGapSeconds threshold for grouping commits
	 */
	public AbapGitImporter(CanonicalFile gitRepositoryLocation, String emailDomain, int maxCommitGapSeconds, ILogger logger)
			throws GitBridgeException {
		// Opens or creates the repository at the given location; isInitialRepository later tells
		// whether it still has no history.
		zipImporter = new ZipToGitImporter(gitRepositoryLocation);
		this.emailDomain = emailDomain;
		this.maxCommitGapSeconds = maxCommitGapSeconds;
		this.logger = logger;
	}

	/**
	 * Update the git repository with the provided zipArchive.
	 *
	 * @throws GitBridgeException
	 */
	public boolean updateRepository(CanonicalFile file) throws GitBridgeException {
		// Try-with-resources closes the ZIP when this method ends, even though the zipFile field
		// keeps referring to it.
		try (ZipFile zip = new ZipFile(file, AbapCoreUtils.ABAP_ZIP_ENCODING)) {
			prepareToImport(zip);
			boolean commitPerformed = false;
			// A new repository takes precedence over the export kind, so even an incremental first
			// ZIP becomes the initial import (only a warning is logged).
			if (zipImporter.isInitialRepository()) {
				commitPerformed = performInitialImport(zip);
			} else if (exportMetaData.isFullExport()) {
				commitPerformed = performSynchronisationCommit(zip);
			} else {
				commitPerformed = performIncrementalCommits(zip);
			}

			// Runs after all commits; a GitBridgeException from this or any earlier step lands in
			// the catch below.
			zipImporter.checkCleanWorkTree(file.getName());
			logger.info(
					file + " successfully commited to " + zipImporter.getWorkTree().getAbsolutePath());

			return commitPerformed;
		} catch (GitBridgeException e) {
			// Restores the revision stored by useHeadAsResetRevision in prepareToImport, then
			// rethrows; an IOException on opening the ZIP skips the reset.
			zipImporter.resetGit();
			throw new GitBridgeException(
					"Error during update of repository when importing " + file + ". Repository reseted.", e);
		} catch (IOException e) {
			throw new GitBridgeException("Can't read zip file " + file, e);
		}
	}

	private void prepareToImport(ZipFile zip) throws GitBridgeException {
		// HEAD as it is before this ZIP becomes the target of resetGit on failure, also when
		// reading this ZIP's meta data or BW tables fails below.
		zipImporter.useHeadAsResetRevision();
		workTreeManager = new AbapWorkTreeManager(zipImporter, logger);
		// Must be assigned before createBwPathTransformation, because parseTableDumpXml reads the
		// ZIP through this field.
		zipFile = zip;
		exportMetaData = new ExportMetaData(zipFile);
		// The BW path transformation is installed before any extraction so extracted paths are
		// transformed with this ZIP's tables.
		zipImporter.setPathTransformation(createBwPathTransformation());
		codeInspectorImporter = new CodeInspectorGitImporter(zipImporter, zip);
	}

	private boolean performIncrementalCommits(ZipFile zip) throws GitBridgeException {
		// Clusters are built before anything changes, because the time of the deletions/moves
		// commit is derived from the earliest cluster.
		SortedSet<CommitCluster> commitClusters = buildCommitClusters();

		// Deletions and moves act on the work tree left by earlier imports, before this ZIP's
		// sources are extracted over it.
		boolean commitPerformed = updateDeletionsAndMoves(getFirstCommitTime(commitClusters));
		workTreeManager.extractZipAndUpdateWorkTreeMap(zip);
		// The |= keeps the result true if either the deletions/moves commit or any cluster commit
		// happened.
		commitPerformed |= addAndCommitByCommitClusters(commitClusters);
		return commitPerformed;
	}

	private boolean performSynchronisationCommit(ZipFile zip) throws GitBridgeException {
		logger.info("Synchronize repository with full export.");

		// Remove the current work tree content before extracting the full export.
		zipImporter.deleteWorkTreeContent();
		// Clears the manager's element-to-path map so it matches the emptied work tree before the
		// full export is extracted.
		workTreeManager.reset();
		List<String> elementPaths = workTreeManager.extractZipAndUpdateWorkTreeMap(zip);
		add(elementPaths);

		zipImporter.update();

		// The whole synchronisation is one commit dated at the export's end time.
		return commit(GENERIC_USER_NAME, exportMetaData.getToTime(), COMMIT_MESSAGE_SYNCHRONIZATION);
	}

	private void add(List<String> elementPaths) throws GitBridgeException {
		zipImporter.add(elementPaths);
		codeInspectorImporter.updateCodeInspectorResultsFiles(elementPaths);
	}

	private boolean performInitialImport(ZipFile zip) throws GitBridgeException {
		// A non-full first export is still imported; only a warning records it.
		if (!exportMetaData.isFullExport()) {
			logger.warn("Initial commit to Git repository does not seem to be a full export.");
		}

		logger.info("Created new git repository at " + zipImporter.getWorkTree().getAbsolutePath());
		List<String> elementPaths = workTreeManager.extractZipAndUpdateWorkTreeMap(zip);
		add(elementPaths);
		return commit(GENERIC_USER_NAME, exportMetaData.getToTime(), COMMIT_MESSAGE_INITIAL_IMPORT);
	}

	/** Loads the SAP transformation tables BW_QUERIES, BW_TRANSFORMATIONS and BW_DTPS from the ZIP file. */
	private BwPathTransformation createBwPathTransformation() throws GitBridgeException {
		// Each of the three tables is optional: a missing entry yields an empty record list, not
		// an error.
		List<Map<EBwTransformationFields, String>> rstranRecords = parseTableDumpXml(BW_TRANSFORMATIONS_XML,
				EBwTransformationFields.class, EBwTransformationFields.RSTRAN.name());

		List<Map<EBwDtpFields, String>> rsbkdtpRecords = parseTableDumpXml(BW_DTPS_XML, EBwDtpFields.class,
				EBwDtpFields.RSBKDTP.name());

		List<Map<EBwQueryFields, String>> rsrrepdirRecords = parseTableDumpXml(BW_QUERIES_XML, EBwQueryFields.class,
				EBwQueryFields.RSRREPDIR.name());

		return new BwPathTransformation(rstranRecords, rsbkdtpRecords, rsrrepdirRecords);
	}

	private <E extends Enum<E>> List<Map<E, String>> parseTableDumpXml(String xmlFileName, Class<E> enumClass,
			String recordTag) throws GitBridgeException {
		// Missing table file: return an empty list so the transformation is built from the tables
		// that exist.
		if (zipFile.getEntry(xmlFileName) == null) {
			return CollectionUtils.emptyList();
		}

		// recordTag names the element that marks one table row; the handler collects each row as a
		// map from column enum to text.
		AbapTableDumpXmlHandler<E> handler = new AbapTableDumpXmlHandler<>(enumClass, recordTag);
		String content = AbapGitImporterUtils.readContent(zipFile, xmlFileName);
		try {
			XMLUtils.parseSAX(content, handler);
		} catch (SAXException | IOException e) {
			throw new GitBridgeException("Unable to parse " + xmlFileName, e);
		}

		return handler.getRecords();
	}

	/** Returns the time of the first commit after the last commit of the HEAD. */
	private Instant getFirstCommitTime(SortedSet<CommitCluster> commitClusters) throws GitBridgeException {

		// Without clusters the deletions/moves commit (placed 1 ms before the returned time) must
		// still come after HEAD: with HEAD at 10:00:00.000 and export end 09:59:00.000 this
		// returns 10:00:00.001, so that commit lands at 10:00:00.000.
		if (commitClusters.isEmpty()) {
			// deletions/moves are committed at HEAD commit date + 1 ms.
			if (zipImporter.getLastCommitTime().isAfter(exportMetaData.getToTime())) {
				return zipImporter.getLastCommitTime().plusMillis(1);
			}

			// use export UpdateTimeTo
			return exportMetaData.getToTime();
		}

		// With clusters, the first element of the sorted set gives the time.
		return commitClusters.first().getCommitTime();
	}

	private boolean addAndCommitByCommitClusters(SortedSet<CommitCluster> commitClusters) throws GitBridgeException {
		boolean commitPerformed = false;
		for (CommitCluster commit : commitClusters) {
			// Each cluster becomes its own commit, with the cluster's user and message, containing
			// only the work-tree paths of its elements.
			List<String> paths = workTreeManager.getWorkTreePaths(commit.getElements());

			add(paths);
			commitPerformed |= commit(commit.getCommitInfo().getUserName(), commit.getCommitTime(),
					commit.getCommitInfo().getCommitMessage());
		}
		return commitPerformed;
	}

	private SortedSet<CommitCluster> buildCommitClusters() throws GitBridgeException {
		// MetaDataReader also gets the export end time, the last commit time, the SAP time zone
		// and the gap threshold to group element changes into clusters.
		String metaDataXml = AbapGitImporterUtils.readContent(zipFile, AbapGitImporterUtils.OBJECT_META_DATA_XML_FILE);
		MetaDataReader metaDataReader = new MetaDataReader(metaDataXml, GENERIC_USER_NAME,
				exportMetaData.getToTime(), zipImporter.getLastCommitTime(), exportMetaData.getTimeZone(),
				maxCommitGapSeconds);
		SortedSet<CommitCluster> commitClusters = metaDataReader.buildCommitClusters();
		return commitClusters;
	}

	private boolean updateDeletionsAndMoves(Instant commitBefore) throws GitBridgeException {
		// Separate statements, so all three steps run even when an earlier one already reported a
		// change; one commit then covers them all.
		boolean filesRemoved = removeDeletedObjects();
		boolean packagesMoved = movePackagePaths();
		boolean elementsMoved = moveElements();

		if (filesRemoved || elementsMoved || packagesMoved) {
			// Dated 1 ms before commitBefore so it precedes the first cluster commit, e.g. first
			// cluster 12:00:00.000 gives 11:59:59.999.
			return commit(GENERIC_USER_NAME, commitBefore.minusMillis(1), COMMIT_MESSAGE_DELETIONS_MOVES);
		}

		return false;
	}

	private boolean commit(String userName, Instant commitTime, String comment) throws GitBridgeException {
		// Only the file name after the last separator goes into the message, which reads the
		// comment, a line break, then "(import from <system id> by <zip name>).".
		String zipFileName = StringUtils.getLastPart(zipFile.getName(), File.separatorChar);

		String message = comment + StringUtils.LINE_SEPARATOR + "(import from " + exportMetaData.getSapSystemId() + " by "
				+ zipFileName + ").";
		return zipImporter.commit(userName, ZipToGitImporterUtils.buildEmail(userName, emailDomain, "_"),
				commitTime, message, false);
	}

	private boolean removeObjectFromWorkTree(UniqueAbapElementName element) throws GitBridgeException {
		List<UniqueAbapElementName> elementsToDelete = new ArrayList<>();
		Set<UniqueAbapElementName> functionGroupIncludesForElement = getIncludesForFunctionGroup(element);
		// A function group is removed through its includes found in the work tree; any other
		// element, or a group with no includes found, is removed by itself.
		if (!functionGroupIncludesForElement.isEmpty()) {
			elementsToDelete.addAll(functionGroupIncludesForElement);
		} else {
			elementsToDelete.add(element);
		}

		// Classes and interfaces additionally lose their child elements stored in the work tree.
		if (element.getObjectType() == EAbapObjectType.CLAS || element.getObjectType() == EAbapObjectType.INTF) {
			elementsToDelete.addAll(getClassChildElements(element));
		}

		// True only if at least one element was actually removed from the work tree.
		return workTreeManager.removeElementsFromWorkTree(elementsToDelete) > 0;
	}

	/** Searches the work tree for include elements of the {@link UniqueAbapElementName#getObjectType() type} FUGR. */
	private Set<UniqueAbapElementName> getIncludesForFunctionGroup(UniqueAbapElementName functionGroup)
			throws GitBridgeException {
		// For any other type the empty set tells callers to handle the element itself.
		if (functionGroup.getObjectType() != EAbapObjectType.FUGR) {
			return Collections.emptySet();
		}

		String functionGroupName = functionGroup.getObjectName();
		return workTreeManager.getElementsFromWorkTree((element, path) -> {

			if (element.getObjectType() != EAbapObjectType.FUGR) {
				return false;
			}

			// Each FUGR work-tree path is parsed; an unparsable path throws GitBridgeException and
			// aborts the import.
			ParsedAbapElementPath parsedPath = AbapGitImporterUtils.buildParsedAbapElementPath(path);
			return parsedPath.getFunctionGroup().equals(functionGroupName);
		});
	}

	/** @see AbapGitImporterUtils#DELETED_ELEMENTS_XML_FILE */
	private boolean removeDeletedObjects() throws GitBridgeException {
		String deletedXml = AbapGitImporterUtils.readContent(zipFile, AbapGitImporterUtils.DELETED_ELEMENTS_XML_FILE);
		DeletedElementsReader reader = new DeletedElementsReader(deletedXml);
		List<UniqueAbapElementName> deletedObjects = reader.getDeletedObjects();

		boolean wereFilesDeleted = false;
		// The |= processes every deleted element and reports true if any removal changed the work
		// tree.
		for (UniqueAbapElementName elementToDelete : deletedObjects) {
			wereFilesDeleted |= removeObjectFromWorkTree(elementToDelete);
		}
		return wereFilesDeleted;
	}

	/** @see AbapGitImporterUtils#MOVED_ELEMENTS_XML_FILE */
	private boolean moveElements() throws GitBridgeException {
		String movedElementsXml;
		try {
			movedElementsXml = AbapGitImporterUtils.readContent(zipFile, AbapGitImporterUtils.MOVED_ELEMENTS_XML_FILE);
		} catch (GitBridgeException e) {
			logger.error("Cannot perform moves since " + AbapGitImporterUtils.MOVED_ELEMENTS_XML_FILE
					+ " is missing in " + zipFile.getName(),
					e);
			return false;
		}

		MovedElementsReader reader = new MovedElementsReader(movedElementsXml);

		for (ElementMove move : reader.getMoves()) {
			UniqueAbapElementName element = move.getElement();

			Set<UniqueAbapElementName> functionGroupIncludesForElement = getIncludesForFunctionGroup(element);
			// A function group is moved by moving each of its includes; class additions are only
			// considered for non-group elements.
			if (!functionGroupIncludesForElement.isEmpty()) {
				for (UniqueAbapElementName includeElement : functionGroupIncludesForElement) {
					workTreeManager.moveElement(move, includeElement);
				}
			} else {
				workTreeManager.moveElement(move, element);
				moveClassAdditions(move, element);
			}
		}

		// Reports whether the file listed moves, not whether any work-tree file actually moved.
		return reader.hasMoves();
	}

	private void moveClassAdditions(ElementMove move, UniqueAbapElementName element) throws GitBridgeException {
		if (element.getObjectType() == EAbapObjectType.CLAS || element.getObjectType() == EAbapObjectType.INTF) {
			for (UniqueAbapElementName classAddition : getClassChildElements(element)) {
				workTreeManager.moveElement(move, classAddition);
			}
		}
	}

	/** @see AbapGitImporterUtils#CHANGED_PACKAGE_PATHS_XML_FILE */
	private boolean movePackagePaths() throws GitBridgeException {
		String changedPackagesPathsXml;
		try {
			changedPackagesPathsXml = AbapGitImporterUtils.readContent(zipFile,
					AbapGitImporterUtils.CHANGED_PACKAGE_PATHS_XML_FILE);
		} catch (GitBridgeException e) {
			logger.error(
					"Cannot perform packages moves since " + AbapGitImporterUtils.CHANGED_PACKAGE_PATHS_XML_FILE
							+ " is missing in " + zipFile.getName(),
					e);
			return false;
		}

		ChangedPackagePathsReader reader = new ChangedPackagePathsReader(changedPackagesPathsXml);

		for (Pair<String, String> fromTo : reader.getFromToPathsList()) {
			String sourcePath = fromTo.getFirst();
			String destinationPath = fromTo.getSecond();
			// Pairs with an empty source or destination path are ignored.
			if (!StringUtils.isEmpty(sourcePath) && !StringUtils.isEmpty(destinationPath)) {
				workTreeManager.movePath(sourcePath, destinationPath);
			}
		}

		return reader.hasChanges();
	}

	/** Gets the child elements of a CLAS or INTF element in the work tree. */
	private Set<UniqueAbapElementName> getClassChildElements(UniqueAbapElementName classElement)
			throws GitBridgeException {
		return workTreeManager.getElementsFromWorkTree((element, path) -> {
			// Only CLAS or INTF entries other than the class element itself qualify, matched by
			// the class name parsed from their path.
			if (element.getObjectType() != EAbapObjectType.CLAS && element.getObjectType() != EAbapObjectType.INTF) {
				return false;
			}
			if (element.equals(classElement)) {
				return false;
			}
			ParsedAbapElementPath parsedPath = AbapGitImporterUtils.buildParsedAbapElementPath(path);
			return parsedPath.getClassName().equals(classElement.getObjectName());
		});
	}

	@Override
	public void close() {
		// Closes the last imported ZIP and the Git importer.
		FileSystemUtils.close(zipFile);
		zipImporter.close();
	}

}
