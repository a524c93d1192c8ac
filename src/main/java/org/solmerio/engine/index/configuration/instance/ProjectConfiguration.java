package org.solmerio.engine.index.configuration.instance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * The configuration of a project as given by the user: its id, name, alias,
 * description, analysis profile and connectors. It is stored in the project's
 * meta index together with the analysis profile it was created with.
 */
@ExportToJavaScript
public class ProjectConfiguration implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The full name of the project. */
	private String name;

	/** The id of the project (the name of its storage partition). */
	private String id;

	/** The optional alias of the project. */
	private String alias;

	/** The description of the project. */
	private String description;

	/** The name of the analysis profile. */
	private String analysisProfileName;

	/** The profile the project was created with, or null. */
	private AnalysisProfile embeddedProfile;

	/** The metric threshold configuration of the project, or null. */
	private MetricThresholdConfiguration metricThresholdConfiguration;

	/** The connectors of the project. */
	private List<ConnectorConfiguration> connectors = new ArrayList<>();

	/** Constructor. */
	public ProjectConfiguration(String name, String id, String analysisProfileName) {
		this.name = name;
		this.id = id;
		this.analysisProfileName = analysisProfileName;
	}

	/** Returns the full name of the project. */
	public String getName() {
		return name;
	}

	/** Returns the id of the project. */
	public String getId() {
		return id;
	}

	/** Returns the alias of the project or null. */
	public String getAlias() {
		return alias;
	}

	/** Sets the alias of the project. */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** Returns the description of the project. */
	public String getDescription() {
		return description;
	}

	/** Sets the description of the project. */
	public void setDescription(String description) {
		this.description = description;
	}

	/** Returns the name of the analysis profile. */
	public String getAnalysisProfileName() {
		return analysisProfileName;
	}

	/** Sets the name of the analysis profile. */
	public void setAnalysisProfileName(String analysisProfileName) {
		this.analysisProfileName = analysisProfileName;
	}

	/** Returns the profile the project was created with or null. */
	public AnalysisProfile getEmbeddedProfile() {
		return embeddedProfile;
	}

	/** Sets the profile the project was created with. */
	public void setEmbeddedProfile(AnalysisProfile embeddedProfile) {
		this.embeddedProfile = embeddedProfile;
	}

	/** Returns the metric threshold configuration of the project or null. */
	public MetricThresholdConfiguration getMetricThresholdConfiguration() {
		return metricThresholdConfiguration;
	}

	/** Sets the metric threshold configuration of the project. */
	public void setMetricThresholdConfiguration(
			MetricThresholdConfiguration metricThresholdConfiguration) {
		this.metricThresholdConfiguration = metricThresholdConfiguration;
	}

	/** Returns the connectors of the project. */
	public UnmodifiableList<ConnectorConfiguration> getConnectors() {
		if (connectors == null) {
			return CollectionUtils.emptyList();
		}
		return CollectionUtils.asUnmodifiable(connectors);
	}

	/** Returns the connectors of the given type (the readable connector name). */
	public List<ConnectorConfiguration> getConnectorsByName(String type) {
		return getConnectors().stream().filter(connector -> type.equals(connector.getType()))
				.collect(Collectors.toList());
	}

	/** Returns the first connector of the given type (the readable connector name). */
	public Optional<ConnectorConfiguration> getConnectorByName(String type) {
		return getConnectorsByName(type).stream().findFirst();
	}
}
