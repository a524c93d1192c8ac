package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of resource services that compare the element following the
 * slash between two points in time.
 */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "baseline", description = "The start of the time range: a timestamp, "
				+ "optionally prefixed by the name of the branch, followed by a colon."),
		@ASolmeRioServiceParameterDoc(name = "end", required = false, description = "The end of the time range, "
				+ "in the same form. Defaults to the head of the default branch.") })
public abstract class TimeRangeResourceServiceBase extends AnalysisAwareQueryBasedCachingService {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();
		String uniformPath = StringUtils.stripSuffix(query.getTarget(), "/");
		CommitDescriptor end = getEndCommit(query);
		Object result = processQuery(query, uniformPath, getBaselineCommit(query), end,
				IndexUtils.createReadHistoryAccessOption(end));
		if (result instanceof HttpResult) {
			return (HttpResult) result;
		}
		return serializeObjectToHttp(result, query);
	}

	/** {@inheritDoc} */
	@Override
	protected CommitDescriptor getBaselineCommit(HttpQuery query) throws StorageException, ServiceException {
		return TimeIntervalBasedServiceUtils.getBaselineCommit(query, this::openCommitDescriptorIndex);
	}

	/** {@inheritDoc} */
	@Override
	protected CommitDescriptor getEndCommit(HttpQuery query) throws StorageException, ServiceException {
		return TimeIntervalBasedServiceUtils.getEndCommit(query, this::openCommitDescriptorIndex);
	}

	/**
	 * Processes the query for the element between the start and end commit;
	 * the history access option reads the end commit. Returns the result
	 * object (serialized for the client) or an {@link HttpResult}.
	 */
	protected abstract Object processQuery(HttpQuery query, String uniformPath, CommitDescriptor start,
			CommitDescriptor end, HistoryAccessOption historyAccessOption) throws ServiceException, StorageException;
}
