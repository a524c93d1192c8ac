package org.solmerio.engine.service.resource;

import java.util.Collections;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns the {@link EResourceType} of the uniform path following the slash:
 * a file if the project holds an element of that path, a container if it
 * holds elements below it. Registered under {@code resource-type/} (found by
 * the service scan).
 */
@ASolmeRioService(id = "resource-type/", scopes = { ESolmeRioServiceScope.PROJECT })
public class ResourceTypeService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkReadCurrentProject();
		return serializeObjectToHttp(determineResourceType(query.getTarget(), determineHistoryOption(query)),
				query);
	}

	/** Determines the resource type of the path. */
	protected EResourceType determineResourceType(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			return openIndexInProject(IssueMetricIndex.INDEX_NAME, IssueMetricIndex.class, historyAccessOption)
					.getResourceTypeForPath(uniformPath);
		}
		TokenElementIndex index = IndexUtils.openTokenElementIndex(getProjectStorageSystem(), historyAccessOption);
		if (!index.getContainedKeys(Collections.singletonList(uniformPath)).isEmpty()) {
			return EResourceType.FILE;
		}
		String containerPrefix = StringUtils.isEmpty(uniformPath) ? "" : StringUtils.ensureEndsWith(uniformPath, "/");
		if (!index.getEntriesStartingWith(containerPrefix).isEmpty()) {
			return EResourceType.CONTAINER;
		}
		return EResourceType.UNKNOWN;
	}
}
