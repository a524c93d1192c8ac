/*
 * Exposes project-scoped options through the option service base. The registry singleton supplies
 * the option definitions, and the project option index of the current project supplies the stored
 * values. Schema, read and write access are all gated by the single EDIT_PROJECT_OPTION project
 * permission, because read and write simply delegate to the schema check.
 */
package com.melnevo.service.project;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.option.OptionServiceBase;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Service for project options.
 * 
 * 
 */
@ASolmeRioService(id = "project-options", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Exposes the project settings as IOptions. The prefix for this option service is the name of the project.")
public class ProjectOptionService extends OptionServiceBase {

	/** Constructor. */
	public ProjectOptionService() {
		super(ProjectOptionRegistry.getInstance());
	}

	/** {@inheritDoc} */
	@Override
	protected void checkSchemaPermissionsAndPreconditions(HttpQuery query)
			throws ServiceException, StorageException {
		getPermissions().checkProjectPermission(EProjectPermission.EDIT_PROJECT_OPTION);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkReadPermissionsAndPreconditions(String optionCategory,
			HttpQuery query, String optionName)
			throws ServiceException, StorageException {
		// Reading an option needs the same edit permission as the schema.
		checkSchemaPermissionsAndPreconditions(query);
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> checkWritePermissionsAndPreconditions(
			String optionCategory, HttpQuery query, String optionName)
			throws ServiceException, StorageException {
		checkSchemaPermissionsAndPreconditions(query);
		// This always returns an empty list, so the permission check's exception is the only way
		// this method rejects a write.
		return Collections.emptyList();
	}

	/** {@inheritDoc} */
	@Override
	protected OptionIndexBase openOptionIndex()
			throws StorageException {
		// The index is opened from the project scope of the current request on each call.
		return openProjectIndex(ProjectOptionIndex.class, null);
	}

}
