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
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for exporting Latex table for the given subprojects. Code metrics from these projects are gathered and
 * used in the generation of the table.
 * Projects requested: the specified project, the test sub project and
 * the application subproject.
 */
@ASolmeRioService(id = "latex-table-multiple-export", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for exporting a exporting Latex tables containing metrics for a given project as well as the corresponding test and application subprojects.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String", description = "Returns the Latex table for the specified projects.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "tableTypes", methods = EHttpMethod.GET, description = "The table types containing specific metrics. For possible values see Java enumeration EAuditExportTable. Table types are separated by comma in a list.", required = true),
		@ASolmeRioServiceParameterDoc(name = "language", methods = EHttpMethod.GET, description = "The language in which a table is created. For possible values see Java enumeration EAuditExportLanguage.", required = true),
		@ASolmeRioServiceParameterDoc(name = "application", methods = EHttpMethod.GET, description = "The project with corresponding application code.", required = true),
		@ASolmeRioServiceParameterDoc(name = "test", methods = EHttpMethod.GET, description = "The project with corresponding test code.", required = true),
		@ASolmeRioServiceParameterDoc(name = "all", methods = EHttpMethod.GET, description = "The project with test and application code combined.", required = true) })
public class LatexTableMultipleProjectsExportService extends LatexTableExportServiceBase {

	/**
	 * The project that contains all the application code. The application name is given as a service parameter.
	 */
	protected static final String APPLICATION_PROJECT_PARAMETER = "application";

	/**
	 * The project that contains all the test code of the "all" project. The test project name is given as a service parameter.
	 */
	protected static final String TEST_PROJECT_PARAMETER = "test";

	/**
	 * The project that contains all the (test and non-test) code.
	 * The name of the "all" project is given as a service parameter.
	 */
	protected static final String ALL_PROJECT_PARAMETER = "all";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {

		// All three project names are checked up front, so a missing one fails the request before
		// any project is read.
		requireParameters(query);

		// The language selects the texts written into the tables, including the project labels.
		EAuditExportLanguage language = getLanguage(query);

		String applicationProject = query.getStringParameter(APPLICATION_PROJECT_PARAMETER);
		String testProject = query.getStringParameter(TEST_PROJECT_PARAMETER);
		String allProject = query.getStringParameter(ALL_PROJECT_PARAMETER);

		// One table is produced per returned type, in the order of this list.
		List<EAuditExportTable> metrics = getAuditExportTableTypes(query);

		StringBuilder stringBuilder = new StringBuilder();

		for (EAuditExportTable metricName : metrics) {
			stringBuilder.append(
					getLatexTableForMulitpleProject(metricName, language, allProject, applicationProject, testProject));
			// Tables are separated by newline, space, newline, which differs from the "\n\n" used
			// by the single-project service.
			stringBuilder.append("\n \n");
		}
		return serializeObjectToHttp(stringBuilder.toString(), query);
	}

	/**
	 * Ensures that the parameters for the application, test and all projects are present.
	 *
	 * @throws BadRequestException
	 */
	private static void requireParameters(HttpQuery query) throws BadRequestException {
		// Each call rejects the request with a BadRequestException when its parameter is absent.
		query.requireParameter(APPLICATION_PROJECT_PARAMETER);
		query.requireParameter(TEST_PROJECT_PARAMETER);
		query.requireParameter(ALL_PROJECT_PARAMETER);
	}

	/**
	 * The table is generated here with the metric specified by the incoming query parameters.
	 *
	 * @param metricName         the type of metric contained by the table
	 * @param language           to set the texts written into the table
	 * @param applicationProject the code base in which the application code is stored
	 * @param testProject        the code base in which the test code is stored
	 * @param allProject         the code base in which test and application code are stored together
	 */
	private String getLatexTableForMulitpleProject(EAuditExportTable metricName, EAuditExportLanguage language,
			String allProject, String applicationProject, String testProject) throws StorageException,
			InternalServiceException {
		// Each accessor is labelled with a localized project-kind message, so table texts name the
		// project's role rather than its id.
		ProjectDataAccessor applicationProjectAccessor = getProjectDataAccessor(applicationProject,
				language.getMessage(EAuditMessageKey.APPLICATION_PROJECT));
		ProjectDataAccessor testProjectAccessor = getProjectDataAccessor(testProject,
				language.getMessage(EAuditMessageKey.TEST_PROJECT));
		ProjectDataAccessor allProjectAccessor = getProjectDataAccessor(allProject,
				language.getMessage(EAuditMessageKey.ALL_PROJECT));

		// Accessors are passed in the order all, application, test; swapping them attaches each
		// label to the wrong project's data.
		return getLatexTable(metricName, language, allProjectAccessor, applicationProjectAccessor, testProjectAccessor);
	}
}
