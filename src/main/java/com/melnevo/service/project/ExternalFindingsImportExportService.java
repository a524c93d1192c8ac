/*
 * Serves the external findings descriptions and groups for the CUSTOM analysis tool. On GET it
 * returns them as a zip download, and on POST it replaces them from an uploaded zip. Both
 * directions are allowed only to callers who may edit the external findings schema. The two zip
 * entry names come from the same workspace-path lookups on both sides, so an exported archive can
 * be imported again. Export writes the index's descriptions and groups as JSON into an in-memory
 * zip. Import reads each entry from the upload in a separate pass, parses the JSON arrays and
 * stores them in the global index.
 */
package com.melnevo.service.project;

import com.melnevo.index.backup.BackupReader;
import com.melnevo.index.backup.BackupWriter;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.tools.ExternalAnalysisFindingsConfiguration;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for importing and exporting custom findings descriptions and groups.
 */
@ASolmeRioService(id = "import-export-external-findings-groups-descriptions",
			type = ESolmeRioServiceType.WEB_UI,
			scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for importing/exporting external findings groups or descriptions.")
@ASolmeRioServiceMethodDocs(
		{
				@ASolmeRioServiceMethodDoc(
						method = EHttpMethod.GET,
						returnValue = "The external findings groups and descriptions as a zip archive.",
						description = "Downloads external findings groups and descriptions as a zip archive"),
				@ASolmeRioServiceMethodDoc(
						method = EHttpMethod.POST,
						returnValue = "Redirects to the external findings page.",
						description = "Uploads external findings groups and/or descriptions put from a zip archive") })
public class ExternalFindingsImportExportService extends SolmeRioServiceBase {

	/**
	 * The anchor name to jump to on the external findings page after importing.
	 */
	private static final String EXTERNAL_FINDINGS_VIEW_ANCHOR = "external-findings-descriptions";
	/**
	 * The file name of the zip archive which users mostly see if they download it.
	 */
	public static final String FINDINGS_ZIP_FILE_NAME = "custom-findings-descriptions";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs before the index is opened and before dispatch, so a caller
		// without the permission fails here even with an unsupported HTTP method.
		getPermissions().checkEditExternalFindingsSchema();

		ExternalFindingsGroupDescriptionIndex index = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class,
				null);
		switch (query.getMethod()) {
		case GET:
			return exportExternalFindings(index);
		case POST:
			return importExternalFindings(query, index);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/** Downloads external findings configuration zip. */
	private static HttpResult exportExternalFindings(ExternalFindingsGroupDescriptionIndex index)
			throws StorageException, ServiceException {
		// The whole archive is built in memory. Closing a ByteArrayOutputStream has no effect, so
		// toByteArray still works after the zip stream has closed it.
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			saveFindingsAndMelnevoVersionToZipStream(index, outputStream);

			// The bytes are taken only after the zip stream has been closed. That close finishes
			// the archive, and bytes taken earlier would not form a complete zip.
			HttpResult result = new HttpResult(EMimeType.ZIP, outputStream.toByteArray());
			result.addFileDownloadHeader(FINDINGS_ZIP_FILE_NAME, "zip");
			return result;
		} catch (IOException e) {
			// An IOException becomes an HTTP 500 service error, while a StorageException from the
			// index passes through unchanged.
			throw new ServiceException("Could not create zip file for download", e, 500);
		}
	}

	/**
	 * Warning: closes the given outputStream
	 */
	private static void saveFindingsAndMelnevoVersionToZipStream(ExternalFindingsGroupDescriptionIndex index,
			OutputStream outputStream) throws FileNotFoundException, IOException, StorageException {
		// These workspace paths serve as the zip entry names, and importExternalFindings looks up
		// the same two paths. Changing one side alone would break re-importing an exported file.
		String customDescriptionsFileName = ExternalAnalysisFindingsConfiguration
				.getExternalFindingDescriptionsWorkspacePath(EAnalysisTool.CUSTOM);
		String customGroupsFileName = ExternalAnalysisFindingsConfiguration
				.getExternalFindingGroupsWorkspacePath(EAnalysisTool.CUSTOM);

		ZipOutputStream findingsZipOutputStream = new ZipOutputStream(outputStream);
		BackupWriter.writeByteArrayToZipFile(findingsZipOutputStream,
				StringUtils.stringToBytes(JsonUtils.serializeToJSON(index.getDescriptions())),
				customDescriptionsFileName);
		BackupWriter.writeByteArrayToZipFile(findingsZipOutputStream,
				StringUtils.stringToBytes(JsonUtils.serializeToJSON(index.getGroups())), customGroupsFileName);

		// Records the Melnevo version in the archive; the import in this class only reads the
		// two findings entries.
		BackupWriter.writeVersionEntry(findingsZipOutputStream);
		findingsZipOutputStream.close();
	}

	/** Uploads external findings config zip. */
	private HttpResult importExternalFindings(HttpQuery query, ExternalFindingsGroupDescriptionIndex index)
			throws InternalServiceException {
		// Only the first uploaded part is used. If the list is empty, get(0) throws
		// IndexOutOfBoundsException, which the catch below does not handle.
		List<LazyMultiPartContent> findingsMultipartInfos = HttpRequestUtils
				.getMultipartDataForParameterName("custom-findings-descriptions-file", query);

		try {
			String customDescriptionsFileName = ExternalAnalysisFindingsConfiguration
					.getExternalFindingDescriptionsWorkspacePath(EAnalysisTool.CUSTOM);
			String customGroupsFileName = ExternalAnalysisFindingsConfiguration
					.getExternalFindingGroupsWorkspacePath(EAnalysisTool.CUSTOM);

			InputStream inputStream = findingsMultipartInfos.get(0).asStream();

			// The first ZipInputStream can read the upload well past the descriptions entry.
			// Marking with the largest limit keeps everything read so far available, so reset can
			// return to the start for the second pass.
			inputStream.mark(Integer.MAX_VALUE);
			String descriptions = BackupReader.extractEntryAsString(new ZipInputStream(inputStream),
					customDescriptionsFileName);
			// Descriptions are stored before the groups are extracted. If reading or parsing the
			// groups fails, the new descriptions remain stored.
			saveDescriptions(descriptions, index);

			inputStream.reset();
			String groups = BackupReader.extractEntryAsString(new ZipInputStream(inputStream), customGroupsFileName);
			saveGroups(groups, index);

			// After a successful import, the result points to the external findings section of the
			// project page through this anchor.
			return redirectIfInteractive(query, "/project.html#" + EXTERNAL_FINDINGS_VIEW_ANCHOR);
		} catch (InternalServiceException | IOException e) {
			// Failures from either save method are wrapped again here, so callers always see the
			// same import message with the original cause attached.
			throw new InternalServiceException("Could not import findings", e);
		}
	}

	private static void saveDescriptions(String findingsJson, ExternalFindingsGroupDescriptionIndex index)
			throws InternalServiceException {
		try {
			// The entry must hold a JSON array of descriptions, and Arrays.asList only wraps the
			// parsed array before it is stored.
			ExternalFindingsDescription[] customFindingsDescriptions = JsonUtils.deserializeFromJson(findingsJson,
					ExternalFindingsDescription[].class);
			index.storeDescriptions(Arrays.asList(customFindingsDescriptions));

		} catch (SolmeRioException | IOException e) {
			throw new InternalServiceException(e);
		}
	}

	// Works like saveDescriptions but for groups: the entry must hold a JSON array, and parse or
	// index failures become InternalServiceException.
	private static void saveGroups(String findingsJson, ExternalFindingsGroupDescriptionIndex index)
			throws InternalServiceException {
		try {
			ExternalAnalysisGroup[] customFindingsGroups = JsonUtils.deserializeFromJson(findingsJson,
					ExternalAnalysisGroup[].class);
			index.storeGroups(Arrays.asList(customFindingsGroups));
		} catch (SolmeRioException | IOException e) {
			throw new InternalServiceException(e);
		}

	}
}
