package org.solmerio.engine.index.configuration.project;

import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Utilities for reading and checking project configurations. */
public class ProjectConfigurationUtils {

	/**
	 * A valid project id: letters, digits, '.', '_' and '-', starting with a letter
	 * or digit. Ids name storage partitions and appear in URLs.
	 */
	public static final Pattern PROJECT_ID_REGEX = Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9._-]*$");

	/** Matches a character that is not allowed in project ids. */
	public static final Pattern PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX = Pattern
			.compile("[^a-zA-Z0-9._-]");

	/** Returns the configuration stored in the meta index of the given project partition. */
	public static ProjectConfiguration getProjectConfiguration(IStorageSystem projectPartition)
			throws StorageException {
		return new SchemaAwareStorageSystem(projectPartition)
				.openProjectIndex(MetaIndex.class, null).getValue(ProjectConfiguration.class);
	}

	/** Returns the stored configuration of the project with the given id. */
	public static ProjectConfiguration getProjectConfiguration(String projectId,
			IStorageSystemProvider rootStorageSystemProvider) throws StorageException {
		return getProjectConfiguration(rootStorageSystemProvider.openStorageSystem(projectId));
	}

	/**
	 * Checks that the id and name of a new project are valid and that neither its id
	 * nor its alias is used by an existing project as id or alias.
	 */
	public static void checkProjectNameAndIdAndAlias(IStorageSystemProvider rootStorageSystemProvider,
			ProjectConfiguration configuration) throws ProjectConfigurationException, StorageException {
		String id = configuration.getId();
		if (StringUtils.isEmpty(id) || !PROJECT_ID_REGEX.matcher(id).matches()) {
			throw new ProjectConfigurationException("Invalid project id '" + id
					+ "': use letters, digits, '.', '_' and '-', starting with a letter or digit.");
		}
		if (StringUtils.isEmpty(configuration.getName())) {
			throw new ProjectConfigurationException("The project name may not be empty.");
		}
		String alias = configuration.getAlias();
		if (id.equals(alias)) {
			throw new ProjectConfigurationException("The alias of project " + id
					+ " may not equal its id.");
		}
		ProjectIndex projectIndex = IndexUtils.openProjectIndex(rootStorageSystemProvider);
		PairList<String, ProjectInfo> projects = projectIndex.getAllEntries();
		for (int i = 0; i < projects.size(); i++) {
			ProjectInfo project = projects.getSecond(i);
			if (id.equals(project.getId()) || id.equals(project.getAlias())) {
				throw new ProjectConfigurationException("A project with id or alias '" + id
						+ "' already exists.");
			}
			if (!StringUtils.isEmpty(alias)
					&& (alias.equals(project.getId()) || alias.equals(project.getAlias()))) {
				throw new ProjectConfigurationException("A project with id or alias '" + alias
						+ "' already exists.");
			}
		}
	}

	/**
	 * Returns the analysis profile of the project: the embedded one if present, else
	 * the stored profile of the configured name.
	 */
	public static AnalysisProfile determineAnalysisProfile(
			IStorageSystemProvider rootStorageSystemProvider, ProjectConfiguration configuration)
			throws ProjectConfigurationException, StorageException {
		if (configuration.getEmbeddedProfile() != null) {
			return configuration.getEmbeddedProfile();
		}
		String profileName = configuration.getAnalysisProfileName();
		AnalysisProfile profile = null;
		if (profileName != null) {
			profile = IndexUtils.openAnalysisProfileIndex(rootStorageSystemProvider).getValue(profileName);
		}
		if (profile == null) {
			throw new ProjectConfigurationException("Analysis profile not found: " + profileName);
		}
		return profile;
	}
}
