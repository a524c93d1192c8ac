/*
 * Answers GET requests that map local files onto paths inside analyzed projects. The
 * comma-separated file list is searched in every candidate project, and each hit becomes a
 * ProjectMapping. The candidate is either the project named in the query, if the caller can see
 * it, or every visible project. process stores the branch in a field before any lookup, because
 * getBranchName reads that field when each project's path lookup index is opened. Results are
 * ordered by file first, then by project.
 */
package org.solmerio.engine.service.ide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service using the {@link PathLookupIndex} to return possible options for
 * mapping.
 */
@ASolmeRioService(id = "project-mapping", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Automatically figures out which project a file belongs to and returns appropriate mappings.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<ProjectMapping>", description = "Returns the project mappings to which the path could be mapped.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = AutoProjectMappingService.FILE_PARAMETER, required = true, description = "Contains the (non-empty) path to the comma-separated files that should be mapped."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = AutoProjectMappingService.PROJECT_PARAMETER, required = false, description = "Optional project name, in case the project is already known and only a mapping is needed."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = AutoProjectMappingService.BRANCH_PARAMETER, required = false, description = "Optional branch name, will use the default branch if not specified.") })
public class AutoProjectMappingService extends SolmeRioServiceBase {

	/** The parameter used for getting the project from the query. */
	protected static final String PROJECT_PARAMETER = "project";

	/** The parameter used for getting the files from the query. */
	protected static final String FILE_PARAMETER = "file";

	/** The parameter used for getting the branch from the query. */
	protected static final String BRANCH_PARAMETER = "branch";

	/** The branch name. When null, then the default branch is used */
	private String branchName;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query)
			throws ServiceException, StorageException {

		String files = query.getStringParameter(FILE_PARAMETER);
		// An empty file parameter ends the request with an InternalServiceException before any
		// index is opened.
		if (StringUtils.isEmpty(files)) {
			throw new InternalServiceException(
					"Parameter 'file' may not be empty.");
		}

		// This must be set before getProjectsFromQuery and the lookups run, since
		// openPathLookupIndex reads it through getBranchName; an empty value means each project's
		// default branch is used.
		branchName = query.getStringParameter(BRANCH_PARAMETER);
		List<String> projects = getProjectsFromQuery(query);

		List<ProjectMapping> projectMappings = new ArrayList<>();

		// String.split drops trailing empty entries, so "a,b," gives two files, but "a,,b" still
		// yields an empty middle entry that is looked up too.
		String[] filesToSearch = files.split("\\,");

		// Every file is tried against every project, and each pair adds zero or more mappings.
		for (String file : filesToSearch) {
			for (String project : projects) {
				projectMappings
						.addAll(searchMappingsForProject(file, project));

			}
		}

		// The list is turned into an array before serialization, so an empty result is sent as an
		// empty array.
		return serializeObjectToHttp(
				CollectionUtils.toArray(projectMappings, ProjectMapping.class),
				query);
	}

	/** Returns a list of projects from the query. */
	private List<String> getProjectsFromQuery(HttpQuery query)
			throws StorageException {
		List<String> projects = new ArrayList<>();
		String projectParameter = query.getStringParameter(PROJECT_PARAMETER);
		if (projectParameter != null) {
			List<String> visibleProjects = getVisibleProjectIds();
			// The parameter may be an alias, so the project counts as visible if either the raw
			// name or its resolved ID is visible.
			String projectId = openGlobalIndex(ProjectIndex.class, null)
					.resolveAlias(projectParameter);
			if (visibleProjects.contains(projectParameter)
					|| visibleProjects.contains(projectId)) {
				// The name is kept as given, not as resolved; openPathLookupIndex resolves the
				// alias again. If it is not visible, the list stays empty and process returns no
				// mappings rather than an error.
				projects.add(projectParameter);
			}
		} else {
			projects = getVisibleProjectIds();
		}
		return projects;
	}

	/** Searches the project mappings for the given file and project name. */
	private List<ProjectMapping> searchMappingsForProject(String file,
			String project) throws StorageException {

		PathLookupIndex lookupIndex = openPathLookupIndex(project);
		Optional<Pair<String, List<String>>> paths = lookupIndex
				.lookupPath(file);

		// A file with no match in this project contributes nothing.
		if (!paths.isPresent()) {
			return Collections.emptyList();
		}

		List<ProjectMapping> projectMappings = new ArrayList<>();

		// The first element of the pair is the part shared by the file and every candidate; it is
		// stripped from both to get the two prefixes.
		String matchedCommonSuffix = paths.get().getFirst();

		for (String pathCandidate : paths.get().getSecond()) {
			// For example, a file "C:/work/src/a/B.java" with shared part "src/a/B.java" and
			// candidate "proj/src/a/B.java" gives from "C:/work/" and to "proj/". The value of
			// from does not change between candidates.
			String from = StringUtils.stripSuffix(file, matchedCommonSuffix);
			String to = StringUtils.stripSuffix(pathCandidate,
					matchedCommonSuffix);

			ProjectMapping mapping = new ProjectMapping(pathCandidate, project,
					from, to);
			projectMappings.add(mapping);
		}

		return projectMappings;
	}

	/**
	 * Returns the branch name. If this.branchName was set to a value, it is
	 * used, if not, the default branch is returned.
	 *
	 */
	private String getBranchName(SchemaAwareStorageSystem partition)
			throws StorageException {
		// A branch given in the query wins. Otherwise the default branch from the project's commit
		// descriptor index is used.
		if (!StringUtils.isEmpty(branchName)) {
			return branchName;
		}
		return partition.openProjectIndex(CommitDescriptorIndex.class, null)
				.getDefaultBranchName();
	}

	/**
	 * Opens the path lookup index for the given project.
	 */
	private PathLookupIndex openPathLookupIndex(String project)
			throws StorageException {
		// The project name may be an alias, so it is resolved to the ID under which the project's
		// storage is opened.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		// Create the partition for the open project and the index
		SchemaAwareStorageSystem projectPartition = new SchemaAwareStorageSystem(
				getServiceInfo().getRootStorageSystemProvider()
						.openStorageSystem(projectIndex.resolveAlias(project)));

		// This local variable hides the field and holds either the requested branch or the default
		// branch.
		String branchName = getBranchName(projectPartition);

		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readHeadUnbranched();
		// The unbranched head is read only when even the default branch name is empty.
		if (!StringUtils.isEmpty(branchName)) {
			historyAccessOption = HistoryAccessOption.readHead(branchName);
		}

		return projectPartition.openProjectIndex(PathLookupIndex.class,
				historyAccessOption);
	}
}
