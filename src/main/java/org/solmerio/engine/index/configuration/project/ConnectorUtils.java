package org.solmerio.engine.index.configuration.project;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Optional;

import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.repository.base.RepositoryConnectorDescriptorBase;

/** Utilities for loading connectors from their configuration and validating them. */
public class ConnectorUtils {

	/** The name of the option of a repository connector's identifier. */
	private static final String REPOSITORY_IDENTIFIER_OPTION = "Repository identifier";

	/**
	 * Creates the connector descriptor of the configured type (as registered in the
	 * {@link ConfigRegistry}), sets its options from the configuration and
	 * initializes it. A repository connector's identifier is recorded in the
	 * configuration where it gives none.
	 */
	public static ConnectorDescriptorBase loadConnector(ConnectorConfiguration configuration,
			ConfigurationInitializationContext context, String projectId)
			throws ProjectConfigurationException {
		ConnectorDescriptorBase descriptor = null;
		for (ConnectorDescriptorBase candidate : ConfigRegistry.getInstance().createAllDescriptors()) {
			if (candidate.getName().equals(configuration.getType())) {
				descriptor = candidate;
				break;
			}
		}
		if (descriptor == null) {
			throw new ProjectConfigurationException("Unknown connector type: " + configuration.getType());
		}
		for (String optionName : configuration.getOptionNames()) {
			ConfigOptionDescriptorBase option = descriptor.getOptionByName(optionName);
			if (option == null) {
				throw new ProjectConfigurationException("Unknown option '" + optionName
						+ "' for connector " + configuration.getType());
			}
			option.setValue(configuration.getOptionValue(optionName));
		}
		if (descriptor instanceof RepositoryConnectorDescriptorBase
				&& configuration.getOptionValue(REPOSITORY_IDENTIFIER_OPTION) == null) {
			// the configuration names the identifier that the connector uses where it gives none
			// (the readers of the configuration look the connector up by it)
			configuration.setOptionValue(REPOSITORY_IDENTIFIER_OPTION,
					((RepositoryConnectorDescriptorBase) descriptor).getRepositoryIdentifier());
		}
		descriptor.setProjectId(projectId);
		descriptor.init(context);
		return descriptor;
	}

	/** Validates the connector against its remote service. */
	public static void validateConnector(ConnectorDescriptorBase descriptor)
			throws ProjectConfigurationException {
		try {
			descriptor.validate();
		} catch (ConnectorValidationException e) {
			throw new ProjectConfigurationException("Validation of connector " + descriptor.getName()
					+ " failed: " + e.getMessage(), e);
		}
	}

	/** Loads the connector and validates it. */
	public static ConnectorDescriptorBase loadAndValidateConnector(ConnectorConfiguration configuration,
			ConfigurationInitializationContext context, String projectId)
			throws ProjectConfigurationException {
		ConnectorDescriptorBase descriptor = loadConnector(configuration, context, projectId);
		validateConnector(descriptor);
		return descriptor;
	}

	/**
	 * Parses an ISO date ("2024-01-31", start of the day) or date-time
	 * ("2024-01-31T12:00:00"), in the server's time zone. Returns empty for anything
	 * else, e.g. a revision.
	 */
	public static Optional<ZonedDateTime> parseDate(String value) {
		if (value == null) {
			return Optional.empty();
		}
		String trimmed = value.trim();
		try {
			return Optional.of(LocalDate.parse(trimmed).atStartOfDay(ZoneId.systemDefault()));
		} catch (DateTimeParseException e) {
			// no date, try date-time below
		}
		try {
			return Optional.of(LocalDateTime.parse(trimmed).atZone(ZoneId.systemDefault()));
		} catch (DateTimeParseException e) {
			return Optional.empty();
		}
	}
}
