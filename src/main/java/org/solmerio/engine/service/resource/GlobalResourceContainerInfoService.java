/*
 * Lists the children of a directory path across every project the caller can see, reading each
 * project at the head of its default branch. process strips a trailing slash from the target and
 * merges the per-project ContainerInfo results into one. If that merge is empty, process retries
 * with parent paths until a result is non-empty or the path is empty. For the root path, each
 * project is also read through the "-non-code-" container selection. A child counts as a container
 * in the merged result if any project marks it as one with the "container:" hash prefix.
 */
package org.solmerio.engine.service.resource;

import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolver;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

@ASolmeRioService(id = "all-projects-directories", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Return global directory info by searching in all project")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "global ContainerInfo", description = "Returns global container info by merging project ContainerInfo")
public class GlobalResourceContainerInfoService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		// Stripping the trailing "/" lets the loop below test the empty string for the root and
		// lets getParentPath receive a path without a slash at its end.
		String pathOfParentDirectory = StringUtils.stripSuffix(
				UniformPathUtils.cleanPath(query.getTarget()), "/");

		ContainerInfo resultContainerInfo = getMergedContainerInfoOfAllProjects(
				pathOfParentDirectory);

		// If the merged result is empty, go up in the directory hierarchy
		// until a non-empty result is found or the root is reached
		while (!pathOfParentDirectory.isEmpty() && resultContainerInfo.isEmpty())
		{
			// The loop ends on the first non-empty merge or once the path is empty, so a path
			// missing from all projects returns the root listing, which may itself be empty.
			pathOfParentDirectory = UniformPathUtils
					.getParentPath(pathOfParentDirectory);
			resultContainerInfo = getMergedContainerInfoOfAllProjects(
					pathOfParentDirectory);
		}

		return serializeObjectToHttp(resultContainerInfo, query);
	}

	/** Returns the access option for the head of the project's default branch */
	private static HistoryAccessOption getHistoryAccessOptionForProjectAtHead(
			SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		// The commit descriptor index is opened with a null access option only to learn the
		// default branch name; readHead then pins every later read of this project to that
		// branch's latest state.
		String defaultBranchName = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null)
				.getDefaultBranchName();

		return HistoryAccessOption.readHead(defaultBranchName);
	}

	/**
	 * Retrieves ContainerInfo from all visible projects for the given path and
	 * returns the merged result of all responses.
	 */
	private ContainerInfo getMergedContainerInfoOfAllProjects(String uniformPath)
			throws StorageException {

		IStorageSystemProvider rootStorage = getServiceInfo()
				.getRootStorageSystemProvider();

		// The result starts with no children under the requested path; projects with nothing at
		// that path add nothing to it.
		ContainerInfo resultContainerInfo = new ContainerInfo(uniformPath);

		for (String projectName : getVisibleProjectIds()) {
			mergeContainerInfoOfCurrentProjectIntoResult(uniformPath,
					rootStorage, resultContainerInfo, projectName);
		}

		return resultContainerInfo;
	}

	/**
	 * Retrieves ContainerInfo for the given path of one project and merges it
	 * into the existing resultContainerInfo
	 */
	private static void mergeContainerInfoOfCurrentProjectIntoResult(
			String uniformPath, IStorageSystemProvider rootStorageProvider,
			ContainerInfo resultContainerInfo, String projectName)
			throws StorageException {
		ContainerInfo projectContainerInfo = getContainerInfoOfProject(
				rootStorageProvider, projectName, uniformPath, uniformPath);
		mergeContainerInfo(projectContainerInfo, resultContainerInfo);

		// At the root, a second lookup uses "" as the key but "-non-code-" to choose the container
		// index, so root children from that index are merged in as well.
		if (StringUtils.isEmpty(uniformPath)) {
			ContainerInfo nonCodeProjectContainerInfo = getContainerInfoOfProject(
					rootStorageProvider, projectName, "", "-non-code-");
			mergeContainerInfo(nonCodeProjectContainerInfo, resultContainerInfo);
		}
	}

	/** retrieving container info from index */
	private static ContainerInfo getContainerInfoOfProject(
			IStorageSystemProvider rootStorageProvider, String projectName,
			String uniformPath, String uniformPathForContainerSelection)
			throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = IndexUtils
				.openProjectStorageSystem(rootStorageProvider, projectName,
						CommitResolver.createInstance(projectName));

		HistoryAccessOption historyAccessOption = getHistoryAccessOptionForProjectAtHead(
				projectStorageSystem);

		// Issue metric paths are answered by the IssueMetricIndex for that path instead of the
		// container index.
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			return projectStorageSystem
					.openProjectIndex(IssueMetricIndex.class, null)
					.getContainerInfoForPath(uniformPath);
		}

		// uniformPathForContainerSelection only picks which container index is opened, while
		// uniformPath is the key read from it; the two differ only in the root's non-code lookup.
		return ResourceServiceBase.openContainerIndex(
				uniformPathForContainerSelection, projectStorageSystem,
				historyAccessOption).getValue(uniformPath);
	}

	/**
	 * Merges the containerInfo of one project into the containerInfo of a
	 * previous project
	 */
	private static void mergeContainerInfo(ContainerInfo projectContainerInfo,
			ContainerInfo resultContainerInfo) {
		// A project without an entry for the path yields null and is skipped, leaving the result
		// unchanged.
		if (projectContainerInfo == null) {
			return;
		}

		Set<String> resultContainerInfoChildren = resultContainerInfo
				.getChildren();

		for (String projectChildEntry : projectContainerInfo.getChildren()) {
			mergeContainerInfoEntry(projectChildEntry, projectContainerInfo,
					resultContainerInfoChildren, resultContainerInfo);
		}
	}

	/**
	 * Merges a single child entry of one project's containerInfo into the
	 * result containerInfo. A child that is a container in either of them is
	 * marked as container.
	 */
	private static void mergeContainerInfoEntry(String projectChildEntry,
			ContainerInfo projectContainerInfo,
			Set<String> resultContainerInfoChildren,
			ContainerInfo resultContainerInfo) {
		String projectChildEntryHash = projectContainerInfo
				.getHash(projectChildEntry);

		// The "container:" hash wins once either side marks the child as a container. For example,
		// if the result holds "src" with a file hash and this project's hash for "src" starts with
		// "container:", the stored hash becomes "container:". A child not yet in the result keeps
		// this project's hash unchanged.
		if (resultContainerInfoChildren.contains(projectChildEntry)
				&& (resultContainerInfo.childIsAContainer(projectChildEntry)
						|| projectChildEntryHash
								.startsWith("container:"))) {
			projectChildEntryHash = "container:";
		}

		// If neither side marks the child as a container, the hash of the project merged last
		// replaces any earlier one.
		resultContainerInfo.insertOrUpdateChildElementWithHash(projectChildEntry,
				projectChildEntryHash);
	}
}
