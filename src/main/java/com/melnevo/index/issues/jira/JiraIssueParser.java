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
 * An utility class to parse a JIRA Json string to a {@link MelnevoIssue}
 * instance.
 */
public class JiraIssueParser {

    /**
     * Key of the total number of issues
     */
    private static final String TOTAL_ISSUES_KEY = "total";

    /**
     * Key for a list of issues
     */
    private static final String ISSUES_KEY = "issues";

    /**
     * Key of the display name inside nested objects such as users.
     */
    private static final String NAME_KEY = "name";

    /**
     * Key of the fields part of a JIRA issue description
     */
    private static final String FIELDS_KEY = "fields";

    /**
     * List of fields to retrieve for every issue
     */
    public static final List<String> FIELDS = Arrays.asList("summary", "assignee",
            "reporter", "description", "created", "updated", "status",
            "resolution", "priority", "issuetype", "issuelinks", "components",
            "fixVersions", "labels");

    /**
     * The issue key is appended with no separator, so this prefix must already end with one.
     */
    private final String detailsUrl;

    /**
     * Custom field values are produced in this list's order.
     */
    private final List<CustomJiraField> customFields;

    private final JsonParser parser;

    private final ILogger logger;

    /** Parsed issues by their id. */
    private final Map<String, MelnevoIssue> cachedIssues = new HashMap<>();

    /** Change logs of parsed issues by issue id. */
    private final Map<String, JiraJsonIssue.ChangeLog> cachedChangeLogs = new HashMap<>();

    public JiraIssueParser(String url, List<CustomJiraField> customFields, ILogger logger) {
        this.detailsUrl = url;
        this.customFields = customFields;
        this.parser = new JsonParser();
        this.logger = logger;
    }

    /**
     * Parses a list of issues from the given string in JSON format. If there is
     * an error a {@link BugTrackerException} is thrown (when
     * faultTolerant == false) or a warning is logged and the issue is skipped.
     * This has the advantage that a single broken issue does not prevent the
     * correct retrieval of other issues.
     */
    public Pair<Integer, List<MelnevoIssue>> parseJson(String json, boolean faultTolerant) throws BugTrackerException {
        // Malformed JSON raises an unchecked JsonSyntaxException here, even in fault-tolerant
        // mode.
        JsonElement parseResult = parser.parse(json);
        if (!parseResult.isJsonObject()) {
            throw new BugTrackerException("Could not parse json object from " + json);
        }
        JsonObject jsonObject = parseResult.getAsJsonObject();

        return parseIssues(faultTolerant, jsonObject);
    }

    /**
     * Returns the server's total and the parsed issues. The total can exceed the list size,
     * because of paging or skipped issues.
     */
    private Pair<Integer, List<MelnevoIssue>> parseIssues(boolean faultTolerant, JsonObject jsonObject) throws BugTrackerException {
        JsonElement totalIssuesElement = jsonObject.get(TOTAL_ISSUES_KEY);

        int totalIssues;
        List<MelnevoIssue> issues = new ArrayList<>();

        // Without "total", the "issues" array is not read at all, and the result is 0 with an
        // empty list.
        if (totalIssuesElement == null) {
            logger.error("Total issues information not available");
            totalIssues = 0;
        } else {
            totalIssues = jsonObject.get(TOTAL_ISSUES_KEY).getAsInt();

            // Whenever "total" is present, "issues" must be present and be an array.
            JsonArray issuesArray = jsonObject.get(ISSUES_KEY).getAsJsonArray();
            for (int i = 0; i < issuesArray.size(); i++) {
                JsonElement jiraIssue = issuesArray.get(i);
                // Entries that are not objects are skipped even when fault tolerance is off.
                if (!jiraIssue.isJsonObject()) {
                    logger.warn("Expected json object but found " + jiraIssue.toString() + ". Ignoring this issue.");
                    continue;
                }
                MelnevoIssue issue = parseIssue(jiraIssue.getAsJsonObject(), faultTolerant);
                if (issue != null) {
                    issues.add(issue);
                }
            }
        }
        return new Pair<>(totalIssues, issues);
    }

    /**
     * Deserializes the given JIRA issue Json into {@link MelnevoIssue}.
     */
    private MelnevoIssue parseIssue(JsonObject jsonObject, boolean faultTolerant) throws BugTrackerException {
        MelnevoIssue melnevoIssue;
        try {
            JiraJsonIssue jiraIssue = JsonUtils.deserializeFromJson(jsonObject.toString(), JiraJsonIssue.class);
            String key = jiraIssue.key;
            // "fields" must be present. If it is JSON null and custom fields are configured,
            // reading the values fails.
            ArrayList<String> customFieldValues = parseCustomFieldValues(getObject(jsonObject, FIELDS_KEY), key);
            // The names list is cast to ArrayList. A ClassCastException is not among the
            // exceptions caught below.
            melnevoIssue = jiraIssue.toIssue(detailsUrl + key, (ArrayList<String>) CustomJiraField.getNames(customFields), customFieldValues);
            // Issues are cached only after a successful conversion. A later issue with the same id
            // replaces the earlier one.
            cachedIssues.put(melnevoIssue.getId(), melnevoIssue);
            cachedChangeLogs.put(melnevoIssue.getId(), jiraIssue.changelog);
        } catch (JsonSyntaxException | SolmeRioException e) {
            if (faultTolerant) {
                logger.warn("Skip issue", e);
                logger.debug("JSON object is: " + jsonObject);
                return null;
            }
            throw new BugTrackerException("Problem when parsing: " + e.getMessage(), e);
        }
        return melnevoIssue;
    }

    /**
     * Extracts the values corresponding to the custom fields specified.
     */
    private ArrayList<String> parseCustomFieldValues(JsonObject jsonObject, String key) {
        ArrayList<String> customFieldValues = new ArrayList<>();
        for (CustomJiraField customField : customFields) {
            String name = customField.getFieldId();
            // An empty placeholder keeps every value at the same index as its field in
            // customFields.
            if (!jsonObject.has(name)) {
                logger.debug("No custom field '" + name + "' in issue " + key);
                customFieldValues.add("");
            } else {
                String value;
                if (customField.isUser()) {
                    // User fields yield the nested object's name, or "" when the field is JSON
                    // null.
                    value = getName(jsonObject, name);
                } else {
                    value = getStringOrEmpty(jsonObject, name);
                }

                customFieldValues.add(value);
            }
        }
        return customFieldValues;
    }

    /**
     * Extracts the value of the given key from the given json object. If the
     * element is not available or a null value, the empty string is returned.
     */
    private static String getStringOrEmpty(JsonObject jsonObject, String element) {
        if (jsonObject == null || jsonObject.isJsonNull()) {
            return "";
        }
        return getStringOrEmpty(jsonObject.get(element));
    }

    /**
     * Tries to extract an element either directly or from arrays. Internal method,
     * should not be called by anything but itself.
     */
    /* package */
    static String getStringOrEmpty(JsonElement jsonElement) {
        if (jsonElement == null || jsonElement.isJsonNull()) {
            return "";
        }

        // Array values are flattened, trimmed and joined with commas, and empty values are
        // dropped. For example, ["a", null, {"name":" b "}] gives "a,b".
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

        // An object without "name" falls through and is returned as raw JSON text.
        if (jsonElement.isJsonObject()) {
            // we extract the name field.
            if (jsonElement.getAsJsonObject().has(NAME_KEY)) {
                return getStringOrEmpty(jsonElement.getAsJsonObject(), NAME_KEY);
            }
        }

        // Quotes around strings are removed but escape sequences stay as in JSON. The string x
        // gives x and the number 5 gives 5.
        return StringUtils.stripPrefix(StringUtils.stripSuffix(jsonElement.toString(), "\""), "\"");
    }

    /**
     * Extracts the object with the given key from the given JSON object.
     */
    private static JsonObject getObject(JsonObject jsonObject, String element) {
        JsonElement jsonElement = jsonObject.get(element);
        // A missing key fails with a NullPointerException; a JSON null gives null.
        if (jsonElement.isJsonNull()) {
            return null;
        }
        return jsonObject.get(element).getAsJsonObject();
    }

    /**
     * Extracts the name from the given issue
     */
    private static String getName(JsonObject jsonObject, String element) {
        return getStringOrEmpty(getObject(jsonObject, element), NAME_KEY);
    }

    /**
     * Returns the cached {@link MelnevoIssue} for the given id, if available. The returned object is deep cloned.
     *
     * @return null if no issue is available.
     */
    public MelnevoIssue getCachedIssue(String id) {
        MelnevoIssue issue = cachedIssues.get(id);
        if (issue == null) {
            return null;
        }
        // Callers get a deep copy, so changing it never touches the cache. Classes are resolved
        // with the thread's context class loader.
        return SerializationUtils.cloneBySerialization(issue, Thread.currentThread().getContextClassLoader());
    }

    /**
     * Returns the cached {@link JiraJsonIssue.ChangeLog} for the given id, if available. The returned object is not deep cloned.
     *
     * @return null if no issue is available.
     */
    public JiraJsonIssue.ChangeLog getCachedChangeLog(String id) {
        // Changes to the returned change log are visible to later callers.
        return cachedChangeLogs.get(id);
    }
}
