package com.melnevo.service.external.input;

import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.lib.commons.collections.CaseInsensitiveMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Import service to only extract path, line and text of the findings from the
 * incoming data.
 */
@ASolmeRioService(id = "add-external-findings", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description =
		"Service for importing external findings. To use this service, a "
				+ "client first obtains a session ID by using the GET method. Next the client uploads one or more results using the PUT method."
				+ " Finally, the session is closed using the POST method. To delete/abort a pending session, use DELETE. Alternatively, the "
				+ SessionBasedExternalResultsImportServiceBase.SKIP_SESSION_PARAMETER + " parameter can be used, to achieve all of this in one step.")

public class SimpleExternalFindingImportService extends SessionBasedExternalResultsImportServiceBase {

	// Finding messages longer than this many characters are cut to this length.
	private final static int FINDING_MESSAGE_LENGTH_THRESHOLD = 2000;

	@Override
	protected ExternalAnalysisImportInfos getImportInfos(HttpQuery query) throws ServiceException, StorageException {

		// convert JSON body to objects
		ExternalFindingFileData[] findingData = parseObjectFromHttpWithNullCheck(
				query, ExternalFindingFileData[].class);

		// validate
		validateData(findingData);
		// Paths are matched against the files on the resolved normal branch at the artificial
		// commit's timestamp.
		CommitDescriptor commit = resolveArtificialToNormalBranchName(getArtificialCommit(query));
		PathLookupIndex lookupIndex = openProjectIndex(PathLookupIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));

		ExternalAnalysisToolMessageManager messageManager;
		try {
			ExternalFindingsGroupDescriptionIndex index = getGlobalStorageSystem()
					.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);

			// The category name of every finding in this upload comes from this manager, which is
			// built for the custom tool from the global group descriptions.
			messageManager = ExternalAnalysisToolMessageManager.getInstance(EAnalysisTool.CUSTOM, index.getDescriptions());

		} catch (StorageException e) {
			throw new InternalServiceException("Could not get custom findings manager.", e);
		}

		// transform
		return createExternalAnalysisImportInfos(findingData, lookupIndex, messageManager);
	}

	/** Builds the import infos, merging uploads that resolve to the same path. */
	private ExternalAnalysisImportInfos createExternalAnalysisImportInfos(ExternalFindingFileData[] findingData, PathLookupIndex lookupIndex, ExternalAnalysisToolMessageManager messageManager)
			throws StorageException, BadRequestException {
		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos();
		// Keys are case-insensitive, so "src/A.java" and "src/a.java" share one entry. Only the
		// first entry is added to infos, and the findings of later entries are merged into it.
		CaseInsensitiveMap<ExternalAnalysisImportInfoFindings> resultsByPath = new CaseInsensitiveMap<>();

		for (ExternalFindingFileData externalFindingFileData : findingData) {
			String uploadedPath = externalFindingFileData.getPath();
			// try to lookup the best matching path for the uploaded one in the commit
			Optional<String> lookedupPath = lookupIndex.lookupBestMatchForPath(uploadedPath, getLogger());

			// If we find the path in the index, we use that (to have the correct casing, etc.)
			String path = lookedupPath.orElse(uploadedPath);

			List<DetachedFinding> findings = getFindings(messageManager, externalFindingFileData, path);

			ExternalAnalysisImportInfoFindings importInfo = new ExternalAnalysisImportInfoFindings(path, findings, externalFindingFileData.getContent());
			if (resultsByPath.containsKey(path)) {
				getLogger().warn("Received multiple uploads for '" + path + "' (Report path: " + uploadedPath + "). Same report uploaded twice or maybe the paths only differ in casing? Attempting to merge findings.");
				resultsByPath.get(path).mergeFindings(importInfo);
			} else {
				infos.addInfo(importInfo);
				resultsByPath.put(path, importInfo);
			}
		}
		return infos;
	}

	/**
	 * Returns a list of DetachedFindings based on the finding data given in the request body.
	 *
	 * @throws BadRequestException if the finding data is malformed or incomplete.
	 */
	public List<DetachedFinding> getFindings(ExternalAnalysisToolMessageManager messageManger, ExternalFindingFileData externalFindingFileData, String path) throws BadRequestException {
		List<DetachedFinding> findings = new ArrayList<>();
		for (ExternalFindingData externalFindingData : externalFindingFileData.getFindings()) {
			// Null entries are skipped with a warning instead of failing the whole upload.
			if (externalFindingData != null) {
				findings.add(createFinding(path, externalFindingData, messageManger));
			} else {
				getLogger().warn("Unexpected external finding null.");
			}
		}
		return findings;
	}

	/** Validates each uploaded file entry. */
	private static void validateData(ExternalFindingFileData[] findingData) throws BadRequestException {
		for (ExternalFindingFileData data : findingData) {
			data.validate();
		}
	}

	/**
	 * Creates a new DetachedFinding from finding data given by a third party tool.
	 *
	 * @param externalFindingData Contains the finding information
	 * @param messageManger       Provides the finding category name
	 * @throws BadRequestException if the finding data is malformed or incomplete.
	 */
	private static DetachedFinding createFinding(String path, ExternalFindingData externalFindingData, ExternalAnalysisToolMessageManager messageManger) throws BadRequestException {
		checkTypeIdAndMessagePresent(externalFindingData);

		ElementLocation location;
		// Location precedence is: both offsets, then start line, then identifier, then the whole
		// file. If only one offset is given, the line-based branches are used.
		if (externalFindingData.getEndOffset() != null && externalFindingData.getStartOffset() != null) {
			location = new TextRegionLocation(path, path,
					externalFindingData.getStartOffset(),
					externalFindingData.getEndOffset(),
					handleNull(externalFindingData.getStartLine()),
					handleNull(externalFindingData.getEndLine()));
		} else if (externalFindingData.getStartLine() != null) {
			Integer endLine = externalFindingData.getEndLine();
			if (endLine == null) {
				endLine = externalFindingData.getStartLine();
			}
			// Offsets of -1 mark a region given only by lines. A missing end line makes it a
			// single line, for example start 12 and no end gives lines 12 to 12.
			location = new TextRegionLocation(path, path, -1, -1, externalFindingData.getStartLine(),
					endLine);
		} else if (!StringUtils.isEmpty(externalFindingData.getIdentifier())) {
			// An empty identifier counts as absent.
			location = new QualifiedNameLocation(externalFindingData.getIdentifier(), path,
					path);
		} else {
			location = new ElementLocation(path, path);
		}

		return createFinding(externalFindingData, location, messageManger);
	}

	/**
	 * Create the actual finding to add. Also trims the message to {@link #FINDING_MESSAGE_LENGTH_THRESHOLD}.
	 */
	public static DetachedFinding createFinding(ExternalFindingData externalFindingData, ElementLocation location, ExternalAnalysisToolMessageManager messageManger) {
		// This overload does not check the message itself; it must be non-null. The path-based
		// createFinding ensures this first. A 2,500-character message keeps its first 2,000
		// characters, and shorter messages are unchanged.
		String message = externalFindingData.getMessage().substring(0,
				Math.min(externalFindingData.getMessage().length(), FINDING_MESSAGE_LENGTH_THRESHOLD));
		return new DetachedFinding(externalFindingData.getFindingTypeId(), messageManger.getFindingCategoryName(),
				message, location, externalFindingData.getAssessment());
	}

	/**
	 * Checks that the typeId and message are filled. If they are missing, a
	 * {@link BadRequestException} is thrown.
	 */
	private static void checkTypeIdAndMessagePresent(ExternalFindingData externalFindingData)
			throws BadRequestException {
		// One incomplete finding fails the whole request with BadRequestException.
		if (StringUtils.isEmpty(externalFindingData.getFindingTypeId()) ||
				StringUtils.isEmpty(externalFindingData.getMessage())) {
			throw new BadRequestException("Finding data is not complete: " + externalFindingData);
		}
	}

	// A missing line becomes 0 when only the offsets locate the finding.
	private static int handleNull(Integer line) {
		if (line == null) {
			return 0;
		}
		return line;
	}

}
