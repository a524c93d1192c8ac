package org.solmerio.engine.service.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.OptionalInt;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Built only through the static factories. It has no setters, so values stay as read.
 */
public class ServerConfiguration {

	private static final Logger LOGGER = Logger.getLogger(ServerConfiguration.class);

	/** The key used to check for the server port parameter */
	private static final String SERVER_PORT_KEY = "server.port";

	/** The default server port */
	private static final int DEFAULT_SERVER_PORT = 8080;

	/**
	 * The key used to check for specifying the HTTP(S) URL prefix to use for the server.
	 * Defaults to the root.
	 */
	private static final String URL_PREFIX_KEY = "server.urlprefix";

	/** The default URL prefix. */
	private static final String DEFAULT_URL_PREFIX = "";

	/**
	 * Server can exclusively bind to a hostname
	 */
	private static final String HOSTNAME_KEY = "server.bind-hostname";

	/** The key for providing a custom checks directory */
	private static final String CUSTOM_CHECK_DIRECTORY_KEY = "custom-checks.dir";

	/** The default custom checks directory */
	private static final String DEFAULT_CUSTOM_CHECK_DIRECTORY = "custom-checks";

	/** The key used to save the number of workers property */
	private static final String NUM_WORKERS_KEY = "engine.workers";

	/** The default number of workers */
	private static final String DEFAULT_NUM_WORKERS = "2";

	/** The default service log level */
	private static final ELogLevel DEFAULT_SERVICE_LOGLEVEL = ELogLevel.WARN;

	/** The log key for the servicelog loglevel parameter key */
	private static final String SERVICELOG_LOGLEVEL = "servicelog.loglevel";

	/**
	 * The log key for the parameter specifying whether user information should be included in the
	 * service log.
	 */
	private static final String SERVICELOG_LOGUSER = "servicelog.loguser";

	/** The key used to safe the HTTPS Port */
	private static final String HTTPS_PORT_KEY = "https.port";

	/** The key used to save the keystore path */
	private static final String HTTPS_KEYSTORE_PATH_KEY = "https.keystore-path";

	/** The key used to save the keystore password */
	private static final String HTTPS_KEYSTORE_PASSWORD_KEY = "https.keystore-password";

	/** The key used to save the certificate alias */
	private static final String HTTPS_CERTIFICATE_ALIAS_KEY = "https.certificate-alias";

	/** The key used to override the default instance name */
	private static final String INSTANCE_NAME_KEY = "instance.name";

	/** Default instance name. */
	private static final String DEFAULT_INSTANCE_NAME = "";

	/**
	 * Port value that indicates that HTTP/HTTPS is disabled. This is enforced by
	 * {@link #initBasicServerSettings(Properties)}}.
	 */
	public static final int DISABLED_PORT = 0;

	/** The number of workers available to the engine (default: 2) */
	private int numWorkers;

	/** The directory containing the custom checks (default: ./custom-checks) */
	private File customChecksDirectory;

	/** The host name the server exclusively binds to (default is to bind to all) */
	private String hostname;

	/** The port on which the http server should be run */
	private int httpPort;

	/** The port on which the https server should be run */
	private int httpsPort;

	/** Path to the keystore to use */
	private String keyStorePath;

	/** Password for the keystore */
	private String keyStorePassword;

	/** Alias in the keystore to use */
	private String certificateAlias;

	/**
	 * The configurable name of this instance. Defaults to empty but may also be set to a non-empty value for simple
	 * display.
	 */
	private String instanceName;

	/**
	 * The prefix for all server urls. Default is none.
	 */
	private String urlPrefix;

	/** The log level to use for the service log */
	private ELogLevel serviceLogLevel;

	/** Flag indicating whether the service log shall include user information */
	private boolean serviceLogIncludeUsers;

	/** Database specific configuration */
	private final DatabaseConfiguration databaseConfiguration = new DatabaseConfiguration();

	/** Distribution specific configuration */
	private final DistributionConfiguration distributionConfiguration = new DistributionConfiguration();

	/** Loads configuration from {@link Properties} defined in the given file. */
	public static ServerConfiguration loadFromPropertiesFile(File propertiesFile)
			throws IOException, ConfigurationException {
		// try-with-resources closes the file even when parsing or validation throws.
		// load(InputStream) reads the file as ISO 8859-1.
		try (InputStream inputStream = new FileInputStream(propertiesFile)) {
			Properties properties = new Properties();
			properties.load(inputStream);
			return createFromProperties(properties);
		}
	}

	/** Returns a configuration with default settings. */
	public static ServerConfiguration defaultConfiguration() throws ConfigurationException {
		// Every key takes its default: HTTP on 8080, HTTPS off, MEMORY storage, 2 workers, WARN
		// service log.
		return createFromProperties(new Properties());
	}

	/**
	 * Loads configuration from {@link Properties}.
	 */
	private static ServerConfiguration createFromProperties(Properties properties) throws ConfigurationException {
		// Steps run in this order and the first failure aborts. A bad log level is therefore
		// reported only after the ports, database and distribution settings have passed.
		ServerConfiguration config = new ServerConfiguration();
		config.initBasicServerSettings(properties);
		config.databaseConfiguration.readFromProperties(properties);
		config.distributionConfiguration.readFromProperties(properties);
		config.initLogging(properties);
		return config;
	}

	/**
	 * Sets some basic server settings from the given parameters.
	 */
	private void initBasicServerSettings(Properties properties) throws ConfigurationException {
		// HTTP defaults to 8080 and HTTPS to disabled. server.port=0 turns HTTP off, which is
		// accepted only together with a non-zero https.port.
		httpPort = extractPort(properties, SERVER_PORT_KEY, DEFAULT_SERVER_PORT);
		httpsPort = extractPort(properties, HTTPS_PORT_KEY, DISABLED_PORT);
		// Keystore settings are required only when HTTPS is on; otherwise they stay null.
		if (isHttpsConfigured()) {
			keyStorePath = extractStringParameter(properties, HTTPS_KEYSTORE_PATH_KEY);
			keyStorePassword = extractStringParameter(properties, HTTPS_KEYSTORE_PASSWORD_KEY);
			certificateAlias = extractStringParameter(properties, HTTPS_CERTIFICATE_ALIAS_KEY);
		}
		// At least one listener must remain enabled.
		if (!isHttpConfigured() && !isHttpsConfigured()) {
			throw new ConfigurationException("Must either set server.port or https.port");
		}

		// Kept relative, unlike the database storage directory, which is made absolute.
		customChecksDirectory = new File(
				properties.getProperty(CUSTOM_CHECK_DIRECTORY_KEY, DEFAULT_CUSTOM_CHECK_DIRECTORY));
		urlPrefix = properties.getProperty(URL_PREFIX_KEY, DEFAULT_URL_PREFIX);
		// Null when unset; logConfigSettings then skips the binding line.
		hostname = properties.getProperty(HOSTNAME_KEY);
		// 0 workers is accepted; only negative and non-numeric values throw.
		numWorkers = extractIntegerParameter(properties, NUM_WORKERS_KEY, DEFAULT_NUM_WORKERS);
		instanceName = properties.getProperty(INSTANCE_NAME_KEY, DEFAULT_INSTANCE_NAME);
	}

	/** Reads a non-empty string parameter, throwing an exception if it does not exist or is empty. */
	private static String extractStringParameter(Properties properties, String key) throws ConfigurationException {
		String value = properties.getProperty(key);
		// Rejects both an absent key and an empty value.
		if (StringUtils.isEmpty(value)) {
			throw new ConfigurationException("Expected non-empty value for: " + key);
		}
		return value;
	}

	/**
	 * Sets the log level for the service log from the given parameters.
	 */
	private void initLogging(Properties properties) {
		String logLevelProperty = properties.getProperty(SERVICELOG_LOGLEVEL, DEFAULT_SERVICE_LOGLEVEL.name());
		serviceLogLevel = EnumUtils.valueOfIgnoreCase(ELogLevel.class, logLevelProperty);
		if (serviceLogLevel == null) {
			throw new IllegalArgumentException("Unknown log level: " + logLevelProperty);
		}
		// Only "true", ignoring case, gives true. Any other value, such as "yes", gives false.
		serviceLogIncludeUsers = Boolean.valueOf(properties.getProperty(SERVICELOG_LOGUSER, "false"));
	}

	/** Reads a port value. */
	private static int extractPort(Properties properties, String key, int defaultPort) throws ConfigurationException {
		int port = extractIntegerParameter(properties, key, String.valueOf(defaultPort));
		// The valid range is 0 to 65535 (1 << 16 is 65536). 0 is DISABLED_PORT and switches that
		// listener off.
		if (port < 0 || port >= (1 << 16)) {
			throw new ConfigurationException("Invalid port: " + port);
		}
		return port;
	}

	/** Extracts an integer parameter with the given key. */
	/* package */ static int extractIntegerParameter(Properties properties, String propertyKey, String defaultValue)
			throws ConfigurationException {
		String stringValue = properties.getProperty(propertyKey, defaultValue);
		// The message is built once so both failure paths report the same text.
		String errorMessage = "Invalid value for '" + propertyKey + "': " + stringValue;
		try {
			// parseInt does not trim, so a value with trailing spaces is rejected. The line parser
			// strips leading spaces only.
			int value = Integer.parseInt(stringValue);
			// Zero passes this check. Callers needing a larger minimum, such as the replication
			// factor, check it themselves.
			if (value < 0) {
				throw new ConfigurationException(errorMessage);
			}
			return value;
		} catch (NumberFormatException exception) {
			throw new ConfigurationException(errorMessage);
		}
	}

	/** Logs the server configuration. */
	public void logConfigSettings() {
		LOGGER.info("Using URL prefix: '" + getUrlPrefix() + "'");

		if (isHttpConfigured()) {
			LOGGER.info("HTTP enabled. Port: " + httpPort);
		}

		if (isHttpsConfigured()) {
			LOGGER.info("HTTPS enabled. Port: " + httpsPort);
			// The keystore password is not logged.
			LOGGER.info("Using Java keystore " + keyStorePath);
			LOGGER.info("Using certificate alias " + certificateAlias);
		}

		String bindHostname = getBindHostname();
		if (bindHostname != null) {
			LOGGER.info("Binding to hostname: " + bindHostname);
		}

		databaseConfiguration.logConfigSettings();

		LOGGER.info("Using " + getNumWorkers() + " workers");

		LOGGER.info("Using custom checks directory " + getCustomChecksDirectory());

	}

	/** Returns the database specific configuration */
	public DatabaseConfiguration getDatabaseConfiguration() {
		return databaseConfiguration;
	}

	/** Returns the distribution specific configuration */
	public DistributionConfiguration getDistributionConfiguration() {
		return distributionConfiguration;
	}

	/** Returns the number of workers. */
	public int getNumWorkers() {
		return numWorkers;
	}

	/** Returns the directory in which custom checks are located. */
	public File getCustomChecksDirectory() {
		return customChecksDirectory;
	}

	/** @see #hostname */
	public String getBindHostname() {
		return hostname;
	}

	/** @see #httpPort */
	public int getHttpPort() {
		return httpPort;
	}

	/** Returns the URL prefix for all server URLs. */
	public String getUrlPrefix() {
		return urlPrefix;
	}

	/** Returns the service log level */
	public ELogLevel getServiceLogLevel() {
		return serviceLogLevel;
	}

	/** Returns the parameter indicating whether the service log shall include user information */
	public boolean isServiceLogIncludeUsers() {
		return serviceLogIncludeUsers;
	}

	/** @see #httpsPort */
	public int getHttpsPort() {
		return httpsPort;
	}

	/** @see #keyStorePath */
	public String getKeyStorePath() {
		return keyStorePath;
	}

	/** @see #keyStorePassword */
	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	/**
	 * @see #certificateAlias
	 */
	public String getCertificateAlias() {
		return certificateAlias;
	}

	/** Returns the configured instance name (if any). */
	public String getInstanceName() {
		return instanceName;
	}

	/** @see #httpPort */
	public boolean isHttpConfigured() {
		return httpPort != DISABLED_PORT;
	}

	/** @see #httpsPort */
	public boolean isHttpsConfigured() {
		return httpsPort != DISABLED_PORT;
	}


	/**
	 * Creates instance configuration from this server configuration.
	 */
	public InstanceConfiguration toInstanceConfiguration() {
		return new InstanceConfiguration(portIntToOptional(httpPort), portIntToOptional(httpsPort), instanceName,
				urlPrefix);
	}

	/** Converts port integer number to {@link OptionalInt}. */
	private static OptionalInt portIntToOptional(int port) {
		// A disabled port becomes an empty OptionalInt, so InstanceConfiguration sees it as absent
		// rather than as port 0.
		if (port == DISABLED_PORT) {
			return OptionalInt.empty();
		}
		return OptionalInt.of(port);
	}
}
