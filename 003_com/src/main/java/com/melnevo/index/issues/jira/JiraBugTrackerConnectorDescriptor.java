/*
 * Connects the base bug tracker descriptor to Jira: the constructors pass a name, link,
 * description and credentials upward and then call autoExpose, and JiraSynchronizer is named as
 * the processor class. The cookie list is exposed as an expert setting and used in three places:
 * it goes into the trigger's block parameters, and it is sent with the HTTP calls for account
 * validation and for fetching custom fields.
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
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class JiraBugTrackerConnectorDescriptor
		extends BugTrackerConnectorDescriptorBase {

	private static final Logger LOGGER =
			Logger.getLogger(JiraBugTrackerConnectorDescriptor.class);

	/** The path to get all Jira projects. */
	private static final String PROJECT_PATH = "rest/api/2/project";

	/**
	 * @see SolmeRioConfigurationBase#SolmeRioConfigurationBase()
	 */
	public JiraBugTrackerConnectorDescriptor() {
		this(null);
	}

	/**
	 * @see SolmeRioConfigurationBase#SolmeRioConfigurationBase(AccountCredentials)
	 */
	public JiraBugTrackerConnectorDescriptor(AccountCredentials credentials) {
		super("Jira", "https://www.atlassian.com/en/software/jira",
				"Loads issues from the Jira tracker.", credentials);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass() {
		// Casting through the raw Class lets the compiler accept the conversion to the wildcard
		// type; the suppressed warnings cover this.
		return (Class<? extends ISolmeRioProcessor>) (Class) JiraSynchronizer.class;
	}

	/** Cookies (e.g., for SSO). */
	@AConfigExposed(name = "Cookies", visibility = EConfigVisibility.EXPERT, description = "Pattern: (<domain>:)?<name>=<value>", multilineText = true, changeRequiresReAnalysis = false)
	private final List<String> cookies = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder)
			throws ProjectConfigurationException {
		// The base parameters are set first, and then the whole cookie list is added under the
		// block parameter cookie.cookieString.
		super.configureAdditionalParameters(triggerBuilder);

		triggerBuilder.addBlockParameters("cookie.cookieString",
				cookies);
	}

	/**
	 * Checks that the Jira projects can be retrieved with the given account
	 * details and that all configured projects exist.
	 */
	public void validateAccountDetails(String url, String username,
			String password) throws ConnectorValidationException {
		try {
			// The configured cookies go with the request, so account checks and later loads use
			// the same session values.
			String json = JiraHttpUtils.getEntityAsJsonString(url, username,
					password, PROJECT_PATH, cookies);
			for (String project : getProjects()) {
				// The check is a plain text search, so project ABC passes if the string "ABC" in
				// quotes appears anywhere in the response, not only as a project key.
				if (!json.contains("\"" + project + "\"")) {
					throw new ConnectorValidationException("Project " + project
							+ " not found.");
				}
			}
			// JSON validity is checked only after the project loop, so a malformed response can
			// first fail as "Project ... not found".
			if (!JsonUtils.isValidJson(json)) {
				LOGGER.warn("Invalid JSON when connecting: " + json);
				throw new ConnectorValidationException(
						"Projects not found. Is all provided information correct?");
			}
		} catch (ParseException | IOException | URISyntaxException
				| BugTrackerException e) {
			// All listed failures are wrapped, so callers only need to handle
			// ConnectorValidationException.
			throw new ConnectorValidationException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected List<IssueCustomField> fetchCustomFields(String url,
			String username, String password)
			throws URISyntaxException, BugTrackerException, IOException {
		Map<String, String> customFieldMapping = JiraHttpUtils
				.getCustomFieldMapping(url, username, password, cookies);

		// Each map entry gives one field, with the map value as the first argument, the key as the
		// second, and false as the third.
		return CollectionUtils.map(customFieldMapping.entrySet(),
				entry -> new IssueCustomField(entry.getValue(), entry.getKey(),
						false));
	}
}
