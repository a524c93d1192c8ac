/*
 * Manages the global list of external findings descriptions through the generic element-list base.
 * Each process call first opens the global description index and resolves the analysis tool from
 * the query, storing both in fields. The get, list, create, update and delete hooks read those
 * fields, so they depend on process having run first. All five permission checks require the right
 * to edit the external findings schema. After each create or update, the message manager for the
 * resolved tool is reinitialized with all stored descriptions.
 */
package com.melnevo.service.project;

import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for managing external findings descriptions.
 */
@ASolmeRioService(id = "external-findings-description", scopes = {ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "Service for creating/modifying/deleting/querying findings descriptions on a given project.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "success", description = "Retrieves available ExternalFindingsDescriptions"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "success", description = "Adds/modifies the given ExternalFindingsDescription. Target must be the uploaded finding's id."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "success", description = "Removes an ExternalFindingsDescription. Target must be the to be deleted finding's id.")})
public class ExternalFindingsDescriptorService extends ElementListServiceBase<ExternalFindingsDescription> {

	/** Storage index. */
	private ExternalFindingsGroupDescriptionIndex storageIndex;

	/** Tool for which this service stores/updates the schema. */
	private EAnalysisTool analysisTool;

	/** Parameter for analysis tool */
	protected static final String ANALYSIS_TOOL_PARAMETER = "analysisTool";

	/** Ctor. */
	public ExternalFindingsDescriptorService() {
		super(ExternalFindingsDescription.class);
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Both fields must be set before super.process dispatches to the hooks below, because
		// those hooks read them.
		storageIndex = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);
		analysisTool = getAnalysisToolFromQuery(query);
		return super.process(query);
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalFindingsDescription getElement(String elementName, HttpQuery query) throws StorageException {
		// The lookup uses the name the base class passes in, while delete works with the element's
		// type id.
		return storageIndex.getDescription(elementName);
	}

	/** Returns the names of all stored descriptions. */
	protected String[] listElementNames() throws StorageException {
		// Names follow the index's list order, and an empty index yields an empty array.
		List<ExternalFindingsDescription> descriptions = storageIndex.getDescriptions();
		int size = descriptions.size();
		String[] names = new String[size];
		for (int i = 0; i < size; i++) {
			names[i] = descriptions.get(i).getName();
		}
		return names;
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalFindingsDescription[] listElements() throws StorageException {
		List<ExternalFindingsDescription> descriptions = storageIndex.getDescriptions();
		return descriptions.toArray(new ExternalFindingsDescription[descriptions.size()]);
	}

	/** Retrieves {@link EAnalysisTool} from query. */
	protected EAnalysisTool getAnalysisToolFromQuery(HttpQuery query) throws BadRequestException {
		// A missing parameter defaults to CUSTOM, and the given name is matched ignoring case.
		String paramaterValue = query.getStringParameter(ANALYSIS_TOOL_PARAMETER,
				EAnalysisTool.CUSTOM.name());

		EAnalysisTool tool = EnumUtils.valueOfIgnoreCase(EAnalysisTool.class, paramaterValue);
		// Tools outside CUSTOM_FINDINGS_TOOLS are answered with a bad request before any element
		// hook runs.
		if (!EAnalysisTool.CUSTOM_FINDINGS_TOOLS.contains(tool)) {
			throw new BadRequestException("The analysis tool " + tool + " is not supported as an external tool for "
					+ "custom findings.");
		}
		return tool;
	}

	/** Checks the permission for listing all elements. */
	protected void checkGetAllPermissions() throws UnauthorizedException {
		// Every check uses the same schema-edit permission, so reading descriptions needs the same
		// right as changing them.
		getPermissions().checkEditExternalFindingsSchema();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkGetPermissions(ExternalFindingsDescription element) throws UnauthorizedException {
		getPermissions().checkEditExternalFindingsSchema();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkDeletePermissions(ExternalFindingsDescription element) throws UnauthorizedException {
		getPermissions().checkEditExternalFindingsSchema();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkEditPermissions(ExternalFindingsDescription oldElement) throws UnauthorizedException {
		getPermissions().checkEditExternalFindingsSchema();
	}

	/** Checks the permission for creating elements. */
	protected void checkCreatePermissions() throws UnauthorizedException {
		getPermissions().checkEditExternalFindingsSchema();
	}

	/** {@inheritDoc} */
	@Override
	protected void createPermissions(ExternalFindingsDescription newElement) {
		// no permissions to create
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(ExternalFindingsDescription elementToDelete, HttpQuery query) throws
			StorageException {
		// Deletion goes by type id, not by the name that getElement looks up.
		storageIndex.deleteDescription(elementToDelete.getTypeId());
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(ExternalFindingsDescription oldElement, ExternalFindingsDescription newElement,
								 HttpQuery query)
			throws ServiceException, StorageException {
		String typeId = newElement.getTypeId();
		// An update needs a non-empty type id that equals the stored element's type id, so an
		// update can never move a description to another type id.
		if (typeId == null || StringUtils.isEmpty(typeId)) {
			throw new BadRequestException("Provide type id for finding description.");
		} else if (!oldElement.getTypeId().equals(newElement.getTypeId())) {
			throw new BadRequestException("Inconsistent type ids.");
		}

		try {
			// An IO failure while storing becomes an internal service error, and the message
			// manager is then not reinitialized.
			storageIndex.storeDescriptions(Arrays.asList(newElement));
		} catch (IOException e) {
			throw new InternalServiceException("Could not save description", e);
		}

		// All descriptions are read back after storing, so the manager for the tool resolved in
		// process sees the new version alongside the rest.
		ExternalAnalysisToolMessageManager.initializeMessageManagerFor(analysisTool, storageIndex.getDescriptions());
	}

	/** {@inheritDoc} */
	@Override
	protected void createElement(ExternalFindingsDescription newElement, HttpQuery query)
			throws ServiceException, StorageException {
		try {
			// Unlike update, create stores the element without checking its type id.
			storageIndex.storeDescriptions(Arrays.asList(newElement));
		} catch (IOException e) {
			throw new InternalServiceException("Could not save description", e);
		}

		ExternalAnalysisToolMessageManager.initializeMessageManagerFor(analysisTool, storageIndex.getDescriptions());
	}

}
