package com.melnevo.index.issues.jira;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.melnevo.index.issues.BugTrackerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses JSON String to {@link MelnevoIssue}s.
 */
public class JiraIssueParser {

	private static final String TOTAL_ISSUES_KEY = "total";
	private static final String ISSUES_KEY = "issues";
	private static final String NAME_KEY = "name";
	private static final String FIELDS_KEY = "fields";
	/** The requested fields */
	public static final List<String> FIELDS = Arrays.asList("summary",
			"assignee", "reporter", "description", "created", "updated",
			"status", "resolution");

	private final String detailsUrl;
	private final List<CustomJiraField> customFields;
	private final JsonParser parser;
	private final ILogger logger;

	/** Map of id to issue. */
	private final Map<String, MelnevoIssue> cachedIssues = new HashMap<>();
	/** Map of issue id to change log. */
	private final Map<String, JiraJsonIssue.ChangeLog> cachedChangeLogs = new HashMap<>();

	/** Constructor. */
	public JiraIssueParser(String url, List<CustomJiraField> customFields,
			ILogger logger) {
		this.detailsUrl = url;
		this.customFields = customFields;
		this.parser = new JsonParser();
		this.logger = logger;
	}

	/**
	 * Parses a JSON string and returns Jira issues as {@link MelnevoIssue}s.
	 *
	 * @param json
	 *            A JSON string containing issue data
	 * @return A pair with the total number of available issues and a list of
	 *         parsed issues.
	 * @throws BugTrackerException
	 *             if parsing fails.
	 */
	public Pair<Integer, List<MelnevoIssue>> parseJson(String json,
			boolean faultTolerant) throws BugTrackerException {
		// Malformed JSON or a non-object root throws Gson's unchecked exceptions, which are not
		// wrapped in BugTrackerException.
		JsonObject jsonObject = parser.parse(json).getAsJsonObject();

		JsonElement totalIssuesElement = jsonObject.get(TOTAL_ISSUES_KEY);
		List<MelnevoIssue> issues = new ArrayList<MelnevoIssue>();
		int totalIssues;
		// Without a total, the result is (0, empty list) and the issues array is not read at all.
		if (totalIssuesElement == null) {
			logger.error("Total issues information not available");
			totalIssues = 0;
		} else {
			totalIssues = jsonObject.get(TOTAL_ISSUES_KEY).getAsInt();
			// When a total is present, the issues array must be present too.
			JsonArray issuesArray = jsonObject.get(ISSUES_KEY).getAsJsonArray();
			for (int i = 0; i < issuesArray.size(); i++) {
				MelnevoIssue issue = this
						.parseIssue(issuesArray.get(i).getAsJsonObject(),
								faultTolerant);
				if (issue != null) {
					issues.add(issue);
				}
			}
		}
		return new Pair<Integer, List<MelnevoIssue>>(totalIssues, issues);
	}

	/**
	 * Parses an issue from a JSON entity.
	 *
	 * @param jsonObject
	 *            The JSON object representing the issue
	 * @return The parsed issue
	 * @throws BugTrackerException
	 *             if parsing fails.
	 */
	private MelnevoIssue parseIssue(JsonObject jsonObject,
			boolean faultTolerant) throws BugTrackerException {
		try {
			JiraJsonIssue jiraJsonIssue = (JiraJsonIssue) JsonUtils
					.deserializeFromJSON(jsonObject.toString(),
							JiraJsonIssue.class);

			String key = jiraJsonIssue.key;
			ArrayList<String> customFieldValues = parseCustomFieldValues(
					getObject(jsonObject, FIELDS_KEY), key);

			// The key is appended directly, so detailsUrl must already end with whatever separates
			// it from the key.
			MelnevoIssue issue = jiraJsonIssue.toIssue(detailsUrl + key,
					(ArrayList<String>) CustomJiraField.getNames(customFields),
					customFieldValues);
			// Caches are keyed by issue id and kept for the life of this parser. A later parse of
			// the same id overwrites the earlier entry.
			cachedIssues.put(issue.getId(), issue);
			cachedChangeLogs.put(issue.getId(), jiraJsonIssue.changelog);
			return issue;
		} catch (JsonSyntaxException | SolmeRioException e) {
			// In fault-tolerant mode a bad issue is logged and dropped (null), and parseJson skips
			// it.
			if (faultTolerant) {
				logger.warn("Skip issue", e);
				logger.debug("JSON object is: " + jsonObject);
				return null;
			}
			throw new BugTrackerException("Problem when parsing: " + e.getMessage(), e);
		}
	}

	/**
	 * @param jsonObject
	 *            The `fields`-object.
	 * @param key
	 *            The Jira issue key.
	 * @return the custom field values parsed from the JSON object. If a given
	 *         key is not present or has an empty value, a corresponding "" will
	 *         be inserted in the returned list.
	 */
	private ArrayList<String> parseCustomFieldValues(JsonObject jsonObject,
			String key) throws BugTrackerException {
		ArrayList<String> customFieldValues = new ArrayList<String>();
		for (CustomJiraField customField : customFields) {
			String name = customField.getFieldId();
			// A missing field still adds "" so the values stay parallel to the custom field names.
			if (!jsonObject.has(name)) {
				logger.info(
						"No custom field '" + name + "' in issue " + key);
				customFieldValues.add("");
				continue;
			}

			String value;
			// User fields contribute the user's name attribute.
			if (customField.isUser()) {
				value = getName(jsonObject, name);
			} else {
				value = getStringOrEmpty(jsonObject, name);
			}

			customFieldValues.add(value);
		}
		return customFieldValues;
	}

	private static String getStringOrEmpty(JsonObject jsonObject,
			String element) {
		if (jsonObject == null || jsonObject.isJsonNull()) {
			return "";
		}

		return getStringOrEmpty(jsonObject.get(element));
	}

	/** Returns the string representation of an arbitrary element. */
	/* package */ static String getStringOrEmpty(JsonElement jsonElement) {
		if (jsonElement == null || jsonElement.isJsonNull()) {
			return "";
		}

		// Array elements are trimmed, empty ones are skipped, and the rest are joined with commas.
		// Example: ["a", "", {"name":" b "}] gives "a,b".
		if (jsonElement.isJsonArray()) {
			StringBuilder builder = new StringBuilder();

			for (JsonElement child : jsonElement.getAsJsonArray()) {
				String value = getStringOrEmpty(child);
				if (StringUtils.isEmpty(value)) {
					continue;
				}

				if (builder.length() > 0) {
					builder.append(",");
				}

				builder.append(value.trim());
			}

			return builder.toString();
		}

		// Objects with a name reduce to that name; other objects fall through as raw JSON text.
		if (jsonElement.isJsonObject() && jsonElement.getAsJsonObject().has(NAME_KEY)) {
			return getStringOrEmpty(jsonElement.getAsJsonObject(), NAME_KEY);
		}

		// Strips one enclosing quote from each end of the element's JSON text. Escape sequences
		// stay as written in the JSON, and numbers and booleans are returned unchanged.
		return StringUtils.stripPrefix(
				StringUtils.stripSuffix(jsonElement.toString(), "\""), "\"");
	}

	/**
	 * Returns null for an explicit JSON null, which getStringOrEmpty turns into "".
	 */
	private static JsonObject getObject(JsonObject jsonObject, String element) {
		JsonElement jsonElement = jsonObject.get(element);
		if (jsonElement.isJsonNull()) {
			return null;
		}

		return jsonObject.get(element).getAsJsonObject();
	}

	private static String getName(JsonObject jsonObject, String element) {
		return getStringOrEmpty(getObject(jsonObject, element), NAME_KEY);
	}

	/** Returns the cached {@link MelnevoIssue} with the given id. */
	public MelnevoIssue getCachedIssue(String id) {
		MelnevoIssue issue = cachedIssues.get(id);
		if (issue == null) {
			return null;
		}

		/* make a defensive copy */
		return (MelnevoIssue) SerializationUtils.cloneBySerialization(issue,
				Thread.currentThread().getContextClassLoader());
	}

	/** Returns the cached {@link JiraJsonIssue.ChangeLog} with the given issue id. */
	public JiraJsonIssue.ChangeLog getCachedChangeLog(String id) {
		// Returns the cached instance itself, unlike getCachedIssue; null for an unknown id or an
		// issue without a change log.
		return cachedChangeLogs.get(id);
	}
}
