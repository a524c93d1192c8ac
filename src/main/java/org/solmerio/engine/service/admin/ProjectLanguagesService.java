/*
 * Answers a GET with the languages of a project named by its id or alias. The project index
 * resolves the parameter to project info. An unknown project and one the user may not read both
 * raise the same not-found error, so the caller cannot tell them apart. The languages then come
 * from the analysis profile embedded in the project configuration, read through the root storage
 * provider, and are sent back as an array.
 */
package org.solmerio.engine.service.admin;

import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Returns the languages of the project given by parameter {@code project} (id or alias): those
 * of the analysis profile that its configuration embeds.
 */
@ASolmeRioService(id = "project-languages", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Returns the languages of a project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ELanguage[]", description = "Returns the languages of the project's analysis profile.")
@ASolmeRioServiceParameterDoc(name = "project", description = "The id or alias of the project.")
public class ProjectLanguagesService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		// A missing parameter fails here, before any index is opened.
		query.requireParameter("project");
		String project = query.getStringParameter("project");
		// The result is null for an unknown id or alias. Later steps use its canonical id, not the
		// given text.
		ProjectInfo projectInfo = openGlobalIndex(ProjectIndex.class, null).resolveProject(project);
		if (projectInfo == null || !getPermissions().mayReadProject(projectInfo.getId())) {
			throw new ServiceNotFoundException("Project " + project + " not found");
		}
		// The languages are converted to ELanguage[] to match the documented return value. The
		// configuration is looked up by project id even when the caller gave an alias.
		return serializeObjectToHttp(CollectionUtils.toArray(ProjectConfigurationUtils.getProjectConfiguration(
				projectInfo.getId(), getServiceInfo().getRootStorageSystemProvider()).getEmbeddedProfile()
				.getLanguages(), ELanguage.class), query);
	}
}
