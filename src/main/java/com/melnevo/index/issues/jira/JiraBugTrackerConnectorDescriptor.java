/*
 * Describes the Jira connector. It passes the tracker type and the synchronizer class to the base,
 * exposes an expert-level cookie list and forwards it to the trigger. Account validation and
 * custom field lookup both call JiraHttpUtils and send the same cookies. Validation reads the raw
 * project list and requires each configured project to appear in it as a quoted string.
 */
package com.melnevo.index.issues.jira;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueCustomField;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Connector Descriptor for the Jira Synchronizer.
 */
public class JiraBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

    /** logger */
    private static final Logger LOGGER = Logger.getLogger(JiraBugTrackerConnectorDescriptor.class);

    /**
     * Relative REST path appended to the configured Jira url.
     */
    private static final String JIRA_REST_API_PROJECT_URL = "rest/api/2/project";

    /** Creates a new descriptor without credentials. */
    public JiraBugTrackerConnectorDescriptor() {
        // No credentials are supplied here.
        this(null);
    }

    /**
     * Creates a new descriptor with the given credentials.
     *
     * @param credentials optional credentials; cannot be known at startup time
     */
    public JiraBugTrackerConnectorDescriptor(AccountCredentials credentials) {
        super(EIssueTracker.JIRA, credentials);
        // Field initializers such as the cookie list run right after the super call, so the list
        // already exists when autoExpose runs.
        autoExpose();
    }

    /** {@inheritDoc} */
    @Override
    protected Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass() {
        return JiraSynchronizer.class;
    }

    /** Cookies to apply to JIRA requests. */
    @AConfigExposed(name = "Cookies", visibility = EConfigVisibility.EXPERT, description = "Pattern: (<domain>:)?<name>=<value>", multilineText = true, changeRequiresReAnalysis = false)
    private final List<String> cookies = new ArrayList<>();

    /** {@inheritDoc} */
    @Override
    protected void configureAdditionalParameters(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
        super.configureAdditionalParameters(triggerBuilder);
        // The exposed cookie strings are handed on under this block parameter key.
        triggerBuilder.addBlockParameters("cookie.cookie-string", cookies);
    }

    /** Checks that the Jira project list can be queried and contains all configured projects. */
    public void validateAccountDetails(String url, String username, String password) throws ConnectorValidationException {
        try {
            // The cookies go along with the request here too, so validation reaches Jira with the
            // same cookies as the synchronizer trigger.
            String json = JiraHttpUtils.getEntityAsJsonString(url, username, password, JIRA_REST_API_PROJECT_URL, cookies);
            if (!JsonUtils.isValidJson(json)) {
                // Only the first 100 characters of the reply are logged.
                LOGGER.warn("Invalid JSON when connecting: " + StringUtils.truncate(json, 100, "..."));
                throw new ConnectorValidationException("Query for projects returned invalid JSON!");
            }

            // Only the exact string "[]" is caught here, so an empty list with whitespace inside
            // would go on to the project check.
            if ("[]".equals(json)) {
                throw new ConnectorValidationException("Jira returned an empty project list (\"[]\").");
            }
            for (String project : getProjects()) {
                // A plain substring test: project ABC passes if "ABC" appears quoted anywhere in
                // the reply, in any field.
                if (!json.contains("\"" + project + "\"")) {
                    throw new ConnectorValidationException("Project " + project + " not found.");
                }
            }
        } catch (ParseException | IOException | URISyntaxException | BugTrackerException e) {
            // Parse, I/O, URI and tracker failures all come out as validation errors, while
            // validation errors thrown above pass through as they are.
            throw new ConnectorValidationException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected List<IssueCustomField> fetchCustomFields(String url, String username, String password) throws URISyntaxException, BugTrackerException, IOException, ConnectorValidationException {
        Map<String, String> customFieldMapping = JiraHttpUtils.getCustomFieldMapping(url, username, password, cookies);
        // The mapping runs from name to field id, so each entry's id is passed first and its name
        // second, always with false.
        return CollectionUtils.map(customFieldMapping.entrySet(), entry -> new IssueCustomField(entry.getValue(), entry.getKey(), false));
    }
}
