/*
 * Answers which metrics a container view should hide when the user has not stored a preference. It
 * reads the required optionName parameter and looks that option up in the global user-options
 * index. Only when no value is stored and the name is one of the two container metric visibility
 * options does it compute hidden names from the metric schema at the requested path. All other
 * cases return a serialized empty list.
 */
package com.melnevo.ui.code;

import com.melnevo.index.option.UserOptionIndex;
import com.melnevo.ui.option.CodeContainerVisibleMetricsOption;

import java.util.List;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Returns the metrics that are hidden by default.
 */
@ASolmeRioService(id = "default-hidden-metrics", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the metrics that are hidden by default.")
public class DefaultHiddenMetricsService extends ResourceServiceBase {

	/** Name of the parameter with the index option name. */
	private static final String OPTION_NAME_PARAMETER = "optionName";

	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws ServiceException, StorageException {
		// A missing optionName parameter is rejected here, before any index access.
		query.requireParameter(OPTION_NAME_PARAMETER);

		String optionName = query.getStringParameter(OPTION_NAME_PARAMETER);

		@SuppressWarnings("unchecked")
		UserOptionIndex optionIndex = openIndexGlobal(
				"user-options",
				UserOptionIndex.class, null);

		IOption option = optionIndex.getValue(optionName);

		// A stored value takes precedence, so defaults are only computed for the two known option
		// names and only when the user has saved nothing.
		if (option == null && (
				optionName.equals("code.container.metrics.visibility") ||
				optionName.equals("architecture.container.metrics.visibility"))) {

			return calculateHiddenMetrics(uniformPath);
		}

		// Any other option name, or an existing stored value, yields an empty list, meaning
		// nothing is hidden by default.
		return serializeObjectToHttp(CollectionUtils.emptyList(), query);
	}

	/** Calculates the names of the metrics that are not visible by default. */
	private List<String> calculateHiddenMetrics(String uniformPath) throws StorageException {
		MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath);

		// Every schema entry whose name is absent from the default-visible set is kept. For
		// entries A, B and C where only A is default-visible, the result is [B, C], in schema
		// order.
		return CollectionUtils.filterAndMap(schema.getEntries(), e ->
						!CodeContainerVisibleMetricsOption.DEFAULT_VISIBLE_METRICS.contains(e.getName()),
				MetricDirectorySchemaEntry::getName
		);
	}
}
