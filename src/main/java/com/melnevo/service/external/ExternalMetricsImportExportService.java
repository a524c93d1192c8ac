/*
 * Moves custom external metric descriptions in and out as a zip archive through a web UI service.
 * GET builds the archive in memory from the JSON-serialized entries under a fixed entry path, adds
 * a version entry written by BackupWriter, and returns the result as a file download. POST reads
 * the uploaded multipart file, extracts that same JSON entry, validates the entries against all
 * analysis profiles, writes them, and then redirects when the call is interactive. Because both
 * directions use one entry path, an exported archive can be imported again.
 */
package com.melnevo.service.external;

import com.melnevo.index.backup.BackupReader;
import com.melnevo.index.backup.BackupWriter;
import com.melnevo.index.configuration.tools.CustomExternalMetricsConfiguration;
import com.melnevo.service.metrics.schema.GlobalMetricSchemaService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Download and upload metrics descriptions of external custom metrics.
 */
@ASolmeRioService(id = ExternalMetricsImportExportService.SERVICE_NAME, type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for importing/exporting external metrics.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "External metrics in a zip file", description = "Downloads external metrics as a zip file."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "Redirects to the external findings page.", description = "Uploads external metrics from zip file into Melnevo") })
public class ExternalMetricsImportExportService extends SolmeRioServiceBase {
	// The id under which the service is registered; the class annotation refers to it.
	public static final String SERVICE_NAME = "custom-metrics-import-export";
	// The multipart form field the uploaded archive must be sent under.
	public static final String METRICS_FILE_INPUT_PARAMETER = "metrics-descriptions-import-file";
	// Base name of the downloaded file; the "zip" extension is passed separately to
	// addFileDownloadHeader.
	private static final String EXPORT_FILE_NAME = "custom-metric-descriptions";
	// Page that interactive callers are sent to after a successful import.
	private static final String EXTERNAL_FINDINGS_VIEW_URL = "/project.html#external-metric-descriptions";

	/**
	 * Exports and imports metric descriptions from a zip file.
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		// Both import and export need the edit permission. It is checked before the method, so an
		// unauthorized request fails on permission even when its method is unsupported.
		getPermissions().checkEditExternalMetricsSchema();
		query.checkMethod(EHttpMethod.GET, EHttpMethod.POST);

		if (query.getMethod() == EHttpMethod.POST) {
			return importExternalMetrics(query);
		}

		// checkMethod has already rejected everything except GET and POST, so reaching this line
		// means GET.
		return exportExternalMetrics();
	}

	/**
	 * Exports the external metric descriptions as a zip file.
	 */
	private static HttpResult exportExternalMetrics() throws ServiceException {
		// The whole archive is buffered in memory, so its size grows with the number of stored
		// entries.
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

			// The helper closes the zip stream, which finishes the archive. The bytes are
			// therefore read only after it returns.
			saveMetricsAndMelnevoVersionToZipStream(outputStream);

			HttpResult result = new HttpResult(EMimeType.ZIP, outputStream.toByteArray());
			result.addFileDownloadHeader(EXPORT_FILE_NAME, "zip");
			return result;
		} catch (SolmeRioException | IOException e) {
			// Read and I/O failures both become a ServiceException with status 500.
			throw new ServiceException(e.getMessage(), e, 500);
		}
	}

	/**
	 * Serializes the external metric descriptions into a json file and add that file together with the currently used
	 * Melnevo version to the given output stream as a zip.
	 */
	private static void saveMetricsAndMelnevoVersionToZipStream(OutputStream outputStream)
			throws SolmeRioException, IOException {
		// Wraps the caller's stream. Closing this zip stream also closes the wrapped stream.
		ZipOutputStream findingsZipOutputStream =
				new ZipOutputStream(outputStream);

		// The stored entries are serialized to one JSON string and then converted to bytes.
		byte[] metricsAsBytes = StringUtils.stringToBytes(JsonUtils.serializeToJSON(
				CustomExternalMetricsConfiguration.getCustomExternalMetrics()));

		// Import reads exactly this entry path, so the two must stay identical for exported
		// archives to be importable.
		BackupWriter.writeByteArrayToZipFile(findingsZipOutputStream, metricsAsBytes,
				"custom-external-metrics/metric-entries.json");

		BackupWriter.writeVersionEntry(findingsZipOutputStream);

		// Closing writes the zip's trailing structures; without this step the buffered bytes would
		// not form a complete archive.
		findingsZipOutputStream.close();
	}

	/**
	 * Import external custom metric descriptions from the zip file {@link #METRICS_FILE_INPUT_PARAMETER} in the given
	 * {@link HttpQuery}
	 */
	private HttpResult importExternalMetrics(HttpQuery query) throws ServiceException {
		// Collects the uploaded parts sent under the import form field.
		List<LazyMultiPartContent> findingsMultipartInfos =
				HttpRequestUtils.getMultipartDataForParameterName(METRICS_FILE_INPUT_PARAMETER, query);

		try {
			// Only the first uploaded part for the field is read; any further parts are ignored.
			InputStream inputStream = findingsMultipartInfos.get(0).asStream();
			// Only the metrics JSON entry is pulled from the archive; the version entry written on
			// export is not read here.
			String metricsJson =
					BackupReader.extractEntryAsString(new ZipInputStream(inputStream),
							"custom-external-metrics/metric-entries.json");

			MetricSchemaChangeEntry[] schemaEntries =
					JsonUtils.deserializeFromJson(metricsJson, MetricSchemaChangeEntry[].class);

			List<AnalysisProfile> allProfiles = GlobalMetricSchemaService.getAllAnalysisProfiles(
					openGlobalIndex(AnalysisProfileIndex.class, null));
			ILogger logger = getLogger();
			// Validation against all profiles runs before the file is updated, so entries that
			// fail validation are never written.
			ExternalMetricsUtils.validateEntries(schemaEntries, allProfiles, logger, getServiceInfo());

			ExternalMetricsUtils.updateMetricsDescriptionFile(schemaEntries, logger);
			return redirectIfInteractive(query, EXTERNAL_FINDINGS_VIEW_URL);
		} catch (SolmeRioException | IOException e) {
			throw new ServiceException(e.getMessage(), e, 500);
		}
	}
}
