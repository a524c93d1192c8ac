/*
 * Serves the project's dependency data as a downloadable findings XML document. process returns an
 * empty report when the "dependencies" index is absent and otherwise hands off to the base class,
 * which opens the indexes and calls processQuery. processQuery builds the report from the type
 * index or the path index, depending on the types flag. serializeReport then writes that report to
 * bytes and attaches an XML download header named after the project.
 */
package org.solmerio.engine.service.architecture;

import java.io.ByteArrayOutputStream;

import org.solmerio.engine.commons.findings.FindingReport;
import org.solmerio.engine.commons.findings.xml.FindingReportIO;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.DependencyReportUtils;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Returns a report in findings.xml format containing all types/files and
 * dependencies as found by the architecture analysis.
 */
@ASolmeRioService(id = "dependency-report.xml", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "This service returns XML file containing all types/files "
		+ "and dependencies found by the architecture analysis")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "An XML file", description = "Returns types/files and "
		+ "dependencies as XML.")
public class DependencyReportService extends DependencyServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only "dependencies" is checked here. If it exists but "type-dependencies" does not, the
		// base class answers with its own serialized null instead of an empty report.
		if (!projectIndexExists("dependencies")) {
			return serializeReport(new FindingReport());
		}
		return super.process(query);
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult processQuery(HttpQuery query, DependencyListIndex pathDependencyIndex,
			TypeDependencyIndex typeDependencyIndex, HistoryAccessOption historyAccessOption, boolean types)
			throws StorageException {
		// The flag is the "types" query parameter read by the base class: true builds the report
		// from type-level dependencies, false from uniform-path dependencies.
		if (types) {
			return serializeReport(DependencyReportUtils.buildDependencyReport(typeDependencyIndex));
		} else {
			return serializeReport(DependencyReportUtils.buildDependencyReport(pathDependencyIndex));
		}
	}

	/** Serializes a dependency report as a findings.xml file. */
	private HttpResult serializeReport(FindingReport report) {
		// The whole report is buffered in memory before it is wrapped, so the response body is
		// produced in one piece.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FindingReportIO.writeReport(report, out);
		HttpResult result = new HttpResult(EMimeType.XML, out.toByteArray());
		// The download name is "dependency-report-" followed by the project name, with "xml"
		// passed separately as the extension.
		result.addFileDownloadHeader("dependency-report-" + getServiceInfo().getProjectName(), "xml");
		return result;
	}
}
