/*
 * Supplies the TFS SDK with HTTP clients and metadata storage for every connection opened through
 * its singleton. The HTTP client factories it creates, one per server URI and credentials, all
 * hand out the same pooled multithreaded connection manager. That manager's shutdown does nothing,
 * so closing one connection does not take the pool away from the others. Clients get the
 * configured user agent and, when system properties name one, a proxy for the server's scheme.
 * Metadata goes under a tfs-data folder in the working directory, which is cleared when the
 * singleton is first built.
 */
package com.melnevo.core.tfs;

import com.microsoft.tfs.core.config.ConnectionInstanceData;
import com.microsoft.tfs.core.config.DefaultConnectionAdvisor;
import com.microsoft.tfs.core.config.httpclient.DefaultHTTPClientFactory;
import com.microsoft.tfs.core.config.httpclient.HTTPClientFactory;
import com.microsoft.tfs.core.config.httpclient.internal.DefaultSSLProtocolSocketFactory;
import com.microsoft.tfs.core.config.persistence.PersistenceStoreProvider;
import com.microsoft.tfs.core.httpclient.HostConfiguration;
import com.microsoft.tfs.core.httpclient.HttpClient;
import com.microsoft.tfs.core.httpclient.HttpConnectionManager;
import com.microsoft.tfs.core.httpclient.HttpState;
import com.microsoft.tfs.core.httpclient.MultiThreadedHttpConnectionManager;
import com.microsoft.tfs.core.httpclient.ProxyHost;
import com.microsoft.tfs.core.httpclient.params.HttpClientParams;
import com.microsoft.tfs.core.httpclient.params.HttpConnectionManagerParams;
import com.microsoft.tfs.core.httpclient.protocol.DefaultProtocolSocketFactory;
import com.microsoft.tfs.core.httpclient.protocol.Protocol;
import com.microsoft.tfs.core.httpclient.protocol.ProtocolSocketFactory;
import com.microsoft.tfs.core.persistence.FilesystemPersistenceStore;
import com.microsoft.tfs.core.persistence.VersionedVendorFilesystemPersistenceStore;
import com.melnevo.core.migration.EMelnevoVersion;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemUtils;

/**
 * Changes specific connection parameters to use Melnevo user agent and use Melnevo specific folder for storing
 * metadata.
 */
/* package */class MelnevoTfsConnectionAdvisor extends DefaultConnectionAdvisor {

	/**
	 * Stores the singleton.
	 */
	private static MelnevoTfsConnectionAdvisor instance;

	/** The HTTP client factories we have created, by connection key. */
	private final Map<String, HTTPClientFactory> httpClientFactories = new HashMap<String, HTTPClientFactory>();

	/** The HttpConnectionManager. */
	private HttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager() {
		@Override
		public synchronized void shutdown() {
			// Intentionally empty so the shared connection manager is never shut down.
		}
	};

	/** The ProtocolSocketFactory. */
	private final ProtocolSocketFactory socketFactory = new DefaultProtocolSocketFactory();

	/** The SecureProtocolSocketFactory. */
	private final ProtocolSocketFactory sslSocketFactory = new DefaultSSLProtocolSocketFactory();

	/** Actual user agent used. */
	public static final String USER_AGENT = "Melnevo/" + EMelnevoVersion.CURRENT_VERSION + " (" + SystemUtils
			.getHostName() + ")";

	/**
	 * Created with the singleton, so the tfs-data folder is wiped once per process, before any
	 * connection stores metadata.
	 */
	private final MelnevoPersistenceStoreProvider persistenceStoreProvider = new MelnevoPersistenceStoreProvider();

	/**
	 * Private constructor to disable access from other classes.
	 */
	private MelnevoTfsConnectionAdvisor() {
		super(Locale.getDefault(), TimeZone.getDefault());

		// These limits apply to the one shared manager, so they cap connections across all TFS
		// connections of the process, not per connection.
		HttpConnectionManagerParams params = connectionManager.getParams();

		// Each limit can be overridden by a system property; without one, the pool allows 40
		// connections in total and 10 per host.
		params.setMaxTotalConnections(Integer.getInteger("com.microsoft.tfs.core.maxTotalConnections", 40));
		params.setMaxConnectionsPerHost(HostConfiguration.ANY_HOST_CONFIGURATION,
				Integer.getInteger("com.microsoft.tfs.core.maxConnectionsPerHost", 10));
		// The property is in seconds and the parameter in milliseconds, so the default 30 becomes
		// 30000.
		params.setConnectionTimeout(Integer.getInteger("com.microsoft.tfs.core.connectTimeoutSeconds", 30) * 1000);
	}

	/**
	 * Returns the singleton.
	 */
	public synchronized static MelnevoTfsConnectionAdvisor getInstance() {
		// Runs under the class lock of this synchronized method, so concurrent first calls still
		// build one instance.
		if (instance == null) {
			instance = new MelnevoTfsConnectionAdvisor();
		}
		return instance;
	}

	/**
	 * Gets the HTTP client factory.
	 */
	@Override
	public synchronized HTTPClientFactory getHTTPClientFactory(final ConnectionInstanceData instanceData) {
		String instanceDataHash = getConnectionInstanceDataKey(instanceData);

		HTTPClientFactory httpClientFactory = httpClientFactories.get(instanceDataHash);
		// Factories are cached per key, so repeated connections to the same server with the same
		// credentials reuse one factory.
		if (httpClientFactory == null) {
			httpClientFactory = new MelnevoHttpClientFactory(instanceData);
			httpClientFactories.put(instanceDataHash, httpClientFactory);
		}

		return httpClientFactory;
	}

	private static String getConnectionInstanceDataKey(ConnectionInstanceData instanceData) {
		String key = instanceData.getServerURI().toString();
		if (instanceData.getCredentials() != null) {
			// Without credentials the key is the server URI alone; with them, the credentials'
			// string form is prefixed, so different accounts on one server get separate factories.
			key = instanceData.getCredentials().toString() + "@" + key;
		}
		return key;
	}

	/**
	 * Our own {@link DefaultHTTPClientFactory} implementation.
	 */
	private class MelnevoHttpClientFactory extends DefaultHTTPClientFactory {

		public MelnevoHttpClientFactory(final ConnectionInstanceData connectionInstanceData) {
			super(connectionInstanceData);
		}

		@Override
		public HttpConnectionManager createConnectionManager(final ConnectionInstanceData connectionInstanceData) {
			// Every factory returns the shared manager instead of creating its own, which is why
			// the no-op shutdown matters.
			return connectionManager;
		}

		@Override
		public HttpClient createHTTPClient(final HttpConnectionManager connectionManager,
				final ConnectionInstanceData connectionInstanceData) {
			// Protocol registration is global, so each client creation re-registers the plain and
			// TLS socket factories, replacing earlier registrations for these schemes.
			Protocol.registerProtocol("http", new Protocol("http", socketFactory, 80));
			Protocol.registerProtocol("https", new Protocol("https", sslSocketFactory, 443));

			return new HttpClient(connectionManager);
		}

		@Override
		public void configureClientProxy(
				final HttpClient httpClient,
				final HostConfiguration hostConfiguration,
				final HttpState httpState,
				final ConnectionInstanceData connectionInstanceData) {
			final String serverScheme = connectionInstanceData.getServerURI().getScheme();

			// Reads the Java proxy property for the server's scheme, such as https.proxyHost for
			// an https URI; with no host set, no proxy is configured.
			final String host = System.getProperty(serverScheme + ".proxyHost");

			if (!StringUtils.isEmpty(host)) {
				final String portString = System.getProperty(serverScheme + ".proxyPort");

				ProxyHost proxyHost = new ProxyHost(host);

				// A port is used only if it is all digits, e.g. 8080; a value like 8080a or an
				// absent port leaves the proxy host without an explicit port.
				if (portString != null && Pattern.matches("\\d+", portString)) {
					proxyHost = new ProxyHost(host, Integer.parseInt(portString));
				}
				hostConfiguration.setProxyHost(proxyHost);
			}
		}

		@Override
		public void configureClientParams(final HttpClient httpClient, final HttpClientParams params,
				final ConnectionInstanceData connectionInstanceData) {
			// The superclass settings are applied first so that the user agent set next overrides
			// any it chose.
			super.configureClientParams(httpClient, params, connectionInstanceData);
			params.setParameter("http.useragent", USER_AGENT);
		}
	}

	@Override
	public PersistenceStoreProvider getPersistenceStoreProvider(ConnectionInstanceData instanceData) {
		return persistenceStoreProvider;
	}

	/**
	 * Implementation of {@link PersistenceStoreProvider} for Melnevo.
	 */
	private static class MelnevoPersistenceStoreProvider implements PersistenceStoreProvider {

		private final VersionedVendorFilesystemPersistenceStore cachePersistenceStore;
		private final VersionedVendorFilesystemPersistenceStore configurationPersistenceStore;
		private final VersionedVendorFilesystemPersistenceStore logPersistenceStore;

		public MelnevoPersistenceStoreProvider() {

			// The relative path resolves against the working directory; existing contents are
			// deleted recursively so no metadata survives from a previous run.
			File tfsDataFolder = new File("tfs-data");
			if (tfsDataFolder.exists()) {
				FileSystemUtils.deleteRecursively(tfsDataFolder);
			}

			VersionedVendorFilesystemPersistenceStore basePersistenceStore = new MelnevoVersionedVendorFilesystemPersistenceStore(
					tfsDataFolder);
			// Cache, configuration and log stores are child folders of the one base store, and the
			// getters always return these same instances.
			cachePersistenceStore = (VersionedVendorFilesystemPersistenceStore) basePersistenceStore
					.getChildStore("Cache");
			configurationPersistenceStore = (VersionedVendorFilesystemPersistenceStore) basePersistenceStore
					.getChildStore("Configuration");
			logPersistenceStore = (VersionedVendorFilesystemPersistenceStore) basePersistenceStore
					.getChildStore("Logs");
		}

		@Override
		public FilesystemPersistenceStore getCachePersistenceStore() {
			return cachePersistenceStore;
		}

		@Override
		public FilesystemPersistenceStore getConfigurationPersistenceStore() {
			return configurationPersistenceStore;
		}

		@Override
		public FilesystemPersistenceStore getLogPersistenceStore() {
			return logPersistenceStore;
		}

	}

	/**
	 * Persistence store rooted in the given directory.
	 */
	private static class MelnevoVersionedVendorFilesystemPersistenceStore
			extends VersionedVendorFilesystemPersistenceStore {

		public MelnevoVersionedVendorFilesystemPersistenceStore(File directory) {
			super(directory);
		}
	}
}
