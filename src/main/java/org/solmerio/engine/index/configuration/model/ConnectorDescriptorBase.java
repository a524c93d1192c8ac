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
 * Base class for model classes that configure connectors to external services like Redmine, Crucible etc.
 */
public abstract class ConnectorDescriptorBase extends ConfigurationBase
		implements Comparable<ConnectorDescriptorBase> {

	/** The name of the connector type. */
	private final String name;

	/** A short description of the connector. */
	private final String description;

	/** The URL where the server is reachable. */
	private final String url;

	/** The type of the connector this descriptor defines. */
	private final EConnectorType connectorType;

	/** The enum that represents the connector and provides its metadata. */
	public final IConnectorEnum<?> connectorEnum;

	/** The project ID. */
	private String projectId;

	/** The logo URL. */
	protected String logoUrl;
	
	/** The options in this connector by their name. */
	@XStreamOmitField
	private final Map<String, ConfigOptionDescriptorBase> optionByName = new HashMap<>();

	/**
	 * name is the enum's readable name, so every descriptor of one connector type shares it.
	 * logoUrl may be null.
	 */
	protected ConnectorDescriptorBase(IConnectorEnum<?> connectorEnum, EConnectorType connectorType, String url,
			String description, String logoUrl) {
		this.connectorEnum = connectorEnum;
		this.name = connectorEnum.getReadableName();
		this.connectorType = connectorType;
		this.url = url;
		this.description = description;
		this.logoUrl = logoUrl;
	}

	/** Constructor taking url, description and logo from the connector enum. */
	protected ConnectorDescriptorBase(IConnectorEnum<?> connectorEnum, EConnectorType connectorType) {
		this(connectorEnum, connectorType, connectorEnum.getWebsiteUrl(), connectorEnum.getDescription(),
				connectorEnum.getLogoUrl());
	}

	protected ConnectorDescriptorBase(IConnectorEnum<?> connectorEnum, EConnectorType connectorType, String url,
			String description) {
		// No logo, so getLogoUrl returns null.
		this(connectorEnum, connectorType, url, description, null);
	}

	/**
	 * Returns the name of the connector type (not the name or id of the connector configuration itself).
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the connector type.
	 */
	public EConnectorType getConnectorType() {
		return connectorType;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}

	@Override
	protected void addOption(ConfigOptionDescriptorBase option) {
		super.addOption(option);
		// The lookup is keyed by option name. A later option with the same name replaces the
		// earlier one here, and getOptionByName returns null for unknown names.
		optionByName.put(option.getName(), option);
	}

	public ConfigOptionDescriptorBase getOptionByName(String name) {
		return optionByName.get(name);
	}

	@Override
	protected void addMetricDescriptor(MetricDescriptor metric) {
		// Connectors never carry metrics or findings. Adding one fails immediately instead of
		// being ignored.
		throw new UnsupportedOperationException("Connectors may not have metrics!");
	}

	@Override
	protected void addFindingDescriptor(FindingDescriptor finding) {
		throw new UnsupportedOperationException("Connectors may not have findings!");
	}

	@Override
	public int compareTo(ConnectorDescriptorBase other) {
		// Orders by connector type name with case-sensitive String.compareTo. Two descriptors of
		// the same type compare as 0.
		return name.compareTo(other.name);
	}

	protected void checkNotEmpty(List<String> list, String name) throws ProjectConfigurationException {
		if (list.isEmpty()) {
			// Example: list "branches" with location "X" gives "Error: list branches in X may not
			// be empty!".
			throw new ProjectConfigurationException(
					"Error: list " + name + getFormattedErrorLocation() + " may not be empty!");
		}
	}

	protected void checkNotEmpty(String value, String name) throws ProjectConfigurationException {
		if (StringUtils.isEmpty(value)) {
			throw new ProjectConfigurationException(
					"Error: value " + name + getFormattedErrorLocation() + " may not be empty!");
		}
	}

	protected void checkNonNegative(double value, String name) throws ProjectConfigurationException {
		// Only strictly negative values fail. Zero passes, and so does NaN, since NaN < 0 is
		// false.
		if (value < 0) {
			throw new ProjectConfigurationException(
					"Error: value " + name + getFormattedErrorLocation() + " may not be negative!");
		}
	}

	/**
	 * Returns the pre-formatted error location string or the empty string, if it is <code>null</code>. This is a
	 * convenience method for subclasses.
	 */
	protected final String getFormattedErrorLocation() {
		String errorLocation = getErrorLocation();
		// null and empty both yield "", so the message reads "Error: value url may not be empty!"
		// with no location.
		if (StringUtils.isEmpty(errorLocation)) {
			return "";
		}

		return " in " + errorLocation;
	}

	/**
	 * Override this to provide a more rich location string for errors. This should include the name of the element so
	 * the user can properly identify the error. This is only the location without any prefix, e.g., in the message
	 * <i>Error: foo blubb is missing in &lt;errorLocation&gt;</i>, the <i>errorLocation</i> part is returned by this.
	 * By default the method returns <code>null</code> to indicate that no error location is available.
	 */
	protected String getErrorLocation() {
		return null;
	}

	/**
	 * Validates the remote service. Throw a {@link ConnectorValidationException} with a user readable message if the
	 * validation fails.
	 */
	public abstract void validate() throws ConnectorValidationException;

	/** Store tool specific data in the index. */
	public abstract void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException;

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	/**
	 * Returns whether or not this connector is actually enabled. The default implementation simply returns true.
	 */
	public boolean isEnabled(ServerOptionIndex serverOptionIndex) throws StorageException {
		// Subclasses override this to make enablement depend on server options.
		return true;
	}
}
