package org.solmerio.engine.service.resource;

import java.util.List;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns the metric history of the element following the slash (as the
 * {@link MetricHistoryService}, with the same parameters) as a CSV file: one
 * line per point in time, one column per metric of the schema. Registered
 * under {@code metric-history-csv/} (found by the service scan).
 */
@ASolmeRioService(id = "metric-history-csv/", scopes = { ESolmeRioServiceScope.PROJECT })
public class MetricHistoryCSVService extends SolmeRioServiceBase {

	/** The separator of the CSV columns. */
	private static final String SEPARATOR = ";";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkReadCurrentProject();
		String uniformPath = StringUtils.stripSuffix(query.getTarget(), "/");
		List<MetricTrendEntry> history = MetricHistoryService.getMetricHistory(query, uniformPath,
				getProjectStorageSystem(), getGlobalStorageSystem());
		MetricDirectorySchema schema = ResourceServiceBase.getMetricDirectorySchema(uniformPath,
				getProjectStorageSystem());

		StringBuilder csv = new StringBuilder("timestamp");
		for (int i = 0; i < schema.size(); i++) {
			csv.append(SEPARATOR).append(schema.getEntry(i).getName());
		}
		csv.append(StringUtils.LINE_SEPARATOR);
		for (MetricTrendEntry entry : history) {
			csv.append(entry.getTimestamp());
			for (Object value : entry.getValues()) {
				csv.append(SEPARATOR).append(value);
			}
			csv.append(StringUtils.LINE_SEPARATOR);
		}
		HttpResult result = new HttpResult(EMimeType.CSV, csv.toString());
		result.addFileDownloadHeader(StringUtils.getLastPart(uniformPath, '/') + "-metric-history", "csv");
		return result;
	}
}
