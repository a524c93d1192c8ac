/*
 * Synchronizes issues from TFS work items. It runs a WIQL query for the ids of work items changed
 * since the day of the last run, limited to the configured projects. It then loads those items in
 * batches, with their relations, and reports progress after each batch. For each changed id, every
 * revision except the last is paged in and converted as an earlier state. Custom fields are looked
 * up through a name-to-reference-name map that is loaded during retrieval and read during
 * conversion, so retrieveUpdatedIssues must run before convertIssue.
 */
package com.melnevo.index.issues.tfs;

import com.melnevo.core.rest.RestClientUtils;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.core.tfs.TfsHttpConnection;
import com.melnevo.core.tfs.TfsWorkItem;
import com.melnevo.core.tfs.TimeoutRetryInterceptor;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.TrackerSynchronizerBase;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.collections.BidirectionalMap;

/**
 * Synchronizes an IssueIndex from the work items of TFS through its REST API ({@link IWorkItemRestClient}): a WIQL
 * query selects the work items changed since the day of the last run, which are then loaded in batches with their
 * relations (for the parent); their revisions give the earlier states.
 */
@ASolmeRioProcessor(description = "Synchronizes an IssueIndex from TFS work items.")
public class TfsWorkItemSynchronizer extends TrackerSynchronizerBase<TfsWorkItem> {

	/** The work item states that count as closed. */
	private static final List<String> CLOSED_STATES = Arrays.asList("Closed", "Done", "Removed", "Resolved");

	/** The client. */
	private IWorkItemRestClient client;

	/** The reference names of the fields by their display names, as the server defines them. */
	private BidirectionalMap<String, String> fieldReferenceNames = new BidirectionalMap<>();

	/** {@inheritDoc} */
	@Override
	protected void init() throws BugTrackerException {
		try {
			// A malformed account URL surfaces as a BugTrackerException, which the base class
			// turns into a synchronization failure.
			client = new TfsHttpConnection(new URI(url), userName, password,
					TimeoutRetryInterceptor.TimeoutRetryPolicy.NO_RETRY_POLICY).createWorkItemRestClient();
		} catch (URISyntaxException e) {
			throw new BugTrackerException("Invalid TFS URL " + url, e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected List<TfsWorkItem> retrieveUpdatedIssues(long lastScanTimestamp) throws BugTrackerException {
		List<TfsWorkItem> result = new ArrayList<>();
		List<String> conditions = new ArrayList<>();
		if (lastScanTimestamp >= 0) {
			// Only the day is compared, and the comparison is inclusive, so items changed earlier
			// on the day of the last run are fetched again; a negative timestamp (first run) adds
			// no date condition.
			conditions.add("[System.ChangedDate] >= '" + dateFormat.format(new Date(lastScanTimestamp)) + "'");
		}
		List<String> projectConditions = new ArrayList<>();
		for (String project : projects) {
			// Single quotes are doubled to escape them inside the WIQL string literal, e.g. Team's
			// becomes 'Team''s'.
			projectConditions.add("[System.TeamProject] = '" + project.replace("'", "''") + "'");
		}
		if (!projectConditions.isEmpty()) {
			// The project tests are ORed inside parentheses so that the AND with the date
			// condition applies to all of them; with no projects, every project is queried.
			conditions.add("(" + String.join(" OR ", projectConditions) + ")");
		}
		String query = "SELECT [System.Id] FROM WorkItems";
		if (!conditions.isEmpty()) {
			query += " WHERE " + String.join(" AND ", conditions);
		}
		try {
			if (!customFields.isEmpty()) {
				// The field map is only fetched when custom fields are configured; otherwise it
				// stays empty and convertIssue uses the configured names as they are.
				fieldReferenceNames = RestClientUtils.execute(client.getFieldDefinitions())
						.getNameToReferenceNameMapping();
			}
			List<String> ids = RestClientUtils.execute(client.getWorkItemIds(new IWorkItemRestClient.WiqlQuery(query)))
					.getWorkItemIds();
			setOverallWork(ids.size());
			// Ids are sent in slices of at most MAX_IDS_OR_REVS_PER_CALL; with 2.5 times that many
			// ids there are three calls, the last one taking the remaining half slice.
			for (int start = 0; start < ids.size(); start += IWorkItemRestClient.MAX_IDS_OR_REVS_PER_CALL) {
				List<String> batch = ids.subList(start,
						Math.min(ids.size(), start + IWorkItemRestClient.MAX_IDS_OR_REVS_PER_CALL));
				result.addAll(RestClientUtils.execute(client.getWorkItemsWithRelations(String.join(",", batch)))
						.getWorkItems());
				workDone(batch.size());
			}
		} catch (IOException e) {
			throw new BugTrackerException("Could not load the work items of " + url, e);
		}
		return result;
	}

	/** Returns the earlier revisions of the work items, changed at or after the timestamp. */
	@Override
	protected List<MelnevoIssue> retrieveConvertedIssueHistory(List<String> ids, long notBeforeTimestamp)
			throws BugTrackerException {
		List<MelnevoIssue> result = new ArrayList<>();
		try {
			for (String id : ids) {
				List<TfsWorkItem> revisions = new ArrayList<>();
				List<TfsWorkItem> page;
				do {
					// The number of revisions already loaded serves as the offset of the next
					// page. Paging stops at the first page shorter than the limit, so an exact
					// multiple costs one extra, empty call.
					page = RestClientUtils.execute(client.getWorkItemRevision(id, revisions.size(),
							IWorkItemRestClient.EXPAND_RELATIONS)).getWorkItems();
					revisions.addAll(page);
				} while (page.size() == IWorkItemRestClient.MAX_IDS_OR_REVS_PER_CALL);
				// the last revision is the current state
				for (TfsWorkItem revision : revisions.subList(0, Math.max(0, revisions.size() - 1))) {
					// On a first run notBeforeTimestamp is -1, so every earlier revision is kept.
					if (revision.getUpdatedOnTimestamp() >= notBeforeTimestamp) {
						result.add(convertIssue(revision));
					}
				}
			}
		} catch (IOException e) {
			throw new BugTrackerException("Could not load the revisions of the work items of " + url, e);
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected MelnevoIssue convertIssue(TfsWorkItem workItem) {
		List<String> customFieldNames = new ArrayList<>();
		List<String> customFieldValues = new ArrayList<>();
		for (String fieldName : customFields.extractFirstList()) {
			String referenceName = fieldReferenceNames.getSecond(fieldName);
			// If the map has no reference name for the configured name, the configured name itself
			// is used as the field key.
			String value = workItem.getFields().get(referenceName != null ? referenceName : fieldName);
			// Fields absent from the item are skipped together in both lists, so names and values
			// stay aligned index by index.
			if (value != null) {
				customFieldNames.add(fieldName);
				customFieldValues.add(value);
			}
		}
		// An item counts as closed only if its status exactly matches one of CLOSED_STATES; the
		// comparison is case-sensitive.
		return new MelnevoIssue(workItem.getId(), workItem.getTitle(), workItem.getAssignee(), workItem.getAuthor(),
				workItem.getDescriptionOrStepsToReproduce(), workItem.getCreatedTimestamp(),
				workItem.getUpdatedOnTimestamp(), workItem.getStatus(), CLOSED_STATES.contains(workItem.getStatus()),
				url + "/_workitems/edit/" + workItem.getId(), customFieldNames, customFieldValues,
				workItem.getParentId());
	}

	/** {@inheritDoc} */
	@Override
	protected String getIdForIssue(TfsWorkItem workItem) {
		return workItem.getId();
	}

	/** {@inheritDoc} */
	@Override
	protected Long getUpdatedOnTimestamp(TfsWorkItem workItem) {
		// The base class records the largest of these values as the last change timestamp of the
		// index, which is the starting point of the next run.
		return workItem.getUpdatedOnTimestamp();
	}
}
