/*
 * Exports a project's audit data as a CSV download: one row per option of selected analysis
 * groups, plus fixed general, cloning, exception and comment metrics. process checks the audit
 * license, then initService loads the project data accessor and the embedded analysis profile into
 * fields that the row builders read. getProfileAndMetricsCSV resets the row list, fills it in
 * three passes, sorts it, and writes it through a bean writer whose header, field names and cell
 * processors line up by position. Because these are instance fields, initService must run before
 * getProfileAndMetricsCSV.
 */
package com.melnevo.service.audit;

import com.melnevo.service.audit.csv.AuditOptionAndMetricDataRow;
import com.melnevo.service.audit.latex.ProjectDataAccessor;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.supercsv.cellprocessor.ConvertNullTo;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.SuperCsvException;
import org.supercsv.io.CsvBeanWriter;
import org.supercsv.io.ICsvBeanWriter;
import org.supercsv.prefs.CsvPreference;

@ASolmeRioService(id = AuditDataExportService.HTTP_REQUEST_PREFIX, scopes = {
		ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A CSV file", description = "Service to download audit result data for export."

		+ "Result data is represented with a CSV file.")

public class AuditDataExportService extends AuditMetricServiceBase {

	/** Name of the service */
	public static final String HTTP_REQUEST_PREFIX = "audit-data-export";

	/** Name of the general quality indicator */
	private static final String GENERAL_INDICATOR = "General";
	/** Name of general group */
	private static final String GENERAL_GROUP = "General";
	/** Name of exception handling quality indicator */
	private static final String EXCEPTION_HANDLING_QUALITY_INDICATOR = "Exception Handling";
	/** Name of the exception catch group */
	private static final String EXCEPTION_CATCH_GROUP_NAME = "Catch";
	/** Name of the exception throw group */
	private static final String EXCEPTION_THROW_GROUP_NAME = "Throw";
	/** Use this to represent null values in the CSV output */
	static final String NO_VALUE = "<no value>";
	/** Static definition of CSV column headers and related property names */
	private static final String[] HEADER = new String[] { "Quality Indicator", "Analysis Group", "Option Name",
			"Option Value", "Metric Value" };
	/** Static definition of fields. Name is defined in AuditOptionAndMetricDataRow */
	private static final String[] FIELDS = new String[] { "qualityIndicator", "analysisGroup", "optionName",
			"optionValue", "metricValue" };
	/** AnalysisGroups we want to include */
	private static final Set<String> GROUP_NAMES = new HashSet<>();

	static {
		// Exact, case-sensitive names of the analysis groups to export; a group of a quality
		// indicator whose name is not listed here is skipped in addRowsForQualityIndicator.
		GROUP_NAMES.add("Comment completeness");
		GROUP_NAMES.add("Cloning");
		GROUP_NAMES.add("File Size");
		GROUP_NAMES.add("Method Length");
		GROUP_NAMES.add("Nesting Depth");
	}

	/** Cell processors for the CSV columns, converting potential null values */
	private final CellProcessor[] processors = { new NotNull(), new NotNull(), new NotNull(),
			new ConvertNullTo(NO_VALUE), new ConvertNullTo(NO_VALUE) };

	/** Accesses data of the project */
	private ProjectDataAccessor projectDataAccessor;

	/** The analysis profile */
	private AnalysisProfile analysisProfile;

	/** List of rows storing information on the metrics and audit */
	private ArrayList<AuditOptionAndMetricDataRow> rows;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Without an audit license the service reports itself as not found, before any project
		// data is opened.
		if (!LicenseManager.getInstance().isAuditLicensed()) {
			throw new ServiceNotFoundException("Audit support not licensed!");
		}

		// Must run before the CSV is built, since the row builders read projectDataAccessor and
		// analysisProfile.
		initService(getServiceInfo().getProjectName());
		HttpResult httpResult = new HttpResult(EMimeType.PLAIN, getProfileAndMetricsCSV());
		// For a project named "p" the download is named "p-audit-data" with a csv extension.
		httpResult.addFileDownloadHeader(getServiceInfo().getProjectName() + "-audit-data", "csv");
		return httpResult;
	}

	/** Initialize Service */
	private void initService(String projectName) throws StorageException {
		// The accessor reads the head of the project's default branch, not the history option of
		// the request.
		this.projectDataAccessor = getProjectDataAccessor(projectName);
		this.analysisProfile = getAnalysisProfile(getProjectStorageSystem());
	}

	/** Returns a CSV as String */
	public String getProfileAndMetricsCSV() throws StorageException, InternalServiceException {
		// A fresh list per call, so repeated calls on the same instance do not accumulate rows.
		this.rows = new ArrayList<>();

		addGeneralProjectMetrics();
		addIndexedMetrics();
		addAdditionalMetrics();

		// Rows are added in a fixed order but written in the natural order of
		// AuditOptionAndMetricDataRow, so insertion order does not decide the CSV order.
		Collections.sort(rows);

		return createCSV();
	}

	/** Method to add a new row in rows */
	private void addRowFor(String qualityIndicator, String analysisGroup, String optionName, String optionValue,
			Object metricValue) {
		rows.add(new AuditOptionAndMetricDataRow(qualityIndicator, analysisGroup, optionName, optionValue, metricValue));
	}

	/**
	 * Method to add a row for which there is no optionValue.
	 */
	private void addRowFor(String qualityIndicator, String analysisGroup, String optionName, Object metricValue) {
		// Passes null as the option value, which the CSV processors write as NO_VALUE.
		rows.add(
				new AuditOptionAndMetricDataRow(qualityIndicator, analysisGroup, optionName, null, metricValue));
	}

	private void addRowForGeneralMetric(String optionName)
			throws InternalServiceException, AssertionError {
		Object metricValue = projectDataAccessor.getMetricValue(optionName);
		// Numbers are truncated to int, so 12.7 becomes 12; a value of any other type fails the
		// assertion.
		if (metricValue instanceof Number) {
			addRowFor(GENERAL_INDICATOR, GENERAL_GROUP, optionName, ((Number) metricValue).intValue());
		} else {
			CCSMAssert.fail("General metric value has type " + metricValue.getClass()
					+ " instead of the expected type Number.");
		}
	}

	private void addRowForCommentMetric(String optionName, Object metricValue) {
		addRowFor("Documentation", "Comment completeness", optionName, metricValue);
	}

	private void addRowForExceptionMetric(String analysisGroup, String optionName, Object metricValue) {
		addRowFor(EXCEPTION_HANDLING_QUALITY_INDICATOR, analysisGroup, optionName, metricValue);
	}

	private void addRowForCloningMetric(String optionName, Object metricValue) {
		addRowFor("Code Duplication", "Cloning", optionName, metricValue);
	}

	/** Add general metrics of the project */
	private void addGeneralProjectMetrics()
			throws InternalServiceException, AssertionError {
		// General metrics are looked up by these display names, and each value must be numeric.
		addRowForGeneralMetric("Files");
		addRowForGeneralMetric("Lines of Code");
		addRowForGeneralMetric("Source Lines of Code");
	}

	/** Adds all indexed metrics */
	private void addIndexedMetrics()
			throws InternalServiceException, AssertionError {
		// Only the project's embedded profile drives these rows; its groups are filtered in
		// addRowsForQualityIndicator.
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			addRowsForQualityIndicator(qualityIndicator);
		}
	}

	/** Adds metrics that come from projects index and aren't part of any profile */
	private void addAdditionalMetrics()
			throws StorageException, AssertionError {
		// These rows carry fixed indicator and group names and are added whatever the analysis
		// profile holds; a null value is written as NO_VALUE.
		addAdditionalCloningMetrics();
		addAdditionalExceptionMetrics();
		addAdditionalCommentMetrics();
	}

	private void addAdditionalCommentMetrics()
			throws StorageException, AssertionError {
		addRowForCommentMetric("Task age median by months", projectDataAccessor.getTaskAgeMedianByMonths());
		addRowForCommentMetric("Mean task age by months", projectDataAccessor.getMeanTaskAgeByMonths());
		addRowForCommentMetric("Copyright Completeness",
				projectDataAccessor.getNumberOfCopyrightCompletenessFindings());
	}

	private void addAdditionalExceptionMetrics()
			throws StorageException, AssertionError {
		addRowForExceptionMetric(GENERAL_GROUP, "Custom exceptions",
				projectDataAccessor.getNumberOfCustomExceptions());
		addRowForExceptionMetric(EXCEPTION_CATCH_GROUP_NAME, "Files with high level catch",
				projectDataAccessor.getNumberOfFilesWithHighLevelCatch());
		addRowForExceptionMetric(EXCEPTION_THROW_GROUP_NAME, "Files with high level throws",
				projectDataAccessor.getNumberOfFilesWithHighLevelThrows());
		addRowForExceptionMetric(EXCEPTION_CATCH_GROUP_NAME, "Empty Catch Blocks",
				projectDataAccessor.getNumberOfEmptyCatchBlocks());
	}

	private void addAdditionalCloningMetrics()
			throws StorageException {
		addRowForCloningMetric("Longest Clone", projectDataAccessor.getLongestCloneMetric());
		addRowForCloningMetric("Most Clone Instances", projectDataAccessor.getMostFrequentCloneMetric());
		addRowForCloningMetric("Clones", projectDataAccessor.getNumberOfClones());
		addRowForCloningMetric("Most frequent clone", projectDataAccessor.getMostFrequentCloneMetric());
	}

	/**
	 * Iterates over all analysis groups for the given quality indicator and adds
	 * the rows
	 */
	private void addRowsForQualityIndicator(QualityIndicator qualityIndicator)
			throws InternalServiceException, AssertionError {
		for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
			if (GROUP_NAMES.contains(analysisGroup.getName())) {
				addRowsForAnalysisGroup(qualityIndicator, analysisGroup);
			}
		}
	}

	/**
	 * Adds a new row for every option. Fill optionValue and metricValue if they
	 * exist. Fill only the optionName if neither exist.
	 */
	private void addRowsForAnalysisGroup(
			QualityIndicator qualityIndicator, AnalysisGroup analysisGroup)
			throws InternalServiceException, AssertionError {
		for (String optionName : analysisGroup.getOptionNames()) {
			// When the metric schema has no value for the option, the row still lists the option
			// and its configured value, with a null metric written as NO_VALUE.
			if (projectDataAccessor.metricSchemaHasValue(optionName)) {
				addRowFor(qualityIndicator.getName(), analysisGroup.getName(), optionName,
						analysisGroup.getOptionValue(optionName),
						projectDataAccessor.getMetricValue(optionName));
			} else {
				addRowFor(qualityIndicator.getName(), analysisGroup.getName(), optionName,
						analysisGroup.getOptionValue(optionName), null);
			}
		}
	}

	/** Creates a CSV from the rows */
	private String createCSV() throws InternalServiceException {
		StringWriter stringWriter = new StringWriter();
		// The try-with-resources closes the writer before toString below, so all buffered output
		// reaches the StringWriter; EXCEL_PREFERENCE sets quoting and separators.
		try (ICsvBeanWriter beanWriter = new CsvBeanWriter(stringWriter, CsvPreference.EXCEL_PREFERENCE)) {
			// HEADER, FIELDS and processors are matched by position: for example, the second
			// column "Analysis Group" is read from the analysisGroup property and must not be
			// null.
			beanWriter.writeHeader(HEADER);
			for (AuditOptionAndMetricDataRow csvBean : rows) {
				// A null quality indicator, group or option name fails its NotNull processor, and
				// the resulting SuperCsvException is wrapped as an internal service error.
				beanWriter.write(csvBean, FIELDS, processors);
			}
		} catch (IOException | SuperCsvException e) {
			throw new InternalServiceException(e);
		}

		return stringWriter.toString();
	}

	/** Get the analysis profile */
	private static AnalysisProfile getAnalysisProfile(
			SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		// Reads the project configuration from the meta index with a null history option and
		// returns its embedded analysis profile.
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);

		return projectConfiguration.getEmbeddedProfile();
	}

}
