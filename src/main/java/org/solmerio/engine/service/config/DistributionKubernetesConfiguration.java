package org.solmerio.engine.service.config;

import java.util.Properties;

/**
 * Settings of the Kubernetes discovery of Hazelcast members (keys
 * {@code distribution.kubernetes.*}).
 */
public class DistributionKubernetesConfiguration {

	/** Key prefix of the Kubernetes settings. */
	private static final String KEY_PREFIX = "distribution.kubernetes.";

	/** Whether Kubernetes discovery is used. */
	private boolean enabled;

	/** The Kubernetes namespace. */
	private String namespace;

	/** The name of the Kubernetes service. */
	private String serviceName;

	/** The label name of the Kubernetes service. */
	private String serviceLabelName;

	/** The label value of the Kubernetes service. */
	private String serviceLabelValue;

	/** Reads the settings from the given properties. */
	/* package */ void readFromProperties(Properties properties) {
		enabled = Boolean.parseBoolean(properties.getProperty(KEY_PREFIX + "enabled", "false"));
		namespace = properties.getProperty(KEY_PREFIX + "namespace");
		serviceName = properties.getProperty(KEY_PREFIX + "service-name");
		serviceLabelName = properties.getProperty(KEY_PREFIX + "service-label-name");
		serviceLabelValue = properties.getProperty(KEY_PREFIX + "service-label-value");
	}

	/** Returns whether Kubernetes discovery is used. */
	public boolean isEnabled() {
		return enabled;
	}

	/** Returns the namespace (may be null). */
	public String getNamespace() {
		return namespace;
	}

	/** Returns the service name (may be null). */
	public String getServiceName() {
		return serviceName;
	}

	/** Returns the service label name (may be null). */
	public String getServiceLabelName() {
		return serviceLabelName;
	}

	/** Returns the service label value (may be null). */
	public String getServiceLabelValue() {
		return serviceLabelValue;
	}
}
