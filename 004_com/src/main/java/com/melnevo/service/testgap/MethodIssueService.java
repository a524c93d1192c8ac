/*
 * Builds a CSV that lists, for each issue ID in the "issues" parameter and for an extra
 * "[no-issue]" entry, every assessed method with its location, last change, test gap state and a
 * link to the method. processCrossAnnotationQuery fills the three instance fields first and then
 * hands writeCsv to CsvServiceUtils as a callback, so writeCsv and createLink read state that the
 * query step must already have set. Each issue key maps both to its assessed data and to the
 * commit its request read the index at, and both maps are filled under the same keys.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.utils.CsvServiceUtils;
import com.melnevo.service.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.query.TgaNoIssueRequest;
import com.melnevo.service.testgap.query.TgaSingleIssueRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.supercsv.io.CsvListWriter;

/**
 * Returns the list of methods affected by the issues and the original issue information for each method.
 */
@ASolmeRioService(id = "tga-method-issue.csv", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Finds all methods changed in the context of the given issue IDs. " +
		"Returns these methods together with their test state and the issue IDs under which the changes were made as a CSV file.")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.GET,
		returnValue = "CSV file",
		description = "Downloads a CSV file with methods and their test state relative to the given issues.")
@ASolmeRioServiceParameterDoc(
		name = MethodIssueService.ISSUES_PARAMETER,
		required = true,
		description = "The IDs of the issues for which to retrieve information.")
public class MethodIssueService extends CrossAnnotationServiceBase {

	/** Issue parameter key. */
	public static final String ISSUES_PARAMETER = "issues";

	/**
	 * Read at the start of each query; may be null, in which case links start with the perspective
	 * page only.
	 */
	private String baseUrl;

	/**
	 * Keyed by issue ID plus "[no-issue]"; as a HashMap it gives rows grouped per issue, but with
	 * no fixed order between issues.
	 */
	private final Map<String, AssessedTgaData> assessedDataPerIssue = new HashMap<>();

	/**
	 * Holds the same keys as assessedDataPerIssue, so writeEntriesForMethods can find the commit
	 * for each issue it writes.
	 */
	private final Map<String, CommitDescriptor> indexAccessCommits = new HashMap<>();


	@Override
	protected HttpResult processCrossAnnotationQuery(HttpQuery query) throws ServiceException, StorageException, InternalServiceException {
		// Set before writeCsv runs, because createLink reads it for every row.
		baseUrl = BaseUrlOption.getBaseUrl(getGlobalStorageSystem());

		// A missing parameter gives an empty list, so only the "[no-issue]" rows are written; a
		// repeated ID overwrites its earlier entry in both maps.
		List<String> issues = CollectionUtils.emptyIfNull(query.getStringListParameter(ISSUES_PARAMETER));
		for (String issueId : issues) {
			TgaSingleIssueRequest request = TgaSingleIssueRequest.createFromHttpQuery(issueId, query, getServiceInfo());
			indexAccessCommits.put(issueId, request.getIndexAccessCommit());
			assessedDataPerIssue.put(issueId, request.fetchAndAssessData());
		}
		// Adds the methods not tied to any of the listed issues under the "[no-issue]" key.
		TgaNoIssueRequest noIssueRequest = TgaNoIssueRequest.createFromHttpQuery(query, getServiceInfo());
		assessedDataPerIssue.put("[no-issue]", noIssueRequest.fetchAndAssessData());
		indexAccessCommits.put("[no-issue]", noIssueRequest.getIndexAccessCommit());

		// writeCsv is passed as a method reference and reads the maps filled above.
		return CsvServiceUtils.createCsvHttpResult("method-issues", this::writeCsv);
	}

	private void writeCsv(CsvListWriter csvListWriter) throws IOException {
		// Seven columns; their order must match the seven values written in
		// writeEntriesForMethods.
		csvListWriter.writeHeader("Issue Id", "Path", "Offset", "Method name", "Last Change", "Test State", "Link");

		for (Map.Entry<String, AssessedTgaData> entry : assessedDataPerIssue.entrySet()) {
			String issueId = entry.getKey();
			AssessedTgaData assessedData = entry.getValue();
			writeEntriesForMethods(csvListWriter, issueId, assessedData.getMethods());
		}
	}

	private void writeEntriesForMethods(CsvListWriter csvListWriter, String issueId,
										List<AssessedTgaData.AssessedMethodData> assessedMethods)
			throws IOException {
		for (AssessedTgaData.AssessedMethodData method : assessedMethods) {
			// The commit is looked up with the same issue key as the data, so the link shows the
			// code at the state the issue was assessed at.
			String link = createLink(method.getLocation(), indexAccessCommits.get(issueId));
			csvListWriter.write(issueId, method.getLocation().getUniformPath(), method.getLocation().getRegion(),
					method.getMethodName(), method.getLastChangeTimestamp(),
					method.getTestGapState().getShortDescription(), link);
		}
	}

	/**
	 * Example: base URL B, project P, path "src/A B.java", region start 40 gives B +
	 * "code.html#/P/src%2FA+B.java?offset=40&t=" followed by the commit's service call format,
	 * since URLEncoder turns '/' into %2F and a space into '+'.
	 */
	private String createLink(MethodLocation location, CommitDescriptor indexAccessCommit)
			throws UnsupportedEncodingException {
		String melnevoLink = "";
		if (baseUrl != null) {
			melnevoLink = baseUrl;
		}
		String perspectiveLink = "code.html";
		// Architecture artifact paths open the architecture page instead of the code page.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(location.getUniformPath())) {
			perspectiveLink = "architecture.html";
		}

		return melnevoLink
				+ perspectiveLink
				+ "#/" + getServiceInfo().getProjectName() + "/" + URLEncoder.encode(location.getUniformPath(),
				"UTF-8") + "?offset=" + location.getRegion().getStart() + "&t=" + indexAccessCommit.toServiceCallFormat();
	}
}
