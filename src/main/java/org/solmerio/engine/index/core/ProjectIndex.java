package org.solmerio.engine.index.core;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Global index of all projects, mapping each project id to its {@link ProjectInfo}. Projects can
 * also be addressed by their alias.
 */
@AIndex(name = ProjectIndex.NAME)
public class ProjectIndex extends SerializationBasedValueIndexBase<ProjectInfo> implements IGlobalIndex {

	/** The name of the index. */
	public static final String NAME = "projects";

	/**
	 * Cache from alias to project id, built on first use. Shared by all instances, as the index is
	 * opened anew for each use.
	 */
	private static Map<String, String> aliasCache;

	/** Constructor. */
	public ProjectIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the id of the project with the given id or alias. Returns the given name if no
	 * project has this id or alias.
	 */
	public String resolveAlias(String projectIdOrAlias) throws StorageException {
		if (projectIdOrAlias == null || getValue(projectIdOrAlias) != null) {
			return projectIdOrAlias;
		}
		return getAliasCache().getOrDefault(projectIdOrAlias, projectIdOrAlias);
	}

	/** Returns the project info of the project with the given id or alias (or null). */
	public ProjectInfo resolveProject(String projectIdOrAlias) throws StorageException {
		return getValue(resolveAlias(projectIdOrAlias));
	}

	/** Returns the ids of all projects whose id or alias matches one of the given patterns. */
	public Set<String> resolvePatterns(List<Pattern> patterns) throws StorageException {
		Set<String> result = new LinkedHashSet<>();
		List<ProjectInfo> projects = getAllEntries().extractSecondList();
		for (Pattern compiled : patterns) {
			for (ProjectInfo project : projects) {
				if (compiled.matcher(project.getId()).matches() || (!StringUtils.isEmpty(project.getAlias())
						&& compiled.matcher(project.getAlias()).matches())) {
					result.add(project.getId());
				}
			}
		}
		return result;
	}

	/** Clears the alias cache, so that changed aliases are seen. */
	public static synchronized void invalidateAliasCache() {
		aliasCache = null;
	}

	/** Returns the alias cache, building it if needed. */
	private Map<String, String> getAliasCache() throws StorageException {
		synchronized (ProjectIndex.class) {
			if (aliasCache == null) {
				Map<String, String> cache = new HashMap<>();
				for (ProjectInfo project : getAllEntries().extractSecondList()) {
					if (!StringUtils.isEmpty(project.getAlias())) {
						cache.put(project.getAlias(), project.getId());
					}
				}
				aliasCache = cache;
			}
			return aliasCache;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setValue(String projectId, ProjectInfo info) throws StorageException {
		super.setValue(projectId, info);
		invalidateAliasCache();
	}

	/** {@inheritDoc} */
	@Override
	public void removeValue(String projectId) throws StorageException {
		super.removeValue(projectId);
		invalidateAliasCache();
	}
}
