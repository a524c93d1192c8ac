package com.melnevo.service.dashboard;

import com.melnevo.service.project.ProjectsState;

import java.util.ArrayList;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Provides the most up-to-date information about completed and currently-analyzed projects in a perspective context
 * for dashboards
 */
@ASolmeRioService(id = "perspective-context", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides the most up-to-date information about completed and " +
		"currently-analyzed projects " +
		"in a perspective context for dashboards")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "PerspectiveContext",
		description = "Returns the most up-to-date information about completed and " +
				"currently-analyzed projects in a perspective context for dashboards.")
public class PerspectiveContextService extends SolmeRioServiceBase {

	/** The Http handler will dispatch request to this. */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {

		/* fetches all the information */
		// Only the project states are filled in. Every other constructor argument below is null
		// or empty, so clients of this service receive only project data.
		ProjectsState projectsState = PerspectiveContextUtils.getProjectsState(info);

		/* returns the perspective context */
		return serializeObjectToHttp(new PerspectiveContext(null, projectsState, new ArrayList<>(), null, null, null,
				null, null, null, null, null), query);
	}


}
