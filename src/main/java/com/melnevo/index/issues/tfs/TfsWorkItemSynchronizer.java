package com.melnevo.index.issues.tfs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.JsonTrackerClient;
import com.melnevo.index.issues.TrackerSynchronizerBase;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.shared.MelnevoIssue;

/**
 * Synchronizes an IssueIndex from the work items of TFS (Azure DevOps Server) through its REST API: a WIQL query
 * selects the work items changed since the last run, which are then loaded in batches.
 */
@ASolmeRioProcessor(description = "Synchronizes an IssueIndex from TFS work items.")
public class TfsWorkItemSynchronizer extends TrackerSynchronizerBase<JsonObject> {

	/** The version of the REST API used. */
	private static final String API_VERSION = "api-version=1.0";

	/** Number of work items loaded per request. */
	private static final int BATCH_SIZE = 200;

	/** The work item states that count as closed. */
	private static final List<String> CLOSED_STATES = Arrays.asList("Closed", "Done", "Removed", "Resolved");

	/** The client. */
	private JsonTrackerClient client;

	/** {@inheritDoc} */
	@Override
	protected void init() {
		client = new JsonTrackerClient(userName, password);
	}

	/** {@inheritDoc} */
	@Override
	protected List<JsonObject> retrieveUpdatedIssues(long lastScanTimestamp) throws BugTrackerException {
		List<JsonObject> result = new ArrayList<>();
		for (String project : projects.isEmpty() ? Collections.singletonList((String) null) : projects) {
			List<String> ids = queryChangedIds(project, lastScanTimestamp);
			for (int start = 0; start < ids.size(); start += BATCH_SIZE) {
				List<String> batch = ids.subList(start, Math.min(ids.size(), start + BATCH_SIZE));
				JsonElement answer = client.get(url + "/_apis/wit/workitems?ids=" + String.join(",", batch) + "&"
						+ API_VERSION);
				for (JsonElement workItem : answer.getAsJsonObject().getAsJsonArray("value")) {
					result.add(workItem.getAsJsonObject());
				}
			}
		}
		return result;
	}

	/** Returns the ids of the work items of the project (all projects if null) changed since the timestamp. */
	private List<String> queryChangedIds(String project, long lastScanTimestamp) throws BugTrackerException {
		StringBuilder query = new StringBuilder("SELECT [System.Id] FROM WorkItems");
		List<String> conditions = new ArrayList<>();
		if (project != null) {
			conditions.add("[System.TeamProject] = '" + project.replace("'", "''") + "'");
		}
		if (lastScanTimestamp >= 0) {
			conditions.add("[System.ChangedDate] >= '" + Instant.ofEpochMilli(lastScanTimestamp) + "'");
		}
		if (!conditions.isEmpty()) {
			query.append(" WHERE ").append(String.join(" AND ", conditions));
		}
		JsonObject body = new JsonObject();
		body.add("query", new JsonPrimitive(query.toString()));
		JsonArray workItems = client.post(url + "/_apis/wit/wiql?" + API_VERSION, body.toString()).getAsJsonObject()
				.getAsJsonArray("workItems");
		List<String> ids = new ArrayList<>();
		for (JsonElement workItem : workItems) {
			ids.add(workItem.getAsJsonObject().get("id").getAsString());
		}
		return ids;
	}

	/** {@inheritDoc} */
	@Override
	protected MelnevoIssue convertIssue(JsonObject workItem) {
		JsonObject fields = workItem.getAsJsonObject("fields");
		String state = getField(fields, "System.State");
		return new MelnevoIssue(getIdForIssue(workItem), getField(fields, "System.Title"),
				getField(fields, "System.AssignedTo"), getField(fields, "System.CreatedBy"),
				getField(fields, "System.Description"), parseDate(getField(fields, "System.CreatedDate")),
				getUpdatedOnTimestamp(workItem), state, CLOSED_STATES.contains(state),
				url + "/_workitems/edit/" + getIdForIssue(workItem), Collections.emptyList(),
				Collections.emptyList(), null);
	}

	/** Returns the value of a field as text, or the empty string. */
	private static String getField(JsonObject fields, String name) {
		JsonElement value = fields.get(name);
		if (value == null || value.isJsonNull()) {
			return "";
		}
		if (value.isJsonObject() && value.getAsJsonObject().has("displayName")) {
			return value.getAsJsonObject().get("displayName").getAsString();
		}
		return value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}

	/** Parses an ISO date of the API; 0 if absent. */
	private static long parseDate(String date) {
		if (date.isEmpty()) {
			return 0;
		}
		return Instant.parse(date).toEpochMilli();
	}

	/** {@inheritDoc} */
	@Override
	protected String getIdForIssue(JsonObject workItem) {
		return workItem.get("id").getAsString();
	}

	/** {@inheritDoc} */
	@Override
	protected Long getUpdatedOnTimestamp(JsonObject workItem) {
		return parseDate(getField(workItem.getAsJsonObject("fields"), "System.ChangedDate"));
	}
}
