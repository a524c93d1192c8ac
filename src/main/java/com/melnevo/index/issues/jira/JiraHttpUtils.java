package com.melnevo.index.issues.jira;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.issues.BugTrackerException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods for making requests to the JIRA instance.
 */
public class JiraHttpUtils {

    private static final String JIRA_REST_API_FIELDS_URL = "rest/api/2/field";
    /**
     * Response header in which Jira reports the user the request ran as.
     */
    static final String HTTP_RESPONSE_USERNAME_HEADER = "X-AUSERNAME";

    /**
     * Connects to the Jira instance and retrieves the result from the URI built by the
     * given URI and the path.
     */
    public static String getEntityAsJsonString(String jiraUrl, String username, String password, String path, List<String> cookies) throws IOException, URISyntaxException, BugTrackerException, ConnectorValidationException {

        // Each call builds a new client with a one-minute timeout. Try-with-resources closes the
        // client on every path.
        try (CloseableHttpClient httpclient = HttpClientUtils.createHttpClientBuilder(DateUtils.minutesToMilliseconds(1)).build()) {
            URIBuilder uriBuilder = new URIBuilder(jiraUrl);

            // The base path gets a trailing slash before the relative path is added. For example,
            // "/jira" becomes "/jira/rest/api/2/field" and an empty path becomes
            // "/rest/api/2/field".
            uriBuilder.setPath(StringUtils.ensureEndsWith(uriBuilder.getPath(), "/") + path);
            URI uri = uriBuilder.build();

            HttpClientContext context = HttpClientUtils.getContext(jiraUrl, username, password, cookies);

            CloseableHttpResponse response = HttpClientUtils.executeGet(httpclient, uri, context);

            // The status is checked before the body is read, so an error page is never returned as
            // JSON.
            HttpClientUtils.checkStatusCode(response.getStatusLine(), "Jira", uri, BugTrackerException::new);

            // A request that succeeds but runs as another user, e.g. after a dropped login, is
            // rejected here.
            validateJiraResponseUsername(username, response);

            if (response.getEntity() == null) {
                throw new ConnectorValidationException("Jira response did not contain a message entity.");
            }
            // The body is read inside the try block, while the client is still open.
            return EntityUtils.toString(response.getEntity());
        }
    }

    /**
     * Checks whether the request username equals the X-AUSERNAME field in the response header, if available.
     * If X-AUSERNAME differs from the request username an error is thrown. If X-AUSERNAME is not set or the
     * request username is empty, the check is not done.
     *
     * @param username The username used in the current http request to the JIRA instance.
     * @param response The response returned from the JIRA instance.
     * @throws ConnectorValidationException
     */
    static void validateJiraResponseUsername(String username, CloseableHttpResponse response) throws ConnectorValidationException {
        Header responseUsername = response.getFirstHeader(HTTP_RESPONSE_USERNAME_HEADER);
        try {
            // The username must not be null. The header is URL-decoded and compared ignoring case,
            // so "a%20b" matches "A B". The check is skipped for an empty username or a missing
            // header.
            if (!username.isEmpty() && responseUsername != null && !username.equalsIgnoreCase(URLDecoder.decode(responseUsername.getValue(), "UTF-8"))) {
                throw new ConnectorValidationException("Jira response contains " + responseUsername.getValue()
                        + " instead of request username " + username
                        + ". Maybe credentials are wrong or HTTP basic auth did not reach the jira server.");
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch cannot be reached.
            CCSMAssert.fail("UTF-8 encoding not supported. This should not be possible!");
        }
    }

    /**
     * Returns a mapping <human-readable-name> to <field-id> that includes all the custom jira
     * fields.
     */
    public static Map<String, String> getCustomFieldMapping(String url, String username, String password, List<String> cookies)
            throws IOException, URISyntaxException, BugTrackerException, ConnectorValidationException {

        String json = getEntityAsJsonString(url, username, password, JIRA_REST_API_FIELDS_URL, cookies);

        JsonParser jsonParser = new JsonParser();
        // The response must be a JSON array whose elements each have "id", "name" and "custom".
        JsonArray array = jsonParser.parse(json).getAsJsonArray();

        Map<String, String> mapping = new HashMap<>();
        for (JsonElement jsonElement : array) {
            JsonObject fieldJson = jsonElement.getAsJsonObject();
            String fieldId = fieldJson.get("id").getAsString();
            String fieldName = fieldJson.get("name").getAsString();
            boolean isCustomField = fieldJson.get("custom").getAsBoolean();
            if (isCustomField) {
                // Only custom fields are kept. If two fields share a name, the later id replaces
                // the earlier one.
                mapping.put(fieldName, fieldId);
            }
        }

        return mapping;
    }

    /**
     * Creates an HTTP client whose timeouts are the given milliseconds.
     */
    public static CloseableHttpClient createHttpClient(long timeoutMillis) {
        return HttpClientUtils.createHttpClientBuilder(timeoutMillis).build();
    }

    /**
     * Executes a GET request of the URI built by the given builder.
     */
    public static CloseableHttpResponse executeGet(CloseableHttpClient httpclient, URIBuilder builder,
            HttpClientContext context) throws IOException, URISyntaxException {
        return HttpClientUtils.executeGet(httpclient, builder.build(), context);
    }
}
