package com.melnevo.service.search;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;

/**
 * Base class of the search services: they search the projects the user can see, or only the project of the
 * parameter "project" if the user can see it.
 */
public abstract class SearchServiceBase extends SolmeRioServiceBase {

	/** Name of the parameter of the project to search in. */
	public static final String PROJECT_PARAMETER = "project";

	/** The project of the current query; <code>null</code> for all visible projects. */
	private String searchedProject;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		searchedProject = query.getStringParameter(PROJECT_PARAMETER);
		return processSearchQuery(query);
	}

	/** Returns the projects (or aliases) to search: the visible ones, or the requested one among them. */
	protected List<String> getVisibleSearchedProjects() throws StorageException {
		List<String> projects = new ArrayList<>(getVisibleProjectIds());
		if (searchedProject != null) {
			projects.retainAll(List.of(searchedProject));
		}
		return projects;
	}

	/** Processes the search. */
	public abstract HttpResult processSearchQuery(HttpQuery query)
			throws StorageException, ServiceException, ServiceNotFoundException;
}
