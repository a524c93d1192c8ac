package com.melnevo.index.distribution;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.config.ClientNetworkConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.DiscoveryConfig;
import com.hazelcast.config.DiscoveryStrategyConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.kubernetes.HazelcastKubernetesDiscoveryStrategyFactory;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.service.config.DistributionConfiguration;
import org.solmerio.engine.service.config.DistributionKubernetesConfiguration;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Helper class for creating a hazelcast instance. */
public class HazelcastFactory {

	/** Creates and returns the {@link HazelcastInstance} based on the given configuration. */
	public static HazelcastInstance createHazelcastInstance(DistributionConfiguration configuration) {

		// This is a precondition: only the Hazelcast distribution layer may reach this code.
		CCSMAssert.isTrue(configuration.getLayer() == DistributionConfiguration.EDistributionLayer.HAZELCAST,
				"May only call with hazelcast configuration!");

		if (configuration.isClientMode()) {
			ClientConfig config = new ClientConfig();

			ClientNetworkConfig networkConfig = config.getNetworkConfig();
			// Setting the limit to Integer.MAX_VALUE keeps the client retrying its connection
			// instead of giving up after a few attempts.
			networkConfig.setConnectionAttemptLimit(Integer.MAX_VALUE);

			// An address list whose first entry is empty, such as [""], is treated as if no
			// addresses were given.
			if (hasValidAddresses(configuration)) {
				networkConfig.setAddresses(configuration.getAddresses());
			}
			if (configuration.getKubernetesConfiguration().isEnabled()) {
				config.setProperty("hazelcast.discovery.enabled", "true");
			}

			// On the client, the Kubernetes strategy goes into the network discovery config. On
			// the member, it goes into the join config instead.
			addDiscoveryStrategies(configuration, networkConfig.getDiscoveryConfig());

			return HazelcastClient.newHazelcastClient(config);
		}

		Config config = new Config();

		NetworkConfig networkConfig = config.getNetworkConfig();
		// Reuse address lets the member bind its port again while an earlier socket on that port
		// is still closing.
		networkConfig.setReuseAddress(true);

		// Multicast discovery is disabled.
		networkConfig.getJoin().getMulticastConfig().setEnabled(false);

		// The "other" way of discovering other hazelcast servers, the AWS autodiscovery is disabled as well.
		networkConfig.getJoin().getAwsConfig().setEnabled(false);

		// If Kubernetes discovery is enabled, the default discovery via TCP/IP should be disabled and Kubernetes
		// discovery used instead.
		networkConfig.getJoin().getTcpIpConfig().setEnabled(!configuration.getKubernetesConfiguration().isEnabled());

		// If the public address is empty, the public address is left at Hazelcast's default.
		if (!StringUtils.isEmpty(configuration.getPublicAddress())) {
			networkConfig.setPublicAddress(configuration.getPublicAddress());
		}

		if (hasValidAddresses(configuration)) {
			networkConfig.getJoin().getTcpIpConfig().setMembers(configuration.getAddresses());
		}

		if (configuration.getKubernetesConfiguration().isEnabled()) {
			// The discovery strategy added below is only used when this property is enabled.
			// TCP/IP join has already been switched off in this case.
			config.setProperty("hazelcast.discovery.enabled", "true");
		}

		addDiscoveryStrategies(configuration, networkConfig.getJoin().getDiscoveryConfig());

		return Hazelcast.newHazelcastInstance(config);
	}

	/** Returns true if the given configuration has valid addresses, i.e. not null or empty. */
	private static boolean hasValidAddresses(DistributionConfiguration configuration) {
		// Only the first entry is checked, so empty entries after it are passed on unchanged.
		return !configuration.getAddresses().isEmpty()
				&& !StringUtils.isEmpty(configuration.getAddresses().get(0));
	}

	/** Configures the given discovery strategies. */
	private static void addDiscoveryStrategies(DistributionConfiguration configuration,
			DiscoveryConfig discoveryConfig) {
		
		DistributionKubernetesConfiguration kubernetesConfiguration = configuration.getKubernetesConfiguration();
		// When Kubernetes is disabled, no strategy is added and the discovery config stays
		// untouched.
		if (kubernetesConfiguration.isEnabled()) {
			DiscoveryStrategyConfig discoveryStrategy =
					new DiscoveryStrategyConfig(new HazelcastKubernetesDiscoveryStrategyFactory());
			
			// Empty settings are left out rather than passed as empty strings.
			addPropertyIfNotEmpty(discoveryStrategy, "namespace", kubernetesConfiguration.getNamespace());
			addPropertyIfNotEmpty(discoveryStrategy, "service-name", kubernetesConfiguration.getServiceName());
			addPropertyIfNotEmpty(discoveryStrategy, "service-label-name",
					kubernetesConfiguration.getServiceLabelName());
			addPropertyIfNotEmpty(discoveryStrategy, "service-label-value",
					kubernetesConfiguration.getServiceLabelValue());

			discoveryConfig.addDiscoveryStrategyConfig(discoveryStrategy);
		}
	}

	/** Adds a property to the given {@link DiscoveryStrategyConfig} if the value is not null and not empty. */
	private static void addPropertyIfNotEmpty(DiscoveryStrategyConfig discoveryStrategy, String key, String value) {
		if (!StringUtils.isEmpty(value)) {
			discoveryStrategy.addProperty(key, value);
		}
	}

}
