package org.solmerio.engine.service.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.CriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectCriticalEventLogIndex;
import org.solmerio.engine.index.core.ProjectCriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectServiceLogIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.service.shared.data.ShortServiceLog;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Util class for services that provide information about the server logs. */
public class LogServiceUtils {

	/** Constant for selecting the global logs. */
	public static final String ALL_PROJECTS = "All Projects";

	/** Constant for selecting the maintenance logs. */
	public static final String MAINTENANCE_PROJECTS = "Maintenance Jobs";

	/** Parameter for the minimum log level. */
	public static final String MIN_SEVERITY_PARAMETER = "min-severity";

	/** Parameter name for the project to retrieve the log for */
	public static final String PROJECT_PARAMETER = "project";

	/** Predicate that filters log entries for a given project */
	public static Predicate<ShortServiceLog> getServiceLogProjectFilterPredicate(
			String project) {
		return new Predicate<ShortServiceLog>() {

			@Override
			public boolean test(ShortServiceLog element) {
				// Match on the target, e.g. project "a" matches any target containing
				// "p/a/" or ending with "p/a".
				String target = element.getTarget();
				return target.contains("p/" + project + "/") || target.endsWith("p/" + project);
			}
		};
	}

	/** Extracts the requested minimum log level from the query */
	public static ELogLevel getMinLogLevel(HttpQuery query)
			throws ServiceException {
		String minSeverity = query
				.getStringParameter(LogServiceUtils.MIN_SEVERITY_PARAMETER);

		// A missing parameter means INFO. Names are matched ignoring case. An unknown name yields
		// ServiceNotFoundException, not a default.
		if (minSeverity != null) {
			ELogLevel minLogLevel = EnumUtils.valueOfIgnoreCase(
					ELogLevel.class, minSeverity);

			if (minLogLevel == null) {
				throw new ServiceNotFoundException("Unknown log level: "
						+ minSeverity);
			}

			return minLogLevel;
		} else {
			return ELogLevel.INFO;
		}
	}

	/**
	 * Extracts the requested project from the query. Note that this method also
	 * resolves "all projects" to null and maintenance project to an artificial
	 * constant.
	 */
	public static String getProject(HttpQuery query) {
		String project = null;

		// DELETE requests carry the project in the target path. All other methods use the project
		// parameter.
		if (query.getMethod() == EHttpMethod.DELETE) {
			project = query.getTarget();
		} else {
			project = query.getStringParameter(PROJECT_PARAMETER);
		}

		// This check must run before the all-projects mapping. The returned "##maintenance##"
		// marker is what requiresGlobalLog recognizes.
		if (!StringUtils.isEmpty(project)
				&& project.equals(MAINTENANCE_PROJECTS)) {
			return "##maintenance##";
		}

		// An empty value and "All Projects" both become null, which callers treat as "no project
		// filter".
		if (StringUtils.isEmpty(project) || project.equals(ALL_PROJECTS)) {
			project = null;
		}

		return project;
	}

	/** Determines whether the given project id requires to access the global log. */
	public static boolean requiresGlobalLog(String projectId) {
		// Null, blank after trimming, or the maintenance marker all route to the global log. A
		// whitespace-only name from getProject therefore also lands here.
		return projectId == null || projectId.trim().isEmpty()
				|| "##maintenance##".equals(projectId);
	}

	/** Returns the project worker log index for the given project name. */
	public static ProjectWorkerLogIndex getProjectWorkerLogIndex(
			String projectName, SchemaAwareStorageSystem projectStorageSystem)
					throws StorageException {
		// projectName is only checked for null. The index comes from the given storage system, not
		// from the name.
		CCSMAssert.isNotNull(projectName, "projectName must not be null.");
		return projectStorageSystem.openProjectIndex(ProjectWorkerLogIndex.class,
				null);
	}

	/** Returns all projects that are not being deleted or reanalyzed. */
	public static List<ProjectInfo> getProjects(
			IStorageSystemProvider storageSystemProvider)
					throws StorageException {
		ProjectIndex projectIndex = IndexUtils
				.openGlobalIndex(storageSystemProvider, ProjectIndex.class);
		// Projects being deleted or reanalyzed are skipped, so their storage is never opened by
		// the callers below.
		return projectIndex.getAllEntries().extractSecondList().stream()
				.filter(project -> !project.isDeletingOrReanalyzing())
				.collect(Collectors.toList());
	}

	/** Returns the global worker log index. */
	public static WorkerLogIndex getGlobalWorkerLogIndex(
			IStorageSystemProvider storageSystemProvider)
					throws StorageException {
		return IndexUtils.openGlobalIndex(storageSystemProvider,
				WorkerLogIndex.class);
	}

	/**
	 * Returns the worker log indexes for all projects (incl. the global
	 * index).
	 */
	public static List<LogIndexBase<ShortWorkerLog, DetailedWorkerLog>> getAllWorkerLogIndexes(
			IStorageSystemProvider rootStorageProvider, boolean isCritical)
					throws StorageException {

		List<LogIndexBase<ShortWorkerLog, DetailedWorkerLog>> result = new ArrayList<>();

		// The global index is always first, followed by one index per active project in
		// ProjectIndex order.
		if (isCritical) {
			result.add(IndexUtils.openGlobalIndex(rootStorageProvider,
					CriticalEventWorkerLogIndex.class));
		} else {
			result.add(IndexUtils.openGlobalIndex(rootStorageProvider,
					WorkerLogIndex.class));
		}
		for (ProjectInfo project : getProjects(rootStorageProvider)) {
			// Project storage is opened by project id, not by display name.
			SchemaAwareStorageSystem projectStorageSystem = IndexUtils
					.openProjectStorageSystem(rootStorageProvider,
							project.getId());

			if (isCritical) {
				result.add(projectStorageSystem.openProjectIndex(
						ProjectCriticalEventWorkerLogIndex.class, null));
			} else {
				result.add(projectStorageSystem
						.openProjectIndex(ProjectWorkerLogIndex.class, null));
			}
		}
		return result;
	}

	/** Returns the {@link ProjectCriticalEventLogIndex} for a specific project. */
	public static ProjectCriticalEventLogIndex getProjectCriticalEventLogIndex(
			IStorageSystemProvider rootStorageSystemProvider, String projectName)
					throws StorageException {
		return openProjectIndex(ProjectCriticalEventLogIndex.class,
				rootStorageSystemProvider, projectName);
	}

	/** Returns the global worker critical event index. */
	public static CriticalEventWorkerLogIndex getGlobalCriticalEventWorkerLogIndex(
			IStorageSystemProvider rootStorageSystemProvider)
					throws StorageException {
		return IndexUtils.openGlobalIndex(rootStorageSystemProvider,
				CriticalEventWorkerLogIndex.class);
	}

	/** Returns an index of type T for a specific project. */
	private static <T extends IProjectIndex> T openProjectIndex(
			Class<T> clazz,
			IStorageSystemProvider rootStorageSystemProvider,
			String projectName) throws StorageException {
		SchemaAwareStorageSystem projectStorage = IndexUtils
				.openProjectStorageSystem(rootStorageSystemProvider,
						projectName);
		return projectStorage.openProjectIndex(clazz, null);
	}

	/**
	 * Returns the {@link ProjectCriticalEventWorkerLogIndex} for the given
	 * project.
	 */
	public static ProjectCriticalEventWorkerLogIndex getProjectCriticalEventWorkerLogIndex(
			IStorageSystemProvider rootStorageSystemProvider, String project)
					throws StorageException {
		// Same as openProjectIndex, inlined.
		return IndexUtils.openProjectStorageSystem(rootStorageSystemProvider, project)
				.openProjectIndex(ProjectCriticalEventWorkerLogIndex.class, null);
	}

	/** Returns the global {@link CriticalEventLogIndex}. */
	public static CriticalEventLogIndex getGlobalCriticalEventLogIndex(
			IStorageSystemProvider rootStorageSystemProvider)
					throws StorageException {
		return IndexUtils.openGlobalIndex(rootStorageSystemProvider,
				CriticalEventLogIndex.class);
	}

	/**
	 * Returns the critical event log indexes for all projects (incl. the global
	 * index).
	 */
	public static List<LogIndexBase<ShortCriticalEventLog, DetailedServiceLog>> getAllCriticalEventLogIndexes(
			IStorageSystemProvider rootStorageProvider)
					throws StorageException {
		List<LogIndexBase<ShortCriticalEventLog, DetailedServiceLog>> result = new ArrayList<>();

		// The global index comes first, then one index per project that is not being deleted or
		// reanalyzed.
		result.add(getGlobalCriticalEventLogIndex(rootStorageProvider));
		for (ProjectInfo project : getProjects(rootStorageProvider)) {
			result.add(getProjectCriticalEventLogIndex(rootStorageProvider,
					project.getId()));
		}
		return result;
	}

	/** Returns the global {@link ServiceLogIndex}. */
	public static ServiceLogIndex getGlobalServiceLogIndex(
			IStorageSystemProvider storageSystemProvider)
					throws StorageException {
		return IndexUtils.openGlobalIndex(storageSystemProvider,
				ServiceLogIndex.class);
	}

	/** Returns the {@link ProjectServiceLogIndex} for the given project. */
	public static LogIndexBase<ShortServiceLog, DetailedServiceLog> getProjectServiceLogIndex(
			IStorageSystemProvider storageSystemProvider,
			String project)
					throws StorageException {
		return openProjectIndex(ProjectServiceLogIndex.class, storageSystemProvider, project);
	}

	/**
	 * Returns the service log indexes for all projects (incl. the global
	 * index).
	 */
	public static List<LogIndexBase<ShortServiceLog, DetailedServiceLog>> getAllServiceLogIndexes(
			IStorageSystemProvider storageSystemProvider)
					throws StorageException {

		List<LogIndexBase<ShortServiceLog, DetailedServiceLog>> result = new ArrayList<>();

		// The ordering is the same as in the other getAll methods: global first, then active
		// projects.
		result.add(getGlobalServiceLogIndex(storageSystemProvider));
		for (ProjectInfo project : getProjects(storageSystemProvider)) {
			result.add(getProjectServiceLogIndex(storageSystemProvider,
					project.getId()));
		}
		return result;
	}

}
