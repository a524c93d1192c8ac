/*
 * Serves the finding churn list stored for one commit and sets a death commit on its findings
 * where the tracked-findings index has one. The target is parsed as a commit and its churn entry
 * is loaded. Findings from all five churn categories are gathered by ID and then looked up in one
 * batch in the by-ID index. The death commits are set on the finding objects taken from the churn
 * list, not on copies made here, before the churn list is serialized.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Outputs the churn list for a given commit */
@ASolmeRioService(id = "finding-churn-list/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Provides the findings churn (i.e. the list of added and deleted findings) for a given timestamp.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "FindingChurnList", description = "Returns the findings churn for the timestamp specified after the slash in the URL.")
public class FindingChurnListService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings("unchecked")
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();

		FindingChurnListIndex index = openProjectIndex(FindingChurnListIndex.class, /* historyAccessOption= */null);
		CommitDescriptor commit = parseCommit(query.getTarget());
		FindingChurnList churns = index.getEntry(commit);

		// Read at the branch head rather than at the requested commit, so a death commit later
		// than that commit is still found.
		TrackedFindingsByIdIndex trackedFindingsIndex = openProjectIndex(TrackedFindingsByIdIndex.class,
				HistoryAccessOption.readHead(commit.getBranchName()));
		Map<String, TrackedFinding> churnFindings = getAllFindings(churns);
		List<String> findingIds = new ArrayList<>(churnFindings.keySet());
		// The loop pairs results with IDs by position, so this relies on getValues returning one
		// entry per ID, in order, with null for a missing ID.
		List<TrackedFinding> findings = trackedFindingsIndex.getValues(findingIds);

		for (int i = 0; i < findingIds.size(); i++) {
			TrackedFinding trackedFinding = findings.get(i);
			// A missing finding is only logged and keeps no death commit; the request still
			// succeeds.
			if (trackedFinding == null) {
				getLogger().error("Finding with ID " + findingIds.get(i) + " not found in TrackedFindingsByIdIndex");
			} else {
				CommitDescriptor deathCommit = trackedFinding.getDeathCommit();
				if (deathCommit != null) {
					churnFindings.get(trackedFinding.getId()).setDeathCommit(deathCommit);
				}
			}
		}

		return serializeObjectToHttp(churns, query);
	}

	/** Returns all findings for the given {@link FindingChurnList} mapped by their id. */
	private static Map<String, TrackedFinding> getAllFindings(FindingChurnList churns) {
		// Keyed by ID, so an ID in several categories is looked up once, and only the object put
		// last gets the death commit; an ID both added and removed updates the removed-list
		// object.
		Map<String, TrackedFinding> allFindings = new HashMap<>();
		// With no churn entry the map stays empty and nothing is looked up.
		if (churns == null) {
			return allFindings;
		}

		churns.getAddedFindings().forEach((finding) -> {
			allFindings.put(finding.getId(), finding);
		});

		churns.getFindingsAddedInBranch().forEach((finding) -> {
			allFindings.put(finding.getId(), finding);
		});

		churns.getFindingsRemovedInBranch().forEach((finding) -> {
			allFindings.put(finding.getId(), finding);
		});

		churns.getFindingsInChangedCode().forEach((finding) -> {
			allFindings.put(finding.getId(), finding);
		});

		churns.getRemovedFindings().forEach((finding) -> {
			allFindings.put(finding.getId(), finding);
		});

		return allFindings;
	}

}
