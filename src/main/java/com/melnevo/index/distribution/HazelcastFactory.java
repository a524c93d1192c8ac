/*
 * Builds either a Hazelcast client or a full cluster member from a distribution configuration,
 * choosing by client mode. Both paths set static addresses when the first configured address is
 * non-empty. When Kubernetes is enabled, both also switch on discovery and register a Kubernetes
 * discovery strategy filled from the non-empty Kubernetes settings. The member path additionally
 * turns off multicast and AWS joining and uses TCP-IP joining only without Kubernetes. It may also
 * block for a while resolving a public address before the instance is started.
 */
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

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.solmerio.engine.service.config.DistributionConfiguration;
import org.solmerio.engine.service.config.DistributionKubernetesConfiguration;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.concurrent.ThreadUtils;

/** Utility for creating of hazelcast instances based on configuration. */
public class HazelcastFactory {

	/**
	 * Together with the try count, a name that never resolves costs 10 × 6,000 ms, so member
	 * startup can stall for about 60 seconds before the public address is dropped.
	 */
	private static final int RESOLVE_HOST_WAIT_MS = 6_000;
	private static final int RESOLVE_HOST_TRIES = 10;

	/** Creates and returns the {@link HazelcastInstance} based on the given configuration. */
	public static HazelcastInstance createHazelcastInstance(DistributionConfiguration configuration) {
		// Uses this factory's own logger, which the overload below only needs for public address
		// resolution messages.
		return createHazelcastInstance(configuration, Logger.getLogger(HazelcastFactory.class));
	}

	/** Create hazelcast instance based on the given configuration. */
	public static HazelcastInstance createHazelcastInstance(DistributionConfiguration configuration, Logger logger) {
		// Fails fast for any other distribution layer, since everything below builds
		// Hazelcast-specific settings.
		CCSMAssert.isTrue(configuration.getLayer() == DistributionConfiguration.EDistributionLayer.HAZELCAST,
				"May only call with hazelcast configuration!");

		if (configuration.isClientMode()) {
			ClientConfig config = new ClientConfig();
			ClientNetworkConfig networkConfig = config.getNetworkConfig();
			// The client keeps retrying its connection without a practical limit instead of giving
			// up after a few attempts.
			networkConfig.setConnectionAttemptLimit(Integer.MAX_VALUE);
			if (hasValidAddresses(configuration)) {
				networkConfig.setAddresses(configuration.getAddresses());
			}
			if (configuration.getKubernetesConfiguration().isEnabled()) {
				// The discovery strategy added below only takes effect with this property switched
				// on, so both follow the same Kubernetes flag.
				config.setProperty("hazelcast.discovery.enabled", "true");
			}
			addDiscoveryStrategies(configuration, networkConfig.getDiscoveryConfig());
			return HazelcastClient.newHazelcastClient(config);
		} else {
			Config config = new Config();
			NetworkConfig networkConfig = config.getNetworkConfig();
			networkConfig.setReuseAddress(true);
			// disable multicast/autodetect stuff and use either kubernetes
			// native discovery or our own tcpip in-house solution
			networkConfig.getJoin().getMulticastConfig().setEnabled(false);
			networkConfig.getJoin().getAwsConfig().setEnabled(false);
			// TCP-IP joining is used only when Kubernetes is off; with Kubernetes on it stays
			// disabled even if members are set further down.
			networkConfig.getJoin().getTcpIpConfig().setEnabled(!configuration.getKubernetesConfiguration().isEnabled());

			// wait and resolve public address, if set
			if (!StringUtils.isEmpty(configuration.getPublicAddress())) {
				// Runs before the instance is created, so the member is configured with the public
				// address only once the name resolves.
				waitResolveAndSetPublicAdress(configuration, networkConfig, logger);
			}

			// initialize tcp-ip join if addresses are set
			if (hasValidAddresses(configuration)) {
				networkConfig.getJoin().getTcpIpConfig().setMembers(configuration.getAddresses());
				networkConfig.getJoin().getTcpIpConfig().setConnectionTimeoutSeconds(60);
			}
			if (configuration.getKubernetesConfiguration().isEnabled()) {
				config.setProperty("hazelcast.discovery.enabled", "true");
			}
			addDiscoveryStrategies(configuration, networkConfig.getJoin().getDiscoveryConfig());

			return Hazelcast.newHazelcastInstance(config);
		}
	}

	/** Resolve given public address and set it for the network config. */
	private static void waitResolveAndSetPublicAdress(DistributionConfiguration configuration,
			NetworkConfig networkConfig, Logger logger) {
		for (int i = 0; i < RESOLVE_HOST_TRIES; ++i) {
			try {
				// The resolved address is discarded: the lookup only proves the name resolves, and
				// the original string is what gets configured.
				InetAddress.getByName(configuration.getPublicAddress());
				networkConfig.setPublicAddress(configuration.getPublicAddress());
				return;
			} catch (UnknownHostException e) {
				logger.info("Could not resolve '" + configuration.getPublicAddress() + "', retrying in "
						+ RESOLVE_HOST_WAIT_MS + "ms...");
				// Sleeps after every failure, including the last one, before the final error is
				// logged.
				ThreadUtils.sleep(RESOLVE_HOST_WAIT_MS);
			}
		}

		// Startup continues without a public address rather than failing.
		logger.error("Could not resolve '" + configuration.getPublicAddress() + "'. Ignoring it...");
	}

	/** @return whether the given configuration contains valid addresses. */
	private static boolean hasValidAddresses(DistributionConfiguration configuration) {
		// Only the first entry is checked, so an empty list or one starting with an empty string,
		// such as [""], counts as having no addresses, while later empty entries pass through.
		return !configuration.getAddresses().isEmpty()
				&& !StringUtils.isEmpty(configuration.getAddresses().get(0));
	}

	/** Initialized the Kubernetes discovery strategy. */
	private static void addDiscoveryStrategies(DistributionConfiguration configuration,
			DiscoveryConfig discoveryConfig) {
		DistributionKubernetesConfiguration kubernetesConfiguration = configuration.getKubernetesConfiguration();
		// With Kubernetes disabled nothing is added and the discovery config is left untouched.
		if (kubernetesConfiguration.isEnabled()) {
			DiscoveryStrategyConfig discoveryStrategy = new DiscoveryStrategyConfig(
					new HazelcastKubernetesDiscoveryStrategyFactory());

			addPropertyIfNotEmpty(discoveryStrategy, "namespace", kubernetesConfiguration.getNamespace());
			addPropertyIfNotEmpty(discoveryStrategy, "service-name", kubernetesConfiguration.getServiceName());
			addPropertyIfNotEmpty(discoveryStrategy, "service-label-name",
					kubernetesConfiguration.getServiceLabelName());
			addPropertyIfNotEmpty(discoveryStrategy, "service-label-value",
					kubernetesConfiguration.getServiceLabelValue());
			discoveryConfig.addDiscoveryStrategyConfig(discoveryStrategy);
		}
	}

	/** Adds a property (key/value) if the value is not null or empty. */
	private static void addPropertyIfNotEmpty(DiscoveryStrategyConfig discoveryStrategy, String key, String value) {
		// Null and empty strings are both skipped, so unset settings never reach the strategy as
		// blank properties.
		if (!StringUtils.isEmpty(value)) {
			discoveryStrategy.addProperty(key, value);
		}
	}
}
