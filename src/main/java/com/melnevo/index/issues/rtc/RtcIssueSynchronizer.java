package com.melnevo.index.issues.rtc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.JsonTrackerClient;
import com.melnevo.index.issues.TrackerSynchronizerBase;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.shared.MelnevoIssue;

/**
 * Synchronizes an IssueIndex from the work items of IBM RTC/Jazz through its OSLC change management API: for each
 * configured project area, the work items modified since the last run are queried page by page.
 */
@ASolmeRioProcessor(description = "Synchronizes an IssueIndex from IBM RTC/Jazz.")
public class RtcIssueSynchronizer extends TrackerSynchronizerBase<JsonObject> {

	/** The properties of the work items selected in the queries. */
	private static final String SELECTED_PROPERTIES = "dcterms:identifier,dcterms:title,dcterms:description,"
			+ "dcterms:created,dcterms:modified,dcterms:creator,dcterms:contributor,oslc_cm:closed,oslc_cm:status";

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
		for (String projectArea : projects) {
			String query = "oslc.select=" + encode(SELECTED_PROPERTIES);
			if (lastScanTimestamp >= 0) {
				query += "&oslc.where="
						+ encode("dcterms:modified>=\"" + Instant.ofEpochMilli(lastScanTimestamp) + "\"^^xsd:dateTime");
			}
			String page = url + "/oslc/contexts/" + encode(projectArea) + "/workitems?" + query;
			while (page != null) {
				JsonObject answer = client.get(page, "OSLC-Core-Version", "2.0").getAsJsonObject();
				for (JsonElement workItem : answer.getAsJsonArray("oslc:results")) {
					result.add(workItem.getAsJsonObject());
				}
				page = getNextPage(answer);
			}
		}
		return result;
	}

	/** Returns the URL of the next page of the query answer, or null. */
	private static String getNextPage(JsonObject answer) {
		JsonObject responseInfo = answer.getAsJsonObject("oslc:responseInfo");
		if (responseInfo == null || !responseInfo.has("oslc:nextPage")) {
			return null;
		}
		return getResource(responseInfo.get("oslc:nextPage"));
	}

	/** Returns the resource a property refers to (or its text). */
	private static String getResource(JsonElement value) {
		if (value == null || value.isJsonNull()) {
			return "";
		}
		if (value.isJsonObject()) {
			JsonElement resource = value.getAsJsonObject().get("rdf:resource");
			return resource == null ? "" : resource.getAsString();
		}
		return value.getAsString();
	}

	/** URL-encodes the given text. */
	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	/** {@inheritDoc} */
	@Override
	protected MelnevoIssue convertIssue(JsonObject workItem) {
		String id = getIdForIssue(workItem);
		return new MelnevoIssue(id, getResource(workItem.get("dcterms:title")),
				lastSegment(getResource(workItem.get("dcterms:contributor"))),
				lastSegment(getResource(workItem.get("dcterms:creator"))),
				getResource(workItem.get("dcterms:description")), parseDate(workItem.get("dcterms:created")),
				getUpdatedOnTimestamp(workItem), getResource(workItem.get("oslc_cm:status")),
				workItem.has("oslc_cm:closed") && workItem.get("oslc_cm:closed").getAsBoolean(),
				url + "/resource/itemName/com.ibm.team.workitem.WorkItem/" + id, Collections.emptyList(),
				Collections.emptyList(), null);
	}

	/** Returns the last segment of a resource URL (e.g. the user id of a user resource). */
	private static String lastSegment(String resource) {
		return resource.substring(resource.lastIndexOf('/') + 1);
	}

	/** Parses a date of the API; 0 if absent. */
	private static long parseDate(JsonElement date) {
		String text = getResource(date);
		if (text.isEmpty()) {
			return 0;
		}
		return Instant.parse(text).toEpochMilli();
	}

	/** {@inheritDoc} */
	@Override
	protected String getIdForIssue(JsonObject workItem) {
		return getResource(workItem.get("dcterms:identifier"));
	}

	/** {@inheritDoc} */
	@Override
	protected Long getUpdatedOnTimestamp(JsonObject workItem) {
		return parseDate(workItem.get("dcterms:modified"));
	}
}
