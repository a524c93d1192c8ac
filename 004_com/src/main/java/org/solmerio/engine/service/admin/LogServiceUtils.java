package org.solmerio.engine.service.admin;

import java.util.function.Predicate;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.data.ShortServiceLog;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utils shared by all admin logs services.
 */
public class LogServiceUtils {

	/** Project id to denote maintenance jobs */
	private static final String MAINTENANCE_PROJECT_ID = "##maintenance##";

	/** All Projects */
	public static final String ALL_PROJECTS = "All Projects";

	/** Special 'project' to display maintenance jobs. */
	public static final String MAINTENANCE_PROJECTS = "Maintenance Jobs";

	/** The name of the minimum severity query parameter. */
	public static final String MIN_SEVERITY_PARAMETER = "min-severity";

	/** The name of the {@value #PROJECT_PARAMETER} query parameter. */
	public static final String PROJECT_PARAMETER = "project";

	/**
	 * Get a predicate for filtering worker logs for the given project name.
	 */
	public static Predicate<ShortWorkerLog> getWorkerLogProjectFilterPredicate(
			final String project) {
		return new Predicate<ShortWorkerLog>() {
			@Override
			public boolean test(ShortWorkerLog element) {
				// Exact, case-sensitive match on the project name.
				return element.getProjectName().equals(project);
			}
		};
	}

	/**
	 * Get a predicate for filtering service logs for the given project name.
	 */
	public static Predicate<ShortServiceLog> getServiceLogProjectFilterPredicate(
			final String project) {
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

	/** Get lowest log level, which defaults to INFO */
	public static ELogLevel getMinLogLevel(HttpQuery query)
			throws ServiceException {
		// A missing parameter gives INFO. An unknown level name, compared ignoring case, raises
		// ServiceNotFoundException.
		String minSeverity = query.getStringParameter(MIN_SEVERITY_PARAMETER);
		if (minSeverity == null) {
			return ELogLevel.INFO;
		} else {
			ELogLevel minLogLevel = EnumUtils.valueOfIgnoreCase(
					ELogLevel.class, minSeverity);
			if (minLogLevel == null) {
				throw new ServiceNotFoundException("Unknown log level: "
						+ minSeverity);
			}
			return minLogLevel;
		}
	}

	/**
	 * Get the project to display. {@value #MAINTENANCE_PROJECT_ID} represents
	 * the maintenance pseudo project. <code>null</code> represents all
	 * projects.
	 */
	public static String getProject(HttpQuery query) {
		String project = query.getStringParameter(PROJECT_PARAMETER);
		// The isEmpty check guards the equals call against a missing parameter. "Maintenance Jobs"
		// maps to the internal id; empty, missing or "All Projects" give null; any other name is
		// returned unchanged.
		if (!StringUtils.isEmpty(project) && project.equals(MAINTENANCE_PROJECTS)) {
			return MAINTENANCE_PROJECT_ID;
		} else if (StringUtils.isEmpty(project) || project.equals(ALL_PROJECTS)) {
			project = null;
		}
		return project;
	}

}
