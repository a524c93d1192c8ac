package com.melnevo.service.findings;

import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.findings.calculation.FindingsSummaryCalculator;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns the number of findings by category, group and type id of the files at
 * or below the path after the slash, at the commit of parameter {@code t}, as
 * the comparison of instances reads them from a remote instance.
 */
@ASolmeRioService(id = "findings-summary", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the summary of the findings below a path.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<FindingsSummaryCategoryInfo>",
		description = "Returns the numbers of findings by category, group and type id below the path after the slash.")
public class FindingsSummaryService extends ResourceServiceBase {

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException {
		List<TrackedFinding> findings = new ArrayList<>();
		FindingsServiceUtils.getFindingsArchitectureAware(getProjectStorageSystem(), historyAccessOption, uniformPath,
				getLogger()).forEach((path, findingsForPath) -> findings.addAll(findingsForPath));
		return FindingsSummaryCalculator.createFindingsSummary(findings, false, getServiceInfo());
	}
}
