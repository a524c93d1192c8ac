/*
 * Answers a request for the current project with LaTeX metric tables: it reads the output language
 * and the requested table types from the query, builds one data accessor for the project, and
 * joins one table per requested type into a single string that is serialized as the response.
 */
package com.melnevo.service.audit;

import com.melnevo.service.audit.latex.ProjectDataAccessor;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for exporting Latex tables for the project.
 */
@ASolmeRioService(id = "latex-table-single-export", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Service for exporting Latex tables containing metrics for the project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String", description = "Returns the Latex table for the specified projects.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "tableTypes", methods = EHttpMethod.GET, description = "The table types containing specific metrics. For possible values see java enumeration EAuditExportTable. Table types are separated by comma in a list.", required = true),
		@ASolmeRioServiceParameterDoc(name = "language", methods = EHttpMethod.GET, description = "The language in which a table is created.", required = true) })
public class LatexTableSingleProjectExportService extends LatexTableExportServiceBase {
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		EAuditExportLanguage language = getLanguage(query);

		List<EAuditExportTable> metrics = getAuditExportTableTypes(query);

		StringBuilder stringBuilder = new StringBuilder();

		// The accessor is built once, outside the loop, and reused for every table; the project is
		// labelled with the application-project message text of the chosen language.
		ProjectDataAccessor accessor = getProjectDataAccessor(getServiceInfo().getProjectName(),
				language.getMessage(EAuditMessageKey.APPLICATION_PROJECT));

		for (EAuditExportTable metric : metrics) {
			// Each table is followed by two line breaks, so two table types give table, blank
			// line, table, blank line; an empty type list yields an empty string.
			stringBuilder.append(getLatexTable(metric, language, accessor)).append("\n\n");
		}

		return serializeObjectToHttp(stringBuilder.toString(), query);
	}
}
