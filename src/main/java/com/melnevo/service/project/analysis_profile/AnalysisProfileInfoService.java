/*
 * Answers GET requests with analysis profiles paired with the projects that use them. It handles
 * either one profile named in the query target or every profile visible to the caller. process
 * opens the project index and the global analysis profile index into instance fields that both
 * handlers then read, so those fields must be set before either handler runs. Both paths build one
 * map from profile name to projects by reading each project's configuration from that project's
 * own storage system, skipping projects that are being deleted or reanalyzed. The detail parameter
 * chooses between full profile objects and name-only objects; for a single profile it also raises
 * the required permission from VIEW to EDIT.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.index.configuration.service.AnalysisProfileNameWithProjects;
import com.melnevo.index.configuration.service.AnalysisProfileWithProjects;
import com.melnevo.index.configuration.service.AnalysisProfileWithProjectsBase;

import java.util.List;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Allows querying of analysis profiles together with their referenced
 * projects. For further details, see {@link AnalysisProfileWithProjectsBase}.
 *
 */
@ASolmeRioService(id = "analysis-profile-infos", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows querying of analysis profiles together with their referenced projects.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Returns a list of java type List<"
		+ "AnalysisProfileNameWithProjectsAndPermissions>, a list of java type List<AnalysisProfileWithProjects>, a single  "
		+ "AnalysisProfileNameWithProjectsAndPermissions or a single AnalysisProfileWithProjects.", description = "If the service is followed by a slash and the "
				+ "analysis profile name a single object is returned. Otherwise data for all analysis profiles is returned as a"
				+ " list. If the 'detail' is supplied the service returns objects of java type AnalysisProfileWithProjects "
				+ "instead of AnalysisProfileNameWithProjects.")
@ASolmeRioServiceParameterDoc(name = AnalysisProfileInfoService.DETAIL_PARAMETER_NAME, methods = EHttpMethod.GET, description = ""
		+ "If true the service returns  objects of java type DetailedAnalysisProfileInfo instead of SimpleAnalysisProfileInfo..")
public class AnalysisProfileInfoService extends SolmeRioServiceBase {

	/** Argument name that triggers creation of detailed infos. */
	protected static final String DETAIL_PARAMETER_NAME = "detail";

	/**
	 * Both index fields are assigned at the start of each process call and read by the handlers,
	 * so they hold per-request state on the service instance.
	 */
	private ProjectIndex projectIndex;
	private AnalysisProfileIndex analysisProfileIndex;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		String target = query.getTarget();
		// The detail flag is read once here and passed down to the handlers rather than read
		// again.
		boolean shouldIncludeDetails = shouldIncludeDetails(query);
		projectIndex = IndexUtils.openProjectIndex(getServiceInfo().getRootStorageSystemProvider());
		analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		// An empty target, meaning nothing follows the slash, lists all visible profiles. Any
		// other target is taken as a single profile name.
		if (StringUtils.isEmpty(target)) {
			return handleGetAllQuery(query, shouldIncludeDetails);
		}
		return handleGetQuery(target, query, shouldIncludeDetails);
	}

	/**
	 * Handles the case of getting information about a specific analysis profile.
	 */
	private HttpResult handleGetQuery(String analysisProfileName, HttpQuery query, boolean includeDetails)
			throws BadRequestException, StorageException, UnauthorizedException {
		// The lookup comes before the permission check, so an unknown name gives
		// BadRequestException regardless of the caller's rights.
		AnalysisProfile profile = analysisProfileIndex.getValue(analysisProfileName);
		if (profile == null) {
			throw new BadRequestException("Profile '" + analysisProfileName + "' not found.");
		}
		// Detailed output carries the full profile and so needs EDIT permission; name-only output
		// needs only VIEW.
		if (includeDetails) {
			getPermissions().checkBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES, analysisProfileName,
					EBasicPermission.EDIT);
		} else {
			getPermissions().checkBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES, analysisProfileName,
					EBasicPermission.VIEW);
		}
		// The map is built over all projects even when only one profile is requested, so its cost
		// grows with the number of projects.
		ListMap<String, ProjectInfo> projectsByProfile = getProjectsByProfile(projectIndex,
				getServiceInfo().getRootStorageSystemProvider());
		AnalysisProfileWithProjectsBase result = getAnalysisProfileInfo(profile, includeDetails, projectsByProfile);
		return serializeObjectToHttp(result, query);
	}

	/**
	 * Handles the case of getting information about all existing analysis
	 * profiles.
	 */
	private HttpResult handleGetAllQuery(HttpQuery query, boolean includeDetails) throws StorageException {
		ListMap<String, ProjectInfo> projectstByProfile = getProjectsByProfile(projectIndex,
				getServiceInfo().getRootStorageSystemProvider());
		// Only profiles that the permissions report as visible are mapped, and each of them is
		// built with the same detail flag.
		List<AnalysisProfileWithProjectsBase> result = CollectionUtils
				.map(getPermissions().getVisibleAnalysisProfiles(analysisProfileIndex), analysisProfile -> {
					return getAnalysisProfileInfo(analysisProfile, includeDetails, projectstByProfile);
				});
		return serializeObjectToHttp(result, query);
	}

	/**
	 * Creates {@link AnalysisProfileWithProjects} or
	 * {@link AnalysisProfileNameWithProjects} for the corresponding analysis
	 * profile.
	 *
	 * @param analysisProfile
	 *            the analysis profile.
	 * @param includeDetails
	 *            specifies whether detailed infos should be created.
	 * @param projectsByProfile
	 *            the projects using each analysis profile.
	 */
	private static AnalysisProfileWithProjectsBase getAnalysisProfileInfo(AnalysisProfile analysisProfile,
			boolean includeDetails, ListMap<String, ProjectInfo> projectsByProfile) {
		String profileName = analysisProfile.getName();
		// A profile that no counted project uses gets an empty list rather than null.
		List<ProjectInfo> projectsUsingProfile = projectsByProfile.getCollectionOrEmpty(profileName);
		// The detailed form keeps the whole AnalysisProfile, while the plain form keeps only its
		// name. Both forms carry the same project list.
		if (includeDetails) {
			return new AnalysisProfileWithProjects(analysisProfile, projectsUsingProfile);
		}
		return new AnalysisProfileNameWithProjects(profileName, projectsUsingProfile);
	}

	/**
	 * Checks whether detailed infos should be included in the result.
	 */
	private static boolean shouldIncludeDetails(HttpQuery query) {
		return query.getBooleanParameter(DETAIL_PARAMETER_NAME);
	}

	/**
	 * Returns the set of projects that use each of the analysis profiles. Note:
	 * if an analysis profile is not in use, no projects are contained in the
	 * returned map.
	 */
	public static ListMap<String, ProjectInfo> getProjectsByProfile(ProjectIndex projectIndex,
			IStorageSystemProvider rootStorageSystemProvide) throws StorageException {
		// Keys are analysis profile names, and values are the ProjectInfo of each project that
		// uses that profile.
		ListMap<String, ProjectInfo> projectsUsingProfile = new ListMap<>();

		// Ids and infos are extracted from the same entries as two parallel lists, so index i in
		// both lists refers to the same project.
		PairList<String, ProjectInfo> projectIndexEntries = projectIndex.getAllEntries();
		List<String> projectIds = projectIndexEntries.extractFirstList();
		List<ProjectInfo> projectInfos = projectIndexEntries.extractSecondList();
		for (int i = 0; i < projectIds.size(); ++i) {
			// Skip projects that are being deleted or reanalyzed
			ProjectInfo projectInfo = projectInfos.get(i);
			// Skipped projects are simply not counted, so a profile used only by projects being
			// deleted or reanalyzed ends up with no key and appears unused.
			if (!projectInfo.isDeletingOrReanalyzing()) {
				// Each remaining project's configuration lives in its own storage system. That
				// system is opened by project id and wrapped for schema-aware index access, once
				// per project.
				SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
						rootStorageSystemProvide.openStorageSystem(projectIds.get(i)));

				MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
				ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
				// The profile name stored in the project's configuration decides which list the
				// project joins. For example, if projects A and B both name profile P and C names
				// Q, the map holds P -> [A, B] and Q -> [C].
				projectsUsingProfile.add(projectConfiguration.getAnalysisProfileName(), projectInfo);
			}
		}
		return projectsUsingProfile;
	}
}
