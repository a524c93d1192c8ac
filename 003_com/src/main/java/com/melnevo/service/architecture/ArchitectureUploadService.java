/*
 * Handles uploads and deletions of architecture definitions for a project by recording each change
 * as a commit in a branched external upload store and in a per-path analysis state store, then
 * triggering a change retriever that carries them into the token element index. process fixes one
 * commit on the requested branch, takes a per-project lock, and sends POST bodies (JSON or
 * multipart) through processUpload or DELETE targets through deleteArchitecture. For POST,
 * processUpload drops entries whose content equals what the content index and earlier uploads
 * already hold. storeArchitectures then validates the rest, rolls back newer commits in both
 * stores, writes the new upload and writes those newer commits again after it. When newer uploads
 * existed, a rollback job is scheduled before the retriever trigger is inserted.
 */
package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureEditorUtils;
import com.melnevo.index.architecture.ArchitectureInfo;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangeRetriever;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionParser;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistorizationUtils;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.scope.memory.InMemoryContentAccessor;
import org.solmerio.engine.resource.text.TextElement;
import org.solmerio.engine.service.base.ExternalUploadServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Allows to upload architecture definitions.
 */
@ASolmeRioService(id = "architecture-upload", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows to upload .architecture files. "
		+ "They will be added to the existing ones (or get replaced).")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, description = "Upload (i.e. add/edit) of architectures. "
				+ "The architectures are given as multipart data where the name of the parameter "
				+ "is the uniform path of the architecture and the value is the content of the .architecture file. "
				+ "The file is expected to be in UTF-8 encoding.", returnValue = "success"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, description = "Deletes the architecture with the uniform path given after the slash.", returnValue = "success") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "message", description = "The commit message describing the changes made by the upload."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a "
				+ "timestamp giving the time (in milliseconds since 1970) for which the data should be provided. "
				+ "This can optionally be prefixed by the name of the branch, followed by a colon.") })
public class ArchitectureUploadService extends ExternalUploadServiceBase {

	// One lock object per project name, created on first use and kept for the life of the class.
	// All requests for the same project do their store reads and writes one at a time, while
	// different projects proceed in parallel. The map is a plain HashMap, so it is only touched
	// inside the static synchronized accessor below.
	private static final Map<String, Object> SYNCHRONIZATION_LOCKS = new HashMap<>();
	private static synchronized Object getSynchronizationLock(String projectName) {
		return SYNCHRONIZATION_LOCKS.computeIfAbsent(projectName, key -> new Object());
	}

	// Name of the query parameter holding the commit message; when it is absent, getCommitMessage
	// falls back to DEFAULT_COMMIT_MESSAGE.
	protected static final String COMMIT_MESSAGE_PARAMETER = "message";

	private static final String DEFAULT_COMMIT_MESSAGE = "Changed architecture";

	/** JSON key for the uniform path */
	private static final String JSON_UNIFORM_PATH = "uniformPath";

	/** JSON key for the architecture definition */
	private static final String JSON_ARCHITECTURE = "architecture";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.POST, EHttpMethod.DELETE);
		String commitMessage = getCommitMessage(query);

		CommitDescriptor artificialUploadCommit = getArtificialCommit(query);
		// A head commit is replaced by a fixed commit on the same branch at the current time, so
		// every later write of this request uses one concrete timestamp.
		if (artificialUploadCommit.isHeadCommit()) {
			artificialUploadCommit = new CommitDescriptor(artificialUploadCommit.getBranchName(), System.currentTimeMillis());
		}

		// Reading the current state and writing commits both happen under the project lock, so two
		// concurrent uploads cannot both see the same newer commits and then roll back or restore
		// over each other.
		synchronized (getSynchronizationLock(getServiceInfo().getProjectName())) {
			switch (query.getMethod()) {
			case POST:
				// JSON bodies carry a single architecture and end with the plain SUCCESS result.
				// Multipart bodies may carry several files and answer with a redirect to the
				// project's activity page instead. Any other content type writes nothing and still
				// reaches SUCCESS.
				if (query.getContentType() == EMimeType.JSON) {
					processJsonData(query.getContent(), commitMessage, artificialUploadCommit);
				} else if (query.getContentType() == EMimeType.MULTIPART_FORM_DATA) {
					processMultiPartData(query.getMultipartData(), commitMessage, artificialUploadCommit);
					return HttpResult.createRedirect("/activity.html#/" + getServiceInfo().getProjectName(), getServiceInfo());
				}
				break;
			case DELETE:
				// Only deletions are moved past the latest upload. POST uploads keep their
				// timestamp, and storeArchitectures reorders any newer commits around them
				// instead.
				artificialUploadCommit = adjustUploadCommit(artificialUploadCommit);
				deleteArchitecture(query.getTarget(), commitMessage, artificialUploadCommit);
				break;
			default:
				CCSMAssert.fail("Unexpected HTTP method: " + query.getMethod());
			}
		}

		return SUCCESS;
	}

	/**
	 * Ensures that the upload commit is newer than the latest upload on its branch.
	 */
	private CommitDescriptor adjustUploadCommit(CommitDescriptor uploadCommit) throws StorageException {
		IStore uploadStore = openStoreInProject("external-architecture-uploads", ExternalArchitectureUploadIndex.class);
		long latestTimestamp = BranchedStoreUtils.getLatestTimestampForBranch(uploadStore, uploadCommit.getBranchName());

		// Example: if the branch's newest upload is at 1000 and the request asks for 990 or 1000,
		// the deletion is written at 1001; a request at 1005 is kept unchanged.
		if (uploadCommit.getTimestamp() <= latestTimestamp) {
			uploadCommit = new CommitDescriptor(uploadCommit.getBranchName(), latestTimestamp + 1);
		}
		return uploadCommit;
	}

	private void deleteArchitecture(String uniformPath, String commitMessage,
									CommitDescriptor artificialUploadCommit) throws ServiceException {
		try {
			// The delete commit carries no paths or contents, only the single deleted uniform path
			// in the last list, under the requesting user's name and the commit message.
			openExternalArchitectureUploadIndex(artificialUploadCommit)
					.setCommitInfo(new ArchitectureUploadInfo(getServiceInfo().getUser().getUsername(), commitMessage,
							CollectionUtils.emptyList(), CollectionUtils.emptyList(),
							Collections.singletonList(uniformPath)));
			storeUploadInAnalysisStateIndex(Collections.singletonList(uniformPath),
					ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.DELETE, artificialUploadCommit);
			// Passing null works only because rollbackNeeded is false, so the commit is never
			// read; only the retriever trigger is inserted.
			scheduleArchitectureChangeRetriever(null, false);
		} catch (StorageException e) {
			throw new InternalServiceException(e);
		}
	}

	/**
	 * Stores the given data in the analysis state index.
	 */
	private void storeUploadInAnalysisStateIndex(Collection<String> uniformPaths,
			ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType changeInfo,
			CommitDescriptor artificialUploadCommit) throws StorageException {
		// The state store is kept on the normalized branch name, while the value written for each
		// path is the timestamp of the upload commit as passed in.
		CommitDescriptor normalizedCommitDescriptor = resolveArtificialToNormalBranchName(artificialUploadCommit,
				getDefaultBranchName());
		// Reads from head and writes at the upload timestamp, so each call adds one commit at that
		// time holding the given type for every path.
		ArchitectureUploadAnalysisStateIndex analysisStateIndex = openIndexInProject(
				"architecture-upload-state",
				ArchitectureUploadAnalysisStateIndex.class, HistoryAccessOption
						.readHeadWriteTimestamp(normalizedCommitDescriptor.getBranchName(), normalizedCommitDescriptor.getTimestamp()));

		for (String path : uniformPaths) {
			analysisStateIndex.setValue(path, artificialUploadCommit.getTimestamp(), changeInfo);
		}
	}

	/**
	 * Processes the given upload. Stores the changed architectures and schedules the change retriever which 
	 * writes the contents into the project's {@link TokenElementIndex} store.
	 * 
	 * @param paths The architecture paths that are used as destination. 
	 */
	private void processUpload(List<String> architectureData, List<String> paths, String commitMessage, CommitDescriptor artificialUploadCommit) throws ServiceException {
		try {
			// The mapping holds what each path currently contains on the upload's branch as of the
			// upload time. Paths absent from both sources map to null and therefore always count
			// as changed.
			Map<String, String> pathToArchitecture = buildCurrentPathToArchitectureMapping(paths, artificialUploadCommit);
			List<String> newPaths = new ArrayList<>();
			List<String> newArchitectureData = new ArrayList<>();

			// The two lists are parallel by index. An entry is kept only if its content differs
			// from the current one; for example, re-uploading a.architecture with identical text
			// drops it. Even when every entry is dropped, storeArchitectures still runs with empty
			// lists and writes a commit.
			for (int i = 0; i < paths.size(); i++) {
				if (!architectureData.get(i)
						.equals(pathToArchitecture.get(paths.get(i)))) {
					newPaths.add(paths.get(i));
					newArchitectureData.add(architectureData.get(i));
				}
			}

			// The returned flag tells the scheduling step whether a rollback job is needed for
			// commits after this timestamp.
			boolean rollbackNeeded = storeArchitectures(newArchitectureData, newPaths, commitMessage, artificialUploadCommit);
			scheduleArchitectureChangeRetriever(artificialUploadCommit, rollbackNeeded);
		} catch (StorageException e) {
			throw new InternalServiceException(e);
		}
	}

	/**
	 * Creates a map which maps uniform paths to their respective architecture data, using the existing data in
	 * {@link TokenElementIndex} and all architecture uploads that happened after the last update of the token element 
	 * Index up to <code>artificialUploadCommit</code>.
	 */
	private Map<String, String> buildCurrentPathToArchitectureMapping(List<String> paths, CommitDescriptor artificialUploadCommit) throws StorageException {
		Map<String, String> pathToArchitecture = new HashMap<>();

		// Starts from the content index snapshot at or before the upload time, which fills the map
		// and yields that snapshot's commit timestamp.
		long newestTimestampInContentIndex = loadArchitecturesFromContentIndex(paths, artificialUploadCommit, pathToArchitecture);

		IStore rawArchitectureUploadIndex = openStoreInProject("external-architecture-uploads", ExternalArchitectureUploadIndex.class);
		List<ParentedCommitDescriptor> architectureCommits = HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(rawArchitectureUploadIndex);
		for (ParentedCommitDescriptor commit : architectureCommits) {
			// Overlays uploads on the same branch that are strictly newer than the snapshot and
			// strictly older than this upload. For example, with a snapshot at 100 and this upload
			// at 300, uploads at 150 and 250 are applied, but ones at 100 or 300 are not. Where
			// two such uploads name the same path, the one later in the returned list wins.
			if (commit.getBranchName().equals(artificialUploadCommit.getBranchName()) && commit.getTimestamp() > newestTimestampInContentIndex
					&& commit.getTimestamp() < artificialUploadCommit.getTimestamp()) {
				ArchitectureUploadInfo commitInfo = openIndexInProject("external-architecture-uploads", ExternalArchitectureUploadIndex.class,
						HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp())).getCommitInfo();
				// A commit's uniform paths and architectures are parallel lists. Deletion-only
				// commits have both lists empty and add nothing here.
				for (int i = 0; i < commitInfo.getUniformPaths().size(); i++) {
					pathToArchitecture.put(commitInfo.getUniformPaths().get(i), commitInfo.getArchitectures().get(i));
				}
			}
		}
		return pathToArchitecture;
	}

	/**
	 * Loads the architectures for all paths in <code>paths</code> from the newest commit of the token element index
	 * up to <code>artificialUploadCommit</code> and stores them in <code>pathToArchitecture</code>. 
	 * @return the timestamp of that commit of the token element index, or 0 if there is none
	 */
	private long loadArchitecturesFromContentIndex(List<String> paths, CommitDescriptor artificialUploadCommit, Map<String, String> pathToArchitecture) throws StorageException {
		// The content index is read on the normalized branch, unlike the upload store, which is
		// matched against the branch name as given.
		String branchName = resolveArtificialToNormalBranchName(artificialUploadCommit.getBranchName(), getDefaultBranchName());

		IStore rawContentIndex = openStoreInProject("content", TokenElementIndex.class);
		BranchCommitInfo newestCommitInContentIndex = BranchedStoreUtils
				.getNewestCommitBeforeOrAt(branchName, artificialUploadCommit.getTimestamp(), rawContentIndex);
		// With no content commit at or before the upload, 0 is returned, so the caller overlays
		// every earlier upload on the branch.
		if (newestCommitInContentIndex == null) {
			return 0;
		}

		// Reads the content store as of that single commit only.
		TokenElementIndex contentIndex = new TokenElementIndex(
				new BranchCommitReadingStore(rawContentIndex, newestCommitInContentIndex.getCommitName()));
		// Paths missing from the index come back as null and are filtered out. toMap throws
		// IllegalStateException if two returned infos share a uniform path.
		pathToArchitecture.putAll(contentIndex.getValues(paths).stream().filter(Objects::nonNull).collect(
				Collectors.toMap(BasicTokenElementInfo::getUniformPath, BasicTokenElementInfo::getText)));

		// The commit's timestamp is the second part of the parsed commit name.
		return (long) BranchedStoreUtils.parseCommitName(newestCommitInContentIndex.getCommitName()).getSecond();
	}

	/**
	 * Process the given data for the .architecture file as JSON data.
	 */
	private void processJsonData(String content, String commitMessage, CommitDescriptor artificialUploadCommit) throws ServiceException {
		try {
			List<String> architectureData = new ArrayList<>();
			List<String> paths = new ArrayList<>();

			// Expects an object whose "architecture" value is a JSON string for ArchitectureInfo
			// and whose "uniformPath" value gives the destination. The path is used as given,
			// without sanitizeArchitecturePath, and the content is converted to XML before
			// processUpload.
			JSONObject architectureAsJson = new JSONObject(content);
			ArchitectureInfo architectureInfo = JsonUtils.deserializeFromJSON(
					architectureAsJson.getString(JSON_ARCHITECTURE),
					ArchitectureInfo.class);
			ArchitectureDefinition architecture = ArchitectureEditorUtils
					.writeArchitectureDefinition(architectureInfo);
			architectureData.add(ArchitectureEditorUtils
					.ArchitectureDefinitionToXML(architecture, (ISolmeRioLogger) getLogger()));
			paths.add(architectureAsJson.getString(JSON_UNIFORM_PATH));

			processUpload(architectureData, paths, commitMessage, artificialUploadCommit);
		} catch (SolmeRioException | JSONException e) {
			throw new InternalServiceException(e);
		}
	}

	/**
	 * Process the given data for the .architecture files as multipart data.
	 */
	private void processMultiPartData(PairList<String, byte[]> multipartData,
			String commitMessage, CommitDescriptor artificialUploadCommit) throws ServiceException {
		List<String> architectureData = new ArrayList<>();
		List<String> paths = new ArrayList<>();

		// Each part's name is taken as the uniform path and its bytes as the file content. One
		// invalid name aborts the whole request with BadRequestException before anything is
		// stored.
		for (int i = 0; i < multipartData.size(); i++) {
			paths.add(sanitizeArchitecturePath(multipartData.getFirst(i)));
			architectureData.add(StringUtils.bytesToString(multipartData.getSecond(i)));
		}

		processUpload(architectureData, paths, commitMessage, artificialUploadCommit);
	}

	/**
	 * Sanitizes the given path, ensuring that it is not empty, that it has the correct extension and that the first
	 * slash is stripped (if present).
	 * 
	 * @throws BadRequestException
	 *             if the path is invalid
	 */
	private static String sanitizeArchitecturePath(String uniformPath) throws ServiceException {
		if (StringUtils.isEmpty(uniformPath)) {
			throw new BadRequestException("No path for architecture given");
		}
		// The extension is checked before trimming, so a name with trailing spaces is rejected.
		// Leading spaces and then one leading slash are removed, so "/src/a.architecture" becomes
		// "src/a.architecture".
		if (!uniformPath.endsWith(".architecture")) {
			throw new BadRequestException("Architecture path must have extension .architecture");
		}
		return StringUtils.stripPrefix(uniformPath.trim(), "/");
	}

	private static String getCommitMessage(HttpQuery query) {
		return query.getStringParameter(COMMIT_MESSAGE_PARAMETER, DEFAULT_COMMIT_MESSAGE);
	}

	/**
	 * @return True if uploads newer than the upload commit exist. In that case, a rollback is needed.
	 */
	private boolean storeArchitectures(List<String> architectureData, List<String> paths,
			String commitMessage, CommitDescriptor artificialUploadCommit) throws StorageException, ServiceException {
		// Validation runs before any store is touched, so an unparsable architecture fails the
		// request with no writes. It also replaces each entry with its XML form in place, so the
		// stored contents are XML.
		validateArchitectureContent(paths, architectureData, (ISolmeRioLogger) getLogger());

		IStore uploadStore = openStoreInProject("external-architecture-uploads",
				ExternalArchitectureUploadIndex.class);
		// Newer commits in both stores are read out before the rollback removes them. The upload
		// store is filtered on the branch as given, the state store on the normalized branch.
		List<byte[]> newerCommitKeys = collectCommitKeysNewerThanCommit(uploadStore, artificialUploadCommit);
		List<ArchitectureUploadInfo> newerInfos = extractArchitectureUploadInfos(uploadStore, newerCommitKeys);

		IStore architectureStateStore = openStoreInProject(
				"architecture-upload-state",
				ArchitectureUploadAnalysisStateIndex.class);
		CommitDescriptor normalizedCommitDescriptor = resolveArtificialToNormalBranchName(artificialUploadCommit,
				getDefaultBranchName());
		List<byte[]> newerAnalysisStateCommitKeys = collectCommitKeysNewerThanCommit(
				architectureStateStore, normalizedCommitDescriptor);
		List<PairList<String, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType>> newerUploadStates = extractArchitectureAnalysisStates(
				architectureStateStore, newerAnalysisStateCommitKeys);

		// Each store is rolled back to this upload's timestamp only if it actually has newer
		// commits.
		if (!newerCommitKeys.isEmpty()) {
			BranchedStoreUtils.performRollback(uploadStore,
					Collections.singletonMap(artificialUploadCommit.getBranchName(), artificialUploadCommit.getTimestamp()));
		}
		if (!newerAnalysisStateCommitKeys.isEmpty()) {
			BranchedStoreUtils.performRollback(architectureStateStore,
					Collections.singletonMap(normalizedCommitDescriptor.getBranchName(), normalizedCommitDescriptor.getTimestamp()));
		}

		// The new upload is written first, then the saved newer commits are written again on their
		// original branch and timestamp. Example: with uploads at 100 and 200 and a new one at
		// 150, the 200 commit is saved, removed, and written again after 150 is stored.
		storeUpload(architectureData, paths, commitMessage, artificialUploadCommit);

		// State commits are restored before upload commits because both openers check timestamp
		// uniqueness against the upload store. Restoring the uploads first would make their
		// timestamps look taken and push the state commits one millisecond later.
		restoreUploadAnalysisStateStoreData(newerAnalysisStateCommitKeys, newerUploadStates);
		restoreArchitectureUploadStoreData(newerCommitKeys, newerInfos);
		
		// True exactly when the upload store held newer commits on this branch; newer state
		// commits alone do not request a rollback.
		return !newerInfos.isEmpty();
	}

	/**
	 * Stores the upload at artificialUploadCommit. Both in the external-architecture-uploads index and in the analysis
	 * state index.
	 */
	private void storeUpload(List<String> architectureData, List<String> paths, String commitMessage, CommitDescriptor artificialUploadCommit) throws StorageException {
		// The new paths and their XML contents go into the two parallel lists, and the
		// deleted-paths list stays empty. Each path is then marked ADD at this timestamp in the
		// state index.
		openExternalArchitectureUploadIndex(artificialUploadCommit).setCommitInfo(
				new ArchitectureUploadInfo(getServiceInfo().getUser().getUsername(), commitMessage, paths, architectureData,
						CollectionUtils.emptyList()));
		storeUploadInAnalysisStateIndex(paths, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.ADD, artificialUploadCommit);
	}

	private static List<ArchitectureUploadInfo> extractArchitectureUploadInfos(IStore uploadStore, List<byte[]> newerCommitKeys) throws StorageException {
		// Reads each key's commit info through a view fixed to that commit. The result stays
		// aligned with the keys by index, which the restore loop relies on.
		return CollectionUtils.mapWithException(newerCommitKeys, key -> {
			IStore branchedView = new BranchCommitReadingStore(uploadStore,
					BranchedStoreUtils.extractCommitNameFromCommitKey(key));
			return new ExternalArchitectureUploadIndex(branchedView).getCommitInfo();
		});
	}

	private static List<PairList<String, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType>> extractArchitectureAnalysisStates(
			IStore architectureUploadAnalysisStateStore, List<byte[]> analysisStateCommitKeys) throws StorageException {
		// Reads the state store commit by commit in the same way, keeping every path-to-type entry
		// of each commit, aligned with the keys by index.
		return CollectionUtils.mapWithException(analysisStateCommitKeys, key -> {
			IStore branchedView = new BranchCommitReadingStore(architectureUploadAnalysisStateStore,
					BranchedStoreUtils.extractCommitNameFromCommitKey(key));
			return new ArchitectureUploadAnalysisStateIndex(branchedView).getAllEntries();
		});
	}

	/**
	 * Returns the commit keys of the given store on the commit's branch that are newer than the given commit.
	 */
	private static List<byte[]> collectCommitKeysNewerThanCommit(IStore architectureStateStore,
			CommitDescriptor commit) throws StorageException {
		// Only strictly newer timestamps count. An existing commit at exactly the given timestamp
		// is left in place, and the new upload is then moved past it by ensureUniqueTimestamp.
		return CollectionUtils.filter(
				BranchedStoreUtils.getCommitKeysForBranch(architectureStateStore, commit.getBranchName()),
				key -> BranchedStoreUtils.parseCommitKey(key).getSecond() > commit.getTimestamp());
	}

	private void restoreArchitectureUploadStoreData(List<byte[]> commitKeys, List<ArchitectureUploadInfo> infos) throws StorageException {
		// Each saved commit is written again on its own branch at its own timestamp, moved forward
		// only if a commit already occupies that millisecond.
		for (int i = 0; i < commitKeys.size(); i++) {
			Pair<String, Long> parsedKey = BranchedStoreUtils.parseCommitKey(commitKeys.get(i));
			openExternalArchitectureUploadIndex(new CommitDescriptor(parsedKey.getFirst(), parsedKey.getSecond()))
					.setCommitInfo(infos.get(i));
		}
	}

	private void restoreUploadAnalysisStateStoreData(List<byte[]> analysisStateCommitKeys,
			List<PairList<String, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType>> uploadStates) throws StorageException {
		// Each saved state commit is written back with all of its path entries at its original
		// branch and timestamp, shifted only by ensureUniqueTimestamp.
		for (int i = 0; i < analysisStateCommitKeys.size(); i++) {
			Pair<String, Long> parsedAnalysisStateKey = BranchedStoreUtils
					.parseCommitKey(analysisStateCommitKeys.get(i));
			openArchitectureUploadAnalysisStateIndex(new CommitDescriptor(parsedAnalysisStateKey.getFirst(), parsedAnalysisStateKey.getSecond()))
					.setValues(uploadStates.get(i));
		}
	}

	/**
	 * Converts the given architectures to XML format if needed and ensures that they can be parsed.
	 */
	private static void validateArchitectureContent(List<String> paths, List<String> architectureData, ISolmeRioLogger logger)
			throws InternalServiceException {
		int i = 0;
		// The index advances only after a successful parse, and a failure throws, so no entry is
		// repeated. An empty list does nothing.
		while (i < paths.size()) {
			// Overwrites the caller's list entry, so the later storing steps see the converted
			// text.
			architectureData.set(i, ensureArchitectureInXMLFormat(architectureData.get(i), logger));
			InMemoryContentAccessor accessor = new InMemoryContentAccessor(paths.get(i),
					StringUtils.stringToBytes(architectureData.get(i)));
			try {
				// The parser reads the bytes as UTF-8. Its result is discarded; the parse serves
				// only as the check.
				ArchitectureDefinitionParser architectureParser = new ArchitectureDefinitionParser(
						new TextElement(accessor, FileSystemUtils.UTF8_CHARSET));
				architectureParser.parse();
				i++;
			} catch (SolmeRioException e) {
				throw new InternalServiceException(e);
			}
		}
	}

	/**
	 * If ArchitectureData is in JSON format, it gets translated to XML format. If ArchitectureData is already in XML
	 * format, it does not get touched.
	 */
	private static String ensureArchitectureInXMLFormat(String architectureData, ISolmeRioLogger logger) {
		try {
			// Any SolmeRioException during conversion, not just a failed JSON parse, falls back to
			// the unchanged data. The parser in validateArchitectureContent then decides whether
			// it is valid.
			ArchitectureInfo architectureInfo = JsonUtils.deserializeFromJSON(architectureData, ArchitectureInfo.class);
			ArchitectureDefinition architecture = ArchitectureEditorUtils
					.writeArchitectureDefinition(architectureInfo);
			return ArchitectureEditorUtils.ArchitectureDefinitionToXML(architecture, logger);
		} catch (SolmeRioException e) {
			// if data can not be deserialized as JSON, we assume it is already in XML format
			return architectureData;
		}
	}

	/**
	 * Opens the analysis state index for writing at a unique timestamp at or after the given commit.
	 */
	private ArchitectureUploadAnalysisStateIndex openArchitectureUploadAnalysisStateIndex(
			CommitDescriptor uploadCommit) throws StorageException {
		// Reads from head and writes at the adjusted timestamp. Uniqueness is checked against the
		// upload store, not against the state store itself.
		long timestamp = ensureUniqueTimestamp(uploadCommit.getTimestamp());
		return openIndexInProject("architecture-upload-state",
				ArchitectureUploadAnalysisStateIndex.class, HistoryAccessOption
						.readHeadWriteTimestamp(uploadCommit.getBranchName(), timestamp));
	}

	/**
	 * Opens the external architecture upload index for writing at a unique timestamp at or after the given commit.
	 */
	private ExternalArchitectureUploadIndex openExternalArchitectureUploadIndex(CommitDescriptor uploadCommit)
			throws StorageException {
		// Every write to the upload store goes through here, so each commit lands on a timestamp
		// where no upload commit exists yet.
		long timestamp = ensureUniqueTimestamp(uploadCommit.getTimestamp());
		return openIndexInProject("external-architecture-uploads",
				ExternalArchitectureUploadIndex.class, HistoryAccessOption
						.readHeadWriteTimestamp(uploadCommit.getBranchName(), timestamp));
	}

	/**
	 * Returns the first timestamp at or after the given one for which no upload exists yet.
	 */
	private long ensureUniqueTimestamp(long uploadTimestamp) throws StorageException {
		SchemaEntry schemaEntry = getProjectStorageSystem().getSchema().getEntry("external-architecture-uploads");
		IStore uploadStore = openStoreInProject("external-architecture-uploads", ExternalArchitectureUploadIndex.class);
		long timestamp = uploadTimestamp;
		// Example: with commits at 500 and 501, a request for 500 probes 500, 501 and 502, returns
		// 502, and logs a warning naming the original time.
		while (hasExistingUploadForTimestamp(timestamp, schemaEntry, uploadStore)) {
			timestamp++;
		}
		if (timestamp != uploadTimestamp) {
			getLogger().warn(
					"Found existing upload for timestamp '" + uploadTimestamp + "' (" + new Date(uploadTimestamp) + "). " +
							"Adjusted to next unique timestamp: " + timestamp);
		}
		return timestamp;
	}

	private static boolean hasExistingUploadForTimestamp(long timestamp, SchemaEntry schemaEntry, IStore uploadStore) throws StorageException {
		// Looks for any history entry of the store's commit key between timestamp and timestamp +
		// 1, that is, a commit written in that one millisecond.
		PairList<Long, byte[]> queryHistory = HistorizationUtils
				.queryHistory(StringUtils.stringToBytes("#-#commit#-#"), timestamp,
						timestamp + 1, uploadStore, schemaEntry);
		return !queryHistory.isEmpty();
	}

	/**
	 * Schedules a rollback job if needed and triggers the change retriever which writes the uploads into the
	 * project's internal {@link TokenElementIndex} store.
	 */
	private void scheduleArchitectureChangeRetriever(CommitDescriptor artificialUploadCommit, boolean rollbackNeeded) throws StorageException {
		// The worker index is opened from the global partition, so each job and trigger carries
		// the project name to identify its project.
		WorkerIndex workerIndex = IndexUtils.getGlobalPartition(getServiceInfo().getRootStorageSystem()).openIndex(
				"worker", WorkerIndex.class, null);

		if (rollbackNeeded) {
			// The rollback job targets the normalized branch, using a copy of the upload commit
			// with its timestamp decremented.
			CommitDescriptor rollbackCommit = resolveArtificialToNormalBranchName(artificialUploadCommit.cloneWithDecrementedTimestamp(), getDefaultBranchName());
			JobDescriptor rollbackJob = new JobDescriptor(getServiceInfo().getProjectName(), RollbackTrigger.class, rollbackCommit);
			workerIndex.scheduleExternalJob(rollbackJob);
		}
		// The trigger is inserted on every call, with or without a rollback job, and is named by
		// the change retriever's simple class name.
		workerIndex.insertExternallyStartedTrigger(
				getServiceInfo().getProjectName(),
				ExternalArchitectureUploadChangeRetriever.class.getSimpleName());
	}
}
