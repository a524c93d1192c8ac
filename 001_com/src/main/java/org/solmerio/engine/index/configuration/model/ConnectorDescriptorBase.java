package org.solmerio.engine.index.configuration.model;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for connector descriptors.
 */
public abstract class ConnectorDescriptorBase extends ConfigurationBase
		implements Comparable<ConnectorDescriptorBase> {

	/** The type of this connector. */
	public final EConnectorType connectorType;

	/** The enum that represents the connector and provides its metadata. */
	public final IConnectorEnum<?> connectorEnum;

	/** Maps option name to descriptor. */
	@XStreamOmitField
	private final Map<String, ConfigOptionDescriptorBase> optionByName = new HashMap<>();

	/** The ID of the project this connector should connect to. */
	private String projectId;

	/** Main constructor, performs minimal initialization of connector descriptor. */
	protected ConnectorDescriptorBase(IConnectorEnum<?> connectorEnum,
			EConnectorType connectorType) {
		// Both fields are final and set only here, so a descriptor's type and enum never change
		// after construction.
		this.connectorType = connectorType;
		this.connectorEnum = connectorEnum;
	}

	/** Returns the name of the connector. */
	public String getName() {
		return connectorEnum.getReadableName();
	}

	/** Returns the type of the connector. */
	public EConnectorType getConnectorType() {
		return connectorType;
	}

	/** Returns the description of the connector. */
	public String getDescription() {
		return connectorEnum.getDescription();
	}

	/** Returns the url of the connector. */
	public String getUrl() {
		return connectorEnum.getWebsiteUrl();
	}

	/** Returns the logo url of the connector. */
	public String getLogoUrl() {
		return connectorEnum.getLogoUrl();
	}

	/**
	 * Adds a given option.
	 */
	@Override
	protected void addOption(ConfigOptionDescriptorBase option) {
		super.addOption(option);
		// The base class records the option first. A later option with the same name replaces the
		// earlier one in this lookup map.
		optionByName.put(option.getName(), option);
	}

	/** Returns the option with the given name or null if no option exists. */
	public ConfigOptionDescriptorBase getOptionByName(String name) {
		return optionByName.get(name);
	}

	@Override
	protected void addMetricDescriptor(MetricDescriptor metric) {
		// Connectors carry options only, so registering a metric always fails with this exception.
		throw new UnsupportedOperationException("Connectors may not have metrics!");
	}

	@Override
	protected void addFindingDescriptor(FindingDescriptor finding) {
		throw new UnsupportedOperationException("Connectors may not have findings!");
	}

	/**
	 * Returns a negative integer, zero, or a positive integer if this object is less
	 * than, equal to, or greater than the specified object.
	 */
	@Override
	public int compareTo(ConnectorDescriptorBase other) {
		// Ordering uses only the readable name and is case-sensitive, so "Zeta" sorts before
		// "alpha". Two connectors with the same name compare as equal even if their types differ.
		return this.getName().compareTo(other.getName());
	}

	/**
	 * Checks that the given list is not empty and throws an exception if it is. The
	 * error location is included in the exception message.
	 */
	protected void checkNotEmpty(List<String> list, String name)
			throws ProjectConfigurationException {
		// The list itself must not be null. Only an empty list is reported as a configuration
		// error.
		if (list.isEmpty()) {
			throw new ProjectConfigurationException("Error: list "
					+ name + getFormattedErrorLocation() + " may not be empty!");
		}
	}

	/**
	 * Checks that the given value is not empty nor <code>null</code> and throws an
	 * exception if it is. The error location is included in the exception message.
	 */
	protected void checkNotEmpty(String value, String name)
			throws ProjectConfigurationException {
		// Both null and "" are rejected with the same message.
		if (StringUtils.isEmpty(value)) {
			throw new ProjectConfigurationException("Error: value "
					+ name + getFormattedErrorLocation() + " may not be empty!");
		}
	}

	/**
	 * Checks that the given value is non-negative and throws an exception if it is.
	 * The error location is included in the exception message.
	 */
	protected void checkNonNegative(double value, String name)
			throws ProjectConfigurationException {
		// Zero is accepted. NaN also passes, because NaN < 0 is false.
		if (value < 0) {
			throw new ProjectConfigurationException("Error: value "
					+ name + getFormattedErrorLocation() + " may not be negative!");
		}
	}

	/**
	 * Returns the formatted error location.
	 */
	private String getFormattedErrorLocation() {
		String errorLocation = getErrorLocation();
		// With location "repo A" the message reads "Error: value url in repo A may not be empty!".
		// With a null or empty location it reads "Error: value url may not be empty!".
		if (StringUtils.isEmpty(errorLocation)) {
			return "";
		}
		return " in " + errorLocation;
	}

	/** Returns the location identifier to use for error messages. Default impl. returns null. */
	protected String getErrorLocation() {
		return null;
	}

	/**
	 * Tests that the connector config. is valid. This involves testing whether
	 * external systems like a repository is reachable.
	 */
	public abstract void validate() throws ConnectorValidationException;

	/**
	 * Stores any potential configuration data to the project storage system.
	 */
	public abstract void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException;

	/** Returns the ID of the project to connect to. */
	public String getProjectId() {
		return projectId;
	}

	/** Sets the ID of the project to connect to. */
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	/** Returns whether this connector is enabled. */
	public boolean isEnabled(ServerOptionIndex serverOptionIndex)
			throws StorageException {
		// By default a connector is enabled whatever the server options say. Subclasses may
		// override this to consult them.
		return true;
	}

}
