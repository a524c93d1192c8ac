/*
 * Returns the recorded change history of one dashboard, addressed by the qualified name that
 * follows the leading slash of the request target. process reads the raw dashboards store together
 * with its schema entry. It asks HistoryUtils for every version in a wide timestamp range. It then
 * checks read access against the last version in the list and serializes the whole list as the
 * response.
 */
package com.melnevo.service.dashboard;

import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.EDashboardAccessRight;

import java.util.List;

import org.solmerio.engine.index.shared.HistoryEntry;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Service for obtaining the change history of a dashboard. */
@ASolmeRioService(
		id = "dashboard-history", scopes = { ESolmeRioServiceScope.GLOBAL },
		type = { ESolmeRioServiceType.WEB_UI })
@ASolmeRioServiceDoc(description = "Service for obtaining the change history of a dashboard.")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.GET,
		returnValue = "List<HistoryEntry<DashboardDescriptor>>",
		description = "Returns the history of dashboard changes for the dashboard given after the slash. "
				+ "The JSON descriptor is not contained in the returned data to save communication bandwidth.")
public class DashboardHistoryService extends DashboardServiceBase {

	/** {@inheritDoc} */
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {

		// The schema entry and the raw store of "dashboards" are both needed because the history
		// is read straight from the store, not through a DashboardIndex instance.
		SchemaEntry fullSchemaEntry = getGlobalStorageSystem().getSchema().getEntry("dashboards");
		IStore rawStore = openStoreGlobal("dashboards", DashboardIndex.class);

		// Example: the target "/alice/Overview" gives "alice/Overview"; a name without a slash
		// fails the assertion before any history is read.
		String dashboardName = StringUtils.stripPrefix(query.getTarget(), "/");
		CCSMAssert.isTrue(dashboardName.contains("/"), "Expected qualified dashboard name");
		// The range runs from 1 to Long.MAX_VALUE - 1, which spans all timestamps except the two
		// extreme values.
		List<HistoryEntry<DashboardDescriptor>> dashboardHistory = HistoryUtils.getEntryHistory(dashboardName,
				DashboardDescriptor.class, 0L + 1, Long.MAX_VALUE - 1, rawStore, fullSchemaEntry);

		// A null result and an empty result are both reported as not found, so the caller gets the
		// same error in either case.
		if (dashboardHistory == null || dashboardHistory.isEmpty()) {
			throw new ServiceNotFoundException("No dashboard of name " + dashboardName + " found!");
		}

		// Access is decided only by the descriptor of the last entry, so its owner and rights
		// govern whether all earlier versions are returned.
		DashboardDescriptor latest = CollectionUtils.getLast(dashboardHistory).getValue();
		checkDashboardAccess(latest, EDashboardAccessRight.READ);

		return serializeObjectToHttp(dashboardHistory, query);
	}

}
