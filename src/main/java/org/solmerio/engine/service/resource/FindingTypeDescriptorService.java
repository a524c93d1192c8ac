package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns the description of the finding type given by the parameters
 * {@value #CATEGORY_PARAMETER} and {@value #NAME_PARAMETER}, from the project's
 * findings schema. Registered under {@code finding-type-descriptor} (found by
 * the service scan).
 */
@ASolmeRioService(id = "finding-type-descriptor", scopes = { ESolmeRioServiceScope.PROJECT })
public class FindingTypeDescriptorService extends SolmeRioServiceBase {

	/** The parameter of the finding category. */
	private static final String CATEGORY_PARAMETER = "category";

	/** The parameter of the finding type name. */
	private static final String NAME_PARAMETER = "name";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkReadCurrentProject();
		String category = query.getStringParameter(CATEGORY_PARAMETER);
		String name = query.getStringParameter(NAME_PARAMETER);
		if (category == null || name == null) {
			throw new BadRequestException(
					"The parameters " + CATEGORY_PARAMETER + " and " + NAME_PARAMETER + " are required");
		}
		FindingTypeDescription description = openIndexInProject(FindingsSchemaIndex.INDEX_NAME,
				FindingsSchemaIndex.class, determineHistoryOption(query)).getFindingsSchema()
				.getFindingType(category, name);
		if (description == null) {
			throw new ServiceNotFoundException("No finding type " + name + " in category " + category);
		}
		return serializeObjectToHttp(description, query);
	}
}
