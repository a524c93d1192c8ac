/*
 * Looks up the issues linked to a comma-separated list of commits given in the request target.
 * Each commit is mapped to its issue IDs through the commit-issue mapping index. The distinct IDs
 * are then loaded from the issue index in one batch, with user aliases resolved. Finally the
 * per-commit lists are rebuilt from that lookup in the same order as the requested commits. The
 * response is a list with one entry per commit, and that entry is null where the mapping index
 * returned null.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.IssueIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserAliasLookup;

/**
 * Returns the {@link MelnevoIssue}s associated to the given commits.
 */
@ASolmeRioService(id = "issue-by-repository-commit/", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the issues associated with the given commits.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<List<UserResolvedMelnevoIssue>>", description = "The issues associated with the commits separated by comma after the slash.")
public class IssueByRepositoryTimestampService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, BadRequestException {
		RepositoryCommitIssueMappingIndex commitIssueMappingIndex = openProjectIndex(
				RepositoryCommitIssueMappingIndex.class, null);
		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);

		List<CommitDescriptor> commits = extractCommitsFromQuery(query);
		// The outer list is used in step with the commit list, one entry per commit, and an inner
		// list may be null.
		List<List<String>> issueIds = commitIssueMappingIndex.getIssuesForCommits(commits);

		Set<String> allIssueIds = extractAllIssueIds(issueIds);

		// load all the issues at once instead of individually
		Map<String, MelnevoIssue> issueLookup = new HashMap<>();
		// Copies the set into a list so the IDs have a fixed order. The loop below pairs resolved
		// issues with IDs by position, so the list returned by resolveUsers must match this list
		// element for element.
		List<String> allIssuesIdsList = new ArrayList<>(allIssueIds);
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		List<MelnevoIssue> issueList = UserResolvedMelnevoIssue
				.resolveUsers(issueIndex.getValues(allIssuesIdsList), userAliasLookup);
		for (int i = 0; i < issueList.size(); i++) {
			issueLookup.put(allIssuesIdsList.get(i), issueList.get(i));
		}

		List<List<MelnevoIssue>> result = createResult(issueIds, issueLookup);

		return serializeObjectToHttp(result, query);
	}

	/** Creates a list of {@link CommitDescriptor} from a query. */
	private List<CommitDescriptor> extractCommitsFromQuery(HttpQuery query)
			throws BadRequestException, StorageException {
		List<CommitDescriptor> commits = new ArrayList<>();

		// String.split drops trailing empty parts: "a,b," yields "a" and "b", while an empty
		// target yields a single empty string that is still passed to parseCommit.
		for (String commit : query.getTarget().split(",")) {
			commits.add(parseCommit(commit));
		}
		return commits;
	}

	/** Constructs the output value based on the issues and look up table. */
	private static List<List<MelnevoIssue>> createResult(List<List<String>> issueIds,
			Map<String, MelnevoIssue> issueLookup) {
		List<List<MelnevoIssue>> result = new ArrayList<>();

		for (List<String> issueIdList : issueIds) {
			// A null mapping is kept as a null entry rather than skipped, so result position i
			// still belongs to commit i.
			if (issueIdList != null) {
				List<MelnevoIssue> issues = new ArrayList<>();
				for (String issueId : issueIdList) {
					MelnevoIssue issue = issueLookup.get(issueId);
					// IDs with no loaded issue are left out, so an inner list can be shorter than
					// its ID list.
					if (issue != null) {
						issues.add(issue);
					}
				}
				result.add(issues);
			} else {
				result.add(null);
			}
		}
		return result;
	}

	/** Extracts all the issue IDs from the list of commits. */
	private static Set<String> extractAllIssueIds(List<List<String>> issueIds) {
		// The set removes duplicates, so an issue linked to several commits is loaded only once.
		Set<String> allIssueIds = new HashSet<>();
		for (List<String> issueIdList : issueIds) {
			if (issueIdList != null) {
				for (String issueId : issueIdList) {
					allIssueIds.add(issueId);
				}
			}
		}
		return allIssueIds;
	}
}
