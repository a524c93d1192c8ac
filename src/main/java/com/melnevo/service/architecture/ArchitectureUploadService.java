/*
 * Handles POST uploads and DELETE requests for architecture files of one project and records them
 * as commits in the external architecture upload store. A request first gets an upload commit
 * (branch plus timestamp), then takes a per-project lock for all further work. An upload reads
 * JSON or multipart content and compares it with the current content, which is the content index
 * at the newest commit not after the upload plus any uploads made since then. It keeps only the
 * changed files, converts JSON architectures to XML and validates them. It then writes them at the
 * upload timestamp, first rolling back newer commits and afterwards rewriting them. Both uploads
 * and deletions mark paths in the analysis state index and then trigger the upload change
 * retriever job, plus a rollback job when history was rewritten.
 */
package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureEditorUtils;
import com.melnevo.index.architecture.ArchitectureInfo;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangeRetriever;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.utils.ExternalUploadUtils;
import com.melnevo.index.utils.ProjectUtils;
import com.melnevo.service.upload.base.ExternalUploadServiceBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionParser;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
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
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Accepts uploads and deletions of .architecture files. */
@ASolmeRioService(id = ArchitectureUploadService.SERVICE_ID, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Allows to upload .architecture files. They will be added to the existing ones (or get replaced).")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, description = "Upload (i.e. add/edit) of architectures. "
				+ "The architectures are given as multipart data where the name of the parameter is the uniform path "
				+ "of the architecture and the value is the content of the .architecture file. "
				+ "The file is expected to be in UTF-8 encoding.", returnValue = "success"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, description = "Deletes the architecture with the uniform path given after the slash.", returnValue = "success") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = ArchitectureUploadService.COMMIT_MESSAGE_PARAMETER, description = "The commit message describing the changes made by the upload."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon."),
		@ASolmeRioServiceParameterDoc(name = "adjusttimestamp", description = "If given and true, the timestamp will be increased to the next free timestamp in case there is already a commit at the given timestamp of the branch.") })
public class ArchitectureUploadService extends ExternalUploadServiceBase {

	/** Service id under which this service is known. */
	public static final String SERVICE_ID = "architecture-upload";

	/** Parameter for commit message. */
	protected static final String COMMIT_MESSAGE_PARAMETER = "message";

	/** Default commit message for this parameter. */
	private static final String DEFAULT_COMMIT_MESSAGE = "Changed architecture";

	/** Key of the uniform path in JSON. */
	private static final String JSON_UNIFORM_PATH = "uniformPath";

	/** Key of the architecture in JSON. */
	private static final String JSON_ARCHITECTURE = "architecture";

	// Combined with the project name in processSafe, so requests of this service for the same
	// project run one at a time while other projects use separate locks.
	private static final String LOCK_PREFIX = SERVICE_ID + "-lock-";

	/** {@inheritDoc} */
	@Override
	protected void checkPermissions(HttpQuery query) throws UnauthorizedException, StorageException {
		// The same project permission guards both POST and DELETE; the query itself is not
		// consulted.
		getPermissions().checkProjectPermission(EProjectPermission.EDIT_ARCHITECTURES);
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult processSafe(HttpQuery query) throws ServiceException, StorageException {
		// Limits the request to the two methods that the switch below handles.
		query.checkMethod(EHttpMethod.POST, EHttpMethod.DELETE);

		String commitMessage = getCommitMessage(query);
		// May already be moved past the latest upload when the adjusttimestamp flag is set.
		CommitDescriptor artificialUploadCommit = getArtificialCommit(query);
		// A head commit carries no concrete time, so it is replaced by the current wall-clock time
		// on the same branch before anything is stored.
		if (artificialUploadCommit.isHeadCommit()) {
			artificialUploadCommit = new CommitDescriptor(artificialUploadCommit.getBranchName(),
					System.currentTimeMillis());
		}

		// The lock is taken before any store is read, so the timestamp checks and the
		// rollback-and-rewrite in storeArchitectures cannot interleave with another upload or
		// deletion of this service for the same project.
		Lock lock = getServiceInfo().getLockProvider().obtainLock(LOCK_PREFIX + getServiceInfo().getProjectName());
		lock.lock();
		try {
			switch (query.getMethod()) {
			case POST:
				// The return inside try still runs the finally block, so the lock is released on
				// both success and exceptions.
				return processUploadRequest(query, commitMessage, artificialUploadCommit);
			case DELETE:
				// Deletions are always placed after the newest upload on the branch: with a latest
				// upload at 1000 and a requested 900, the deletion is stored at 1001.
				artificialUploadCommit = adjustUploadCommit(artificialUploadCommit);
				deleteArchitecture(query.getTarget(), commitMessage, artificialUploadCommit);
				break;
			default:
				// Only reached if checkMethod admitted a method other than POST or DELETE.
				CCSMAssert.fail("Unexpected HTTP method: " + query.getMethod());
			}
		} finally {
			lock.unlock();
		}
		return SUCCESS;
	}

	/** {@inheritDoc} */
	@Override
	protected CommitDescriptor getArtificialCommit(HttpQuery query) throws ServiceException, StorageException {
		CommitDescriptor uploadCommit = super.getArtificialCommit(query);

		// Optional flag; when true, the commit is shifted so it lands after the newest existing
		// upload instead of possibly colliding with one.
		if (query.getBooleanParameter("adjusttimestamp")) {
			return adjustUploadCommit(uploadCommit);
		}

		return uploadCommit;
	}

	private HttpResult processUploadRequest(HttpQuery query, String commitMessage,
			CommitDescriptor artificialUploadCommit) throws ServiceException, StorageException {
		// A JSON body carries exactly one architecture and the response is the plain success
		// result; multipart uploads answer with a redirect to the activity page of the project
		// alias.
		if (query.getContentType() == EMimeType.JSON) {
			processJsonData(query.getContent(), commitMessage, artificialUploadCommit);
		} else if (query.getContentType() == EMimeType.MULTIPART_FORM_DATA) {
			String alias = ProjectUtils.resolveProjectAlias(getServiceInfo().getProjectName(), getGlobalStorageSystem());
			processMultiPartData(query.getMultipartData(), commitMessage, artificialUploadCommit);
			return HttpResult.createRedirect("/activity.html#/" + alias, getServiceInfo());
		} else {
			CCSMAssert.fail("Unexpected content type: " + query.getContentType());
		}
		return SUCCESS;
	}

	/**
	 * If the given artificial commit is not newer than the latest existing commit in the external architecture upload
	 * index, its timestamp is set to one after the latest one. Otherwise, the timestamp remains unchanged.
	 */
	@SuppressWarnings("resource")
	private CommitDescriptor adjustUploadCommit(CommitDescriptor uploadCommit) throws StorageException {
		// The raw branched store is read directly, because only the newest commit timestamp of the
		// branch is needed.
		IStore uploadStore = openStoreInProject("external-architecture-uploads",
				ExternalArchitectureUploadIndex.class);
		long latestTimestamp = BranchedStoreUtils.getLatestTimestampForBranch(uploadStore,
				uploadCommit.getBranchName());
		// Equality also counts as a collision. With a latest timestamp of 5000, a request at 5000
		// or 4000 becomes 5001, while 6000 stays unchanged.
		if (uploadCommit.getTimestamp() <= latestTimestamp) {
			uploadCommit = new CommitDescriptor(uploadCommit.getBranchName(), latestTimestamp + 1);
		}
		return uploadCommit;
	}

	private void deleteArchitecture(String uniformPath, String commitMessage, CommitDescriptor artificialUploadCommit)
			throws ServiceException {
		try {
			// A deletion is a commit whose path and architecture lists are empty and whose deleted
			// list holds the single target path. Its stored timestamp may be shifted further by
			// ensureUniqueTimestamp.
			openExternalArchitectureUploadIndex(artificialUploadCommit)
					.setCommitInfo(new ArchitectureUploadInfo(getServiceInfo().getUser().getUsername(), commitMessage,
							CollectionUtils.emptyList(), CollectionUtils.emptyList(),
							Collections.singletonList(uniformPath)));

			// Records the path as DELETE under the normal branch name that corresponds to the
			// upload branch.
			storeUploadInAnalysisStateIndex(Collections.singletonList(uniformPath),
					ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.DELETE, artificialUploadCommit);

			// Deletions never request a rollback, so the null commit is never dereferenced in
			// scheduleArchitectureChangeRetriever.
			scheduleArchitectureChangeRetriever(null, false);
		} catch (StorageException e) {
			throw new InternalServiceException(e);
		}
	}

	/** Stores the changed uniform paths in the analysis state index. */
	private void storeUploadInAnalysisStateIndex(Collection<String> uniformPaths,
			ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType changeInfo,
			CommitDescriptor artificialUploadCommit) throws StorageException {
		// Opened without a history option, unlike the upload index.
		ArchitectureUploadAnalysisStateIndex analysisStateIndex = openProjectIndex(
				ArchitectureUploadAnalysisStateIndex.class, null);
		for (String path : uniformPaths) {
			// One entry per path, keyed by path together with the normal branch name rather than
			// the upload branch name.
			analysisStateIndex.setValue(path, resolveArtificialToNormalBranchName(artificialUploadCommit), changeInfo);
		}
	}

	// architectureData and paths are parallel lists: entry i of one belongs to entry i of the
	// other.
	private void processUpload(List<String> architectureData, List<String> paths, String commitMessage,
			CommitDescriptor artificialUploadCommit) throws ServiceException {
		try {
			Map<String, String> pathToArchitecture = buildCurrentPathToArchitectureMapping(paths, artificialUploadCommit);

			// Only store architectures that have changed
			List<String> newPaths = new ArrayList<>();
			List<String> newArchitectureData = new ArrayList<>();
			for (int i = 0; i < paths.size(); i++) {
				// A path missing from the mapping yields null, which never equals the uploaded
				// string, so new files always count as changed. Duplicate paths in one request are
				// each compared with the prior state, not with each other.
				if (!architectureData.get(i).equals(pathToArchitecture.get(paths.get(i)))) {
					newPaths.add(paths.get(i));
					newArchitectureData.add(architectureData.get(i));
				}
			}

			// Called even when no file changed; in that case a commit with empty path lists is
			// still written.
			boolean rollbackNeeded = storeArchitectures(newArchitectureData, newPaths, commitMessage,
					artificialUploadCommit);

			scheduleArchitectureChangeRetriever(artificialUploadCommit, rollbackNeeded);
		} catch (StorageException e) {
			throw new InternalServiceException(e);
		}
	}

	/**
	 * Build the mapping from path to current architecture content for the given artificial upload commit.
	 */
	private Map<String, String> buildCurrentPathToArchitectureMapping(List<String> paths,
			CommitDescriptor artificialUploadCommit) throws StorageException, BadRequestException {
		Map<String, String> pathToArchitecture = new HashMap<>();

		// Fills the mapping from the last analysed content and returns that commit's timestamp, or
		// 0 when there is none.
		long newestTimestampInContentIndex = loadArchitecturesFromContentIndex(paths, artificialUploadCommit, pathToArchitecture);
		// An upload at exactly the timestamp of the analysed content commit is rejected. For
		// example, content at 7000 and an upload at 7000 fail, while an upload at 7001 passes.
		if (newestTimestampInContentIndex == artificialUploadCommit.getTimestamp()) {
			throw new BadRequestException("There was already an architecture uploaded for timestamp "
					+ Long.toString(newestTimestampInContentIndex)
					+ ". Use 'adjusttimestamp=true"
					+ "' in the query to prevent this error.");
		}

		@SuppressWarnings("resource") IStore rawArchitectureUploadIndex = openStoreInProject(
				"external-architecture-uploads", ExternalArchitectureUploadIndex.class);

		// Query for all architecture uploads from the last completed analysis ('newestTimestampInContentIndex') until
		// the current architecture upload
		List<ParentedCommitDescriptor> architectureCommits = HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(
				rawArchitectureUploadIndex, artificialUploadCommit.getBranchName());
		// Only uploads strictly between the analysed commit and the new upload are replayed. With
		// content at 1000, an upload at 3000 and earlier uploads at 1000, 2000 and 3500, only the
		// one at 2000 is applied.
		for (ParentedCommitDescriptor commit : architectureCommits) {
			if (commit.getTimestamp() > newestTimestampInContentIndex && commit.getTimestamp() < artificialUploadCommit
					.getTimestamp()) {
				// Reads the commit info as of that exact upload commit on its branch.
				ArchitectureUploadInfo commitInfo = openProjectIndex(
						ExternalArchitectureUploadIndex.class,
						HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()))
								.getCommitInfo();
				// Uniform paths and architectures are applied pairwise by index. A later put for
				// the same path overwrites an earlier one, so the result follows the order of the
				// returned commit list.
				for (int i = 0; i < commitInfo.getUniformPaths().size(); i++) {
					pathToArchitecture.put(commitInfo.getUniformPaths().get(i), commitInfo.getArchitectures().get(i));
				}
			}
		}
		return pathToArchitecture;
	}

	/**
	 * Loads the architectures from the content index for the given paths and commit descriptor.
	 *
	 * @return The timestamp of the newest commit in the content index.
	 */
	private long loadArchitecturesFromContentIndex(List<String> paths, CommitDescriptor artificialUploadCommit,
			Map<String, String> pathToArchitecture) throws StorageException {
		// The content index is keyed by the normal branch, whereas the upload store uses the
		// upload commit's own branch name.
		String branchName = ExternalUploadUtils.resolveArtificialToNormalBranchName(artificialUploadCommit.getBranchName(),
				getDefaultBranchName());
		@SuppressWarnings("resource") IStore rawContentIndex = openStoreInProject("content", TokenElementIndex.class);
		BranchCommitInfo newestCommitInContentIndex = BranchedStoreUtils.getNewestCommitBeforeOrAt(branchName,
				artificialUploadCommit.getTimestamp(), rawContentIndex);
		// Without any analysed commit, the mapping stays empty. Returning 0 makes every upload
		// with a positive timestamp before the new one eligible for replay.
		if (newestCommitInContentIndex == null) {
			return 0L;
		}

		// Reads the content index pinned to that commit rather than the branch head.
		TokenElementIndex contentIndex = new TokenElementIndex(
				new BranchCommitReadingStore(rawContentIndex, newestCommitInContentIndex.getCommitName()));
		// Paths unknown to the content index come back as null and are dropped, so they later
		// count as changed.
		pathToArchitecture.putAll(contentIndex.getValues(paths).stream().filter(Objects::nonNull)
				.collect(Collectors.toMap(BasicTokenElementInfo::getUniformPath, BasicTokenElementInfo::getText)));
		// The second part of the parsed commit name is its timestamp.
		return BranchedStoreUtils.parseCommitName(newestCommitInContentIndex.getCommitName()).getSecond();
	}

	// The JSON object must hold the uniformPath and architecture keys. The architecture value is
	// itself a JSON string that is deserialized, turned into a definition and then into XML before
	// the shared upload path runs.
	private void processJsonData(String content, String commitMessage, CommitDescriptor artificialUploadCommit)
			throws ServiceException {
		try {
			List<String> architectureData = new ArrayList<>();
			List<String> paths = new ArrayList<>();
			JSONObject architectureAsJson = new JSONObject(content);
			ArchitectureInfo architectureInfo = JsonUtils
					.deserializeFromJsonWithNullCheck(architectureAsJson.getString(JSON_ARCHITECTURE), ArchitectureInfo.class);
			ArchitectureDefinition architecture = ArchitectureEditorUtils.writeArchitectureDefinition(architectureInfo, getLogger());
			architectureData.add(ArchitectureEditorUtils.architectureDefinitionToXML(architecture,
					(ISolmeRioLogger) getLogger(), info.getProjectName()));
			paths.add(architectureAsJson.getString(JSON_UNIFORM_PATH));

			processUpload(architectureData, paths, commitMessage, artificialUploadCommit);
		} catch (SolmeRioException | JSONException e) {
			throw new InternalServiceException(e);
		}
	}

	// Each multipart entry maps a part name, used as the path, to that part's bytes, used as the
	// architecture content.
	private void processMultiPartData(PairList<String, LazyMultiPartContent> multipartData, String commitMessage,
			CommitDescriptor artificialUploadCommit) throws ServiceException {
		List<String> architectureData = new ArrayList<>();
		List<String> paths = new ArrayList<>();
		for (int i = 0; i < multipartData.size(); i++) {
			// For example, "/a/b.architecture" becomes "a/b.architecture". The extension check
			// runs before trimming, so a name with trailing spaces is rejected.
			paths.add(sanitizeArchitecturePath(multipartData.getFirst(i)));
			architectureData.add(StringUtils.bytesToString(multipartData.getSecond(i).asByteArray()));
		}

		processUpload(architectureData, paths, commitMessage, artificialUploadCommit);
	}

	/** Check that the given path is valid and sane. */
	private static String sanitizeArchitecturePath(String uniformPath) throws ServiceException {
		// Rejects empty names before the extension check.
		if (StringUtils.isEmpty(uniformPath)) {
			throw new BadRequestException("No path for architecture given");
		}
		if (!uniformPath.endsWith(".architecture")) {
			throw new BadRequestException("Architecture path must have extension .architecture");
		}
		// Trims whitespace and removes a leading slash so uploaded paths match the stored uniform
		// paths.
		return StringUtils.stripPrefix(uniformPath.trim(), "/");
	}

	/** Returns commit message for the given query. */
	private static String getCommitMessage(HttpQuery query) {
		// Falls back to "Changed architecture" when the message parameter is absent.
		return query.getStringParameter(COMMIT_MESSAGE_PARAMETER, DEFAULT_COMMIT_MESSAGE);
	}

	/**
	 * Stores the given architectures from the given paths in the external architecture upload index.
	 *
	 * @return True if a rollback and re-run of the external architecture change retriever job is necessary, false if
	 *         the upload can be simply stored.
	 */
	private boolean storeArchitectures(List<String> architectureData, List<String> paths, String commitMessage,
			CommitDescriptor artificialUploadCommit) throws StorageException, ServiceException {
		// Rewrites architectureData in place so that JSON entries become XML before anything is
		// stored; a parse failure aborts before any write.
		validateArchitectureContent(paths, architectureData, (ISolmeRioLogger) getLogger());

		@SuppressWarnings("resource")
		IStore uploadStore = openStoreInProject("external-architecture-uploads",
				ExternalArchitectureUploadIndex.class);

		// Uploads strictly after the new timestamp on the same branch must be moved out of the way
		// so the new upload can be inserted into history.
		List<byte[]> newerCommitKeys = collectCommitKeysNewerThanCommit(uploadStore, artificialUploadCommit);
		// Their commit infos are read before the rollback, because the rollback removes them from
		// the store.
		List<ArchitectureUploadInfo> newerInfos = extractArchitectureUploadInfos(uploadStore, newerCommitKeys);

		ArchitectureUploadAnalysisStateIndex architectureStateIndex = openProjectIndex(
				ArchitectureUploadAnalysisStateIndex.class, null);

		CommitDescriptor normalizedCommitDescriptor = ExternalUploadUtils
				.resolveArtificialToNormalBranchName(artificialUploadCommit, getDefaultBranchName());

		// The store is rolled back to the upload timestamp only when newer commits exist.
		if (!newerCommitKeys.isEmpty()) {
			BranchedStoreUtils.performRollback(uploadStore,
					Collections.singletonMap(artificialUploadCommit.getBranchName(), artificialUploadCommit.getTimestamp()));
		}
		// The analysis state index is rolled back in every case, using the normal branch name and
		// the upload timestamp.
		architectureStateIndex.rollbackTo(normalizedCommitDescriptor.getBranchName(),
				normalizedCommitDescriptor.getTimestamp());
		// For example, with uploads at 1000 and 3000 and a new one at 2000: the commit at 3000 is
		// saved and rolled back, the new upload is written at 2000, and 3000 is rewritten
		// afterwards. The method then returns true.
		storeUpload(architectureData, paths, commitMessage, artificialUploadCommit);
		restoreArchitectureUploadStoreData(newerCommitKeys, newerInfos);

		// A rollback of analysis results is requested exactly when later uploads were rewritten.
		return !newerInfos.isEmpty();
	}

	/** Stores the relevant data for the upload. */
	private void storeUpload(List<String> architectureData, List<String> paths, String commitMessage,
			CommitDescriptor artificialUploadCommit)
			throws StorageException {
		// The stored timestamp may be bumped by ensureUniqueTimestamp, while the analysis state
		// entry below uses the unadjusted commit.
		openExternalArchitectureUploadIndex(artificialUploadCommit)
				.setCommitInfo(new ArchitectureUploadInfo(getServiceInfo().getUser().getUsername(), commitMessage, paths,
						architectureData, CollectionUtils.emptyList()));

		storeUploadInAnalysisStateIndex(paths, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.ADD,
				artificialUploadCommit);
	}

	/**
	 * Returns all {@link ArchitectureUploadInfo}s belonging to the given commit keys.
	 */
	private static List<ArchitectureUploadInfo> extractArchitectureUploadInfos(IStore uploadStore,
			List<byte[]> newerCommitKeys) throws StorageException {
		// Each commit key is turned into a read view pinned to that commit, and the commit info is
		// taken from that view.
		return CollectionUtils.mapWithException(newerCommitKeys, commitKey -> {
			IStore branchedView = new BranchCommitReadingStore(uploadStore,
					BranchedStoreUtils.extractCommitNameFromCommitKey(commitKey));

			return new ExternalArchitectureUploadIndex(branchedView).getCommitInfo();
		});
	}

	/**
	 * Returns all commit keys of the commit's branch inside the given store which are newer than the given commit.
	 */
	private static List<byte[]> collectCommitKeysNewerThanCommit(IStore architectureStateStore, CommitDescriptor commit)
			throws StorageException {
		// The second part of a parsed key is its timestamp. The comparison is strict, so a commit
		// at exactly the given timestamp is not collected.
		return CollectionUtils.filter(BranchedStoreUtils.getCommitKeysForBranch(architectureStateStore, commit.getBranchName()),
				key -> BranchedStoreUtils.parseCommitKey(key).getSecond() > commit.getTimestamp());
	}

	/**
	 * Stores the given {@link ArchitectureUploadInfo}s again at the commits of the given commit keys in the external
	 * architecture upload index.
	 */
	private void restoreArchitectureUploadStoreData(List<byte[]> commitKeys, List<ArchitectureUploadInfo> infos)
			throws StorageException {
		// commitKeys and infos must have the same order, as produced by
		// extractArchitectureUploadInfos.
		for (int i = 0; i < commitKeys.size(); i++) {
			Pair<String, Long> parsedKey = BranchedStoreUtils.parseCommitKey(commitKeys.get(i));
			// Each info is written back at the branch and timestamp parsed from its original key.
			openExternalArchitectureUploadIndex(//
					new CommitDescriptor(parsedKey.getFirst(), parsedKey.getSecond()))//
							.setCommitInfo(infos.get(i));
		}
	}

	/**
	 * Checks that all provided strings are valid architecture documents and ensures that the architecture is stored in
	 * XML format by converting the architecture if needed.
	 */
	private void validateArchitectureContent(List<String> paths, List<String> architectureData, ISolmeRioLogger logger)
			throws InternalServiceException {
		int i = 0;
		// The index advances only after a successful parse; any parser exception ends the loop
		// with an internal error.
		while (i < paths.size()) {
			// Replaces the entry in place, so the caller's list must be mutable.
			architectureData.set(i, ensureArchitectureInXMLFormat(architectureData.get(i), logger));
			// Parses the content as UTF-8 text under its path, so errors refer to the uploaded
			// file.
			InMemoryContentAccessor accessor = new InMemoryContentAccessor(paths.get(i),
					StringUtils.stringToBytes(architectureData.get(i)));
			try {
				ArchitectureDefinitionParser architectureParser = new ArchitectureDefinitionParser(
						new TextElement(accessor, FileSystemUtils.UTF8_CHARSET), getLogger());
				architectureParser.parse();
				i++;
			} catch (SolmeRioException e) {
				throw new InternalServiceException(e);
			}
		}
	}

	// Content that cannot be deserialized from JSON, or whose conversion fails, is returned
	// unchanged and left to the XML parse in validateArchitectureContent.
	private String ensureArchitectureInXMLFormat(String architectureData, ISolmeRioLogger logger) {
		// Architectures must be stored in XML format. However, architecture files can also be in JSON format.
		// If the uploaded content is in JSON format, it is transformed in XML.
		// If the content cannot be deserialized from JSON, we assume that the content is already in XML format.
		try {
			ArchitectureInfo architectureInfo = JsonUtils.deserializeFromJson(architectureData,
					ArchitectureInfo.class);
			ArchitectureDefinition architecture = ArchitectureEditorUtils.writeArchitectureDefinition(architectureInfo, getLogger());
			return ArchitectureEditorUtils.architectureDefinitionToXML(architecture, logger, info.getProjectName());
		} catch (SolmeRioException e) {
			return architectureData;
		}
	}

	/** Opens the external architecture upload index for the given commit descriptor. */
	private ExternalArchitectureUploadIndex openExternalArchitectureUploadIndex(CommitDescriptor uploadCommit)
			throws StorageException {
		// The index is opened at the possibly shifted timestamp, reading the head and writing at
		// that time.
		long timestamp = ensureUniqueTimestamp(uploadCommit.getTimestamp());
		return openProjectIndex(ExternalArchitectureUploadIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(uploadCommit.getBranchName(), timestamp));
	}

	/** Accepts the timestamp at which a upload should be stored and returns either this one or the next available. */
	private long ensureUniqueTimestamp(long uploadTimestamp) throws StorageException {
		// The schema entry of the upload store is needed for the history query in
		// hasExistingUploadForTimestamp.
		SchemaEntry schemaEntry = getProjectStorageSystem().getSchema()
				.getEntry("external-architecture-uploads");
		@SuppressWarnings("resource") IStore uploadStore = openStoreInProject(
				"external-architecture-uploads", ExternalArchitectureUploadIndex.class);

		long timestamp = uploadTimestamp;
		// Steps forward one millisecond at a time. If 5000 and 5001 are taken, a request at 5000
		// ends at 5002 and a warning is logged.
		while (hasExistingUploadForTimestamp(timestamp, schemaEntry, uploadStore)) {
			timestamp++;
		}

		if (timestamp != uploadTimestamp) {
			getLogger().warn("Found existing upload for timestamp '" + uploadTimestamp + "' ("
					+ new Date(uploadTimestamp).toString() + "). Adjusted to next unique timestamp: " + timestamp);
		}

		return timestamp;
	}

	/**
	 * Tests whether an external architecture upload exists at the given timestamp.
	 */
	private static boolean hasExistingUploadForTimestamp(long timestamp, SchemaEntry schemaEntry, IStore uploadStore)
			throws StorageException {
		// Queries the history of the commit marker key in the window from timestamp to timestamp +
		// 1, so only that single millisecond is checked.
		PairList<Long, byte[]> queryHistory = HistorizationUtils.queryHistory(
				StringUtils.stringToBytes("#-#commit#-#"), timestamp, timestamp + 1, uploadStore,
				schemaEntry);
		return !queryHistory.isEmpty();
	}

	/**
	 * Schedules {@link ExternalArchitectureUploadChangeRetriever}. If rollback is needed, schedules
	 * {@link RollbackTrigger}.
	 */
	private void scheduleArchitectureChangeRetriever(CommitDescriptor artificialUploadCommit, boolean rollbackNeeded)
			throws StorageException {
		// The worker index lives in the global partition, not in the project.
		WorkerIndex workerIndex = IndexUtils.getGlobalPartition(getServiceInfo().getRootStorageSystemProvider())
				.openGlobalIndex(WorkerIndex.class, null);

		if (rollbackNeeded) {
			// The rollback targets one millisecond before the upload on the normal branch; an
			// upload at 2000 schedules a rollback to 1999.
			CommitDescriptor rollbackCommit = ExternalUploadUtils
					.resolveArtificialToNormalBranchName(artificialUploadCommit.cloneWithDecrementedTimestamp(),
							getDefaultBranchName());
			JobDescriptor rollbackJob = new JobDescriptor(getServiceInfo().getProjectName(),
					RollbackTrigger.class, rollbackCommit);
			workerIndex.getExternalSchedulingAccess().scheduleExternalJob(rollbackJob);
		}

		// The change retriever trigger is inserted for every upload and deletion, identified by
		// the retriever's simple class name.
		workerIndex.getExternalSchedulingAccess().insertExternallyStartedTrigger(getServiceInfo().getProjectName(),
				ExternalArchitectureUploadChangeRetriever.class.getSimpleName());
	}

	/** {@inheritDoc} */
	@SuppressWarnings("resource")
	@Override
	protected IStore openExternalResultRawStore() throws StorageException {
		// Same upload store name as used throughout the class, exposed to the base class as its
		// raw result store.
		return openStoreInProject("external-architecture-uploads",
				ExternalArchitectureUploadIndex.class);
	}

}
