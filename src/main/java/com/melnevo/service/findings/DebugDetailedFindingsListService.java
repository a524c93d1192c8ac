/*
 * Builds a semicolon-separated CSV of every tracked finding in the head state of the project's
 * default branch and returns it as plain text. process checks read permission, writes the header,
 * then reads all entries of the tracked-findings-by-id index. Each finding is enriched by the base
 * class's createFindingWithDiffInfo and written as one row by appendFinding, which takes its cause
 * columns from getBirthCause and getDeathCause.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import org.solmerio.engine.index.shared.TrackedFinding;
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
import org.solmerio.lib.commons.string.StringUtils;

/** returns a csv for all findings in a project. this is potentially very slow and should only be used for testing */
@ASolmeRioService(id = "debug-findings-list.csv", type = ESolmeRioServiceType.DEBUG, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "This service returns a CSV for all findings in a project. This is potentially very"
		+ " slow and should only be used for testing/debugging purposes. One application is to find interesting"
		+ " findings for demos and case studies.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Plain text containing CSV",
		description = "Returns all findings as CSV.")
public class DebugDetailedFindingsListService extends FindingsIntroductionRemovalServiceBase {

	/** The column separator to be used in the resulting CSV. */
	private static final String SEPARATOR = ";";

	/** The header for the CSV table */
	private static final String[] HEADERS = new String[] { "id", "partition", "category", "group", "birth", "birth cause",
			"death", "death cause", "location", "message"};

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {

		// Checked before the index is opened, so a caller without read access gets the error
		// before any findings are loaded.
		getPermissions().checkReadCurrentProject();

		StringBuilder builder = new StringBuilder();
		// The ten header names joined by the separator form the first row, starting
		// "id;partition;category" and ending with "message".
		builder.append(StringUtils.concat(HEADERS, SEPARATOR) + "\n");

		// Only the head state of the project's default branch is read.
		TrackedFindingsByIdIndex index = openProjectIndex(TrackedFindingsByIdIndex.class,
				HistoryAccessOption.readHead(getDefaultBranchName()));
		// Only the findings, the second element of each index entry, are used; each gets its diff
		// information before being written.
		for (TrackedFinding finding : index.getAllEntries().extractSecondList()) {
			appendFinding(createFindingWithDiffInfo(finding), builder);
		}

		return new HttpResult(EMimeType.PLAIN, builder.toString());
	}

	/** Adds the finding to the CSV. */
	private static void appendFinding(TrackedFindingWithDiffInfo finding, StringBuilder builder) {
		// Fields follow the order of HEADERS, each but the last followed by the separator, and the
		// row ends with a newline; a new column needs changes in both places.
		builder.append(finding.getId());
		builder.append(SEPARATOR);
		builder.append(finding.getFindingIndexPartition());
		builder.append(SEPARATOR);
		builder.append(finding.getCategoryName());
		builder.append(SEPARATOR);
		builder.append(finding.getGroupName());
		builder.append(SEPARATOR);
		builder.append(finding.getBirthCommit());
		builder.append(SEPARATOR);
		builder.append(getBirthCause(finding));
		builder.append(SEPARATOR);
		builder.append(finding.getDeathCommit());
		builder.append(SEPARATOR);
		builder.append(getDeathCause(finding));
		builder.append(SEPARATOR);
		builder.append(finding.getLocationString());
		builder.append(SEPARATOR);
		builder.append(finding.getMessage());
		builder.append("\n");
	}

	/** Returns the birth cause of the finding as human readable string. */
	private static String getBirthCause(TrackedFindingWithDiffInfo finding) {
		// Order matters: a finding created by a change to another file is labelled so even without
		// a creation diff; otherwise a missing creation diff means it appeared together with its
		// file.
		if (finding.isCreatedByOtherChange()) {
			return "change in other file";
		} else if (finding.getCreationDiff() == null) {
			return "created with file";
		} else {
			return "change in affected file";
		}
	}

	/** Returns the death cause of the finding as human readable string. */
	private static String getDeathCause(TrackedFindingWithDiffInfo finding) {
		// Liveness is tested first, so a living finding always reads "still alive"; for dead ones,
		// removal through another file wins, and a missing removal diff is labelled as deletion
		// with the file.
		if (finding.isAlive()) {
			return "still alive";
		} else if (finding.isRemovedByOtherChange()) {
			return "change in other file";
		} else if (finding.getRemovalDiff() == null) {
			return "deleted with file";
		} else {
			return "change to affected file";
		}
	}
}
