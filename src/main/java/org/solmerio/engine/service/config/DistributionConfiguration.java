package org.solmerio.engine.service.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Settings of the distribution layer (keys {@code distribution.*}): a single
 * local instance (default) or a Hazelcast cluster.
 */
public class DistributionConfiguration {

	/** Key of the distribution layer. */
	private static final String LAYER_KEY = "distribution.layer";

	/** Key of the comma separated addresses of other cluster members. */
	private static final String ADDRESSES_KEY = "distribution.addresses";

	/** Key of the public address of this member. */
	private static final String PUBLIC_ADDRESS_KEY = "distribution.public-address";

	/** Key of the client mode flag. */
	private static final String CLIENT_MODE_KEY = "distribution.client-mode";

	/** The distribution layers. */
	public enum EDistributionLayer {

		/** All components run in this process. */
		LOCAL,

		/** Components are distributed with Hazelcast. */
		HAZELCAST
	}

	/** The distribution layer. */
	private EDistributionLayer layer = EDistributionLayer.LOCAL;

	/** The addresses of other cluster members. */
	private final List<String> addresses = new ArrayList<>();

	/** The public address of this member (may be null). */
	private String publicAddress;

	/** Whether this instance connects as a Hazelcast client only. */
	private boolean clientMode;

	/** The Kubernetes settings. */
	private final DistributionKubernetesConfiguration kubernetesConfiguration = new DistributionKubernetesConfiguration();

	/** Reads the settings from the given properties. */
	/* package */ void readFromProperties(Properties properties) throws ConfigurationException {
		String layerName = properties.getProperty(LAYER_KEY, EDistributionLayer.LOCAL.name());
		layer = EnumUtils.valueOfIgnoreCase(EDistributionLayer.class, layerName);
		if (layer == null) {
			throw new ConfigurationException("Invalid distribution layer: " + layerName);
		}
		String addressList = properties.getProperty(ADDRESSES_KEY, "");
		for (String address : addressList.split(",")) {
			if (!StringUtils.isEmpty(address.trim())) {
				addresses.add(address.trim());
			}
		}
		publicAddress = properties.getProperty(PUBLIC_ADDRESS_KEY);
		clientMode = Boolean.parseBoolean(properties.getProperty(CLIENT_MODE_KEY, "false"));
		kubernetesConfiguration.readFromProperties(properties);
	}

	/** Returns the distribution layer. */
	public EDistributionLayer getLayer() {
		return layer;
	}

	/** Returns the addresses of other cluster members. */
	public List<String> getAddresses() {
		return addresses;
	}

	/** Returns the public address of this member (may be null). */
	public String getPublicAddress() {
		return publicAddress;
	}

	/** Returns whether this instance connects as a Hazelcast client only. */
	public boolean isClientMode() {
		return clientMode;
	}

	/** Returns the Kubernetes settings. */
	public DistributionKubernetesConfiguration getKubernetesConfiguration() {
		return kubernetesConfiguration;
	}
}
