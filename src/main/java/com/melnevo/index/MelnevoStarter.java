/*
 * Boots a server process: it picks a configuration, sets up local or Hazelcast locking and
 * messaging, opens the storage system, prepares its global partition, starts the enabled
 * components and loads files named on the command line. The option setters setConfigFile and
 * addStartupFile fill configFile and startupFiles before doRun reads them. doRun fixes the order
 * of steps: lockProvider and messageBroker must exist before the storage system provider is built
 * from them, and that provider must be set before the shutdown hook and the global partition steps
 * use it. Failures of the exception types caught in doRun are logged and end the JVM with exit
 * code 1.
 */
package com.melnevo.index;

import com.hazelcast.core.HazelcastInstance;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.backup.BackupWriter;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.index.dashboard.templates.DashboardTemplateUtils;
import com.melnevo.index.distribution.HazelcastFactory;
import com.melnevo.index.distribution.HazelcastLockProvider;
import com.melnevo.index.distribution.HazelcastMessageBroker;
import com.melnevo.index.utils.ClockDriftDetector;

import eu.galriro.check.framework.core.registry.CheckRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.runner.SolmeRioRunnableBase;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.core.cache.IndexCacheRegistry;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.run.ProcessIdManager;
import org.solmerio.engine.index.run.ProcessInfoIndex;
import org.solmerio.engine.index.run.ProcessInfoReporter;
import org.solmerio.engine.index.run.Scheduler;
import org.solmerio.engine.index.run.ShutdownManager;
import org.solmerio.engine.index.run.MelnevoSpecificationLoader;
import org.solmerio.engine.index.run.Worker;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.ServerStartFailedException;
import org.solmerio.engine.service.ServiceServer;
import org.solmerio.engine.service.config.ConfigurationException;
import org.solmerio.engine.service.config.DistributionConfiguration;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.fileloader.FileLoaderRegistry;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.engine.service.user.UserUtils;
import org.solmerio.lib.commons.color.ECCSMColor;
import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.net.TrustAllCertificatesManager;
import org.solmerio.lib.commons.options.AOption;

/**
 * Main class for starting up Melnevo.
 */
public class MelnevoStarter extends SolmeRioRunnableBase {

	/** The default locations for a configuration file. */
	private static final String[] DEFAULT_CONFIG_FILE_LOCATIONS = { "config/melnevo.properties",
			"melnevo-config.properties" };

	/** Whether SSL certificate validation is disabled, as set by a system property. */
	private static final boolean DISABLE_SSL_CERTIIFCATE_VALIDATION_COMPLETELY = Boolean
			.getBoolean("com.melnevo.disable-ssl-certificate-validation");

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(MelnevoStarter.class);

	/** The installed storage system provider. */
	private IStorageSystemProvider storageSystemProvider;

	/** The lock provider. */
	private ILockProvider lockProvider;

	/** The message broker. */
	private IMessageBroker messageBroker;

	/** Additional files to be loaded on startup. */
	private final List<File> startupFiles = new ArrayList<>();

	/** Optional config file location. */
	private File configFile;

	/** {@inheritDoc} */
	@SuppressWarnings("AccessOnVolatileVariable")
	@Override
	protected void doRun() {
		ECCSMColor.RED.getColor();

		try {
			// The flag is read once, when the class is loaded. Boolean.getBoolean makes it true
			// only if the system property equals "true", ignoring case. It is handled before any
			// configuration is read, so every later outgoing connection sees the changed defaults.
			if (DISABLE_SSL_CERTIIFCATE_VALIDATION_COMPLETELY) {
				disableCertificateValidationCompletely();
			}

			// The explicit config file takes precedence, then the first readable default location,
			// then the built-in defaults.
			ServerConfiguration configuration = getConfiguration();
			configuration.logConfigSettings();

			CheckRegistry.getInstance().registerCheckDirectory(configuration.getCustomChecksDirectory());

			// This must run before the storage system provider is created, because the provider
			// receives the lockProvider and messageBroker fields set here; run later, both would
			// still be null.
			configureDistributionInfrastructure(configuration);

			storageSystemProvider = configuration.getDatabaseConfiguration().getDatabaseType()
					.createStorageSystemProvider(configuration.getDatabaseConfiguration(), lockProvider, messageBroker);
			// The hook is registered only after storageSystemProvider is assigned, because it
			// closes that field. It is registered before the global partition is touched, so a
			// later failure still gets the provider closed on shutdown.
			addShutdownHook();
			initializeGlobalPartition(storageSystemProvider.openStorageSystem("__global__"));

			// The components run against a global partition whose schema, version and defaults are
			// already in place.
			createCoreComponents(configuration);
			ClockDriftDetector.setup(messageBroker);

			// Startup files are loaded only after every component has been created, so they go
			// into a fully initialized storage system.
			loadStartupFiles(storageSystemProvider);

			printStartupSuccessMessage(configuration);
		} catch (SolmeRioException | ConfigurationException | IOException | ServerStartFailedException e) {
			String message = "Error during startup: " + e.getMessage() + ". Terminating!";
			LOGGER.fatal(message, e);
			System.err.println(message);
			// Exit code 1 marks a failed start; the message goes both to the log and to stderr.
			System.exit(1);
		}
	}

	/** Checks that all global data is present. */
	private void initializeGlobalPartition(IStorageSystem globalPartition) throws StorageException, ConfigurationException {
		// The schema must exist before the caches are initialized and before the partition is
		// wrapped schema-aware.
		prepareGlobalSchema(globalPartition);
		IndexCacheRegistry.INSTANCE.initializeCaches(messageBroker);

		SchemaAwareStorageSystem schemaAwareGlobalPartition = new SchemaAwareStorageSystem(
				globalPartition);
		// The version check runs before the defaults are written, so a partition in an older
		// format is never given new default data. On a mismatch this throws, and the last two
		// steps are skipped.
		checkMelnevoVersion(schemaAwareGlobalPartition, storageSystemProvider, lockProvider);
		loadMelnevoDefaults(schemaAwareGlobalPartition);
		startProcessInfoThread(schemaAwareGlobalPartition);
	}

	/** Creates the necessary objects for communication in a cluster as per the given configuration. */
	private void configureDistributionInfrastructure(ServerConfiguration configuration) {
		DistributionConfiguration distributionConfiguration = configuration.getDistributionConfiguration();
		// Both branches assign the two fields as a pair. In the Hazelcast case, locking and
		// messaging share one instance.
		switch (distributionConfiguration.getLayer()) {
		case LOCAL:
			lockProvider = new LocalLockProvider();
			messageBroker = new LocalMessageBroker();
			break;
		case HAZELCAST:
			HazelcastInstance hazelcastInstance = HazelcastFactory.createHazelcastInstance(distributionConfiguration);
			lockProvider = new HazelcastLockProvider(hazelcastInstance);
			messageBroker = new HazelcastMessageBroker(hazelcastInstance);
			break;
		default:
			// An AssertionError is unchecked, so an unexpected layer bypasses doRun's catch block
			// rather than taking the logged exit path.
			throw new AssertionError("Unknown distribution layer: " + distributionConfiguration.getLayer());
		}
	}

	/**
	 * Disables SSL certificate and host name validation for outgoing connections. <b>Never use this in a production
	 * system!</b>
	 */
	private static void disableCertificateValidationCompletely() throws SolmeRioException {
		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("TLS");
			// Passing null as the key managers means no client certificates are offered; only the
			// trust side is replaced, by the trust-all manager.
			sslContext.init(null, new TrustManager[] { new TrustAllCertificatesManager() }, new SecureRandom());
		} catch (KeyManagementException | NoSuchAlgorithmException e) {
			throw new SolmeRioException("Could not disable SSL", e);
		}

		// The context is installed in three places: the JVM default, the HttpsURLConnection
		// defaults, and the HTTP client helper. Each client family reads its own settings.
		SSLContext.setDefault(sslContext);

		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		// Every host name is accepted, so name checks are skipped along with the certificate
		// checks.
		HttpsURLConnection.setDefaultHostnameVerifier((host, sslSession) -> true);

		HttpClientUtils.overwriteSslContextAndHostnameVerifier(sslContext, new NoopHostnameVerifier());
	}

	/** Prints a startup success message to the command line. */
	private static void printStartupSuccessMessage(ServerConfiguration configuration) {
		System.out.println("Melnevo started successfully");
		// Port lines appear only when the service server component is enabled. If both HTTP and
		// HTTPS are configured, both lines are printed.
		if (EStartableComponent.SERVICE_SERVER.isEnabled()) {
			if (configuration.isHttpConfigured()) {
				System.out.println("-> Listening on HTTP port " + configuration.getHttpPort());
			}
			if (configuration.isHttpsConfigured()) {
				System.out.println("-> Listening on HTTPS port " + configuration.getHttpsPort());
			}
		}
	}

	/** Loads default Melnevo configuration if not yet present. */
	private void loadMelnevoDefaults(SchemaAwareStorageSystem schemaAwareGlobalPartition) throws StorageException {
		// The order here is user, then analysis profiles, then dashboard templates. Each helper
		// receives the same schema-aware global partition.
		UserUtils.createDefaultUser(schemaAwareGlobalPartition, messageBroker);
		AnalysisProfileUtils.createDefaultAnalysisProfiles(schemaAwareGlobalPartition, LOGGER);
		loadDefaultTemplates(schemaAwareGlobalPartition);
	}

	/** Creates all core components used for running the web-server etc. */
	private void createCoreComponents(ServerConfiguration configuration) throws StorageException {
		if (EStartableComponent.WORKER.isEnabled()) {
			// Each worker is built from a fresh toInstanceConfiguration() result. A worker count
			// of zero or less starts no workers, even when the component is enabled.
			for (int i = 0; i < configuration.getNumWorkers(); ++i) {
				// bundleConfig is not declared in this class, so it comes from
				// SolmeRioRunnableBase. All embedded components share this field with the same
				// provider, lock provider and broker.
				new Worker(configuration.toInstanceConfiguration()).runEmbedded(bundleConfig, storageSystemProvider,
						lockProvider, messageBroker);
			}
		}

		if (EStartableComponent.SCHEDULER.isEnabled()) {
			new Scheduler().runEmbedded(bundleConfig, storageSystemProvider, lockProvider, messageBroker);
		}

		if (EStartableComponent.SERVICE_SERVER.isEnabled()) {
			// Only the HTTP port is passed as a separate argument; any HTTPS settings reach the
			// server through the full configuration object.
			new ServiceServer(configuration.getHttpPort(), configuration.getUrlPrefix(), configuration.getBindHostname(),
					configuration).runEmbedded(
					bundleConfig, storageSystemProvider, lockProvider, messageBroker);
		}
	}

	/**
	 * Starts a thread regularly updating information on the current process in the process info index.
	 *
	 * @throws StorageException
	 * 		if the process info index could not be created.
	 */
	private static void startProcessInfoThread(SchemaAwareStorageSystem globalPartition)
			throws StorageException {
		// The reporter thread keeps this index and writes entries under the id from
		// ProcessIdManager, so each process updates its own record.
		ProcessInfoIndex infoIndex = globalPartition.openGlobalIndex(ProcessInfoIndex.class, null);
		ProcessInfoReporter.startThread(ProcessIdManager.getProcessId(), infoIndex);
	}

	/**
	 * Parses the configuration file or produces the default configuration.
	 *
	 * @throws IOException
	 * 		if the file given as command line parameter cannot be read
	 */
	private ServerConfiguration getConfiguration() throws IOException, ConfigurationException {
		// An explicit file is used even if it cannot be read. Its read error then propagates as
		// IOException instead of falling back to the defaults.
		if (configFile != null) {
			LOGGER.info("Using given configuration file: " + configFile.getAbsolutePath());
			return ServerConfiguration.loadFromPropertiesFile(configFile);
		}
		// The locations are tried in array order and resolved against the working directory. For
		// example, if only melnevo-config.properties is readable, the second entry is used.
		for (String location : DEFAULT_CONFIG_FILE_LOCATIONS) {
			File defaultConfigFile = new File(location);
			if (defaultConfigFile.canRead()) {
				LOGGER.info("Using default configuration file: " + defaultConfigFile.getAbsolutePath());
				return ServerConfiguration.loadFromPropertiesFile(defaultConfigFile);
			}
		}

		LOGGER.info("Using default configuration");
		return ServerConfiguration.defaultConfiguration();
	}

	/** Loads all the files given as command line parameters. */
	private void loadStartupFiles(IStorageSystemProvider storageSystemProvider) {
		// One specification loader is shared by all startup files, which are loaded in the order
		// they were given on the command line.
		MelnevoSpecificationLoader loader = new MelnevoSpecificationLoader(bundleConfig);
		try {
			for (File startupFile : startupFiles) {
				IFileLoader fileLoader = FileLoaderRegistry.getInstance().getFileLoader(startupFile, LOGGER);
				// With no loader for a file, the process exits here without a message from this
				// method. Any files loaded earlier stay in storage.
				if (fileLoader == null) {
					System.exit(1);
					return;
				}
				LOGGER.info(fileLoader.loadFile(startupFile, storageSystemProvider, loader));
			}
		} catch (IOException e) {
			// An IOException from any file stops the loop and the process; files loaded before it
			// are not rolled back.
			LOGGER.fatal("Problem loading the given startup files: " + e.getMessage(), e);
			System.exit(1);
		}
	}

	/** Adds a shutdown hook to this VM. */
	/* package */void addShutdownHook() {
		// The hook runs on JVM shutdown, including the System.exit calls made elsewhere in this
		// class.
		ShutdownManager.getInstance().addShutdownHook(new Runnable() {
			@Override
			public void run() {
				LOGGER.info("Shut down of storage system.");
				try {
					storageSystemProvider.close();
				} catch (StorageException e) {
					// A close failure is only logged, so the remaining shutdown work is not
					// interrupted.
					LOGGER.error("Unclean shutdown: " + e.getMessage(), e);
				}
			}
		});
	}

	/** Checks the global schema and creates it if necessary. */
	private static void prepareGlobalSchema(IStorageSystem globalStoragePartition) throws StorageException {
		// An existing schema is left unchanged and is not compared with the registry's schema;
		// only a partition without any schema gets one.
		if (!IndexSchema.hasSchema(globalStoragePartition)) {
			LOGGER.info("Applying global schema");
			GlobalSchemaRegistry.getInstance().getSchema().save(globalStoragePartition);
		}
	}

	/** Checks that the versions match. */
	private static void checkMelnevoVersion(SchemaAwareStorageSystem globalPartition, IStorageSystemProvider storageSystemProvider, ILockProvider lockProvider)
			throws StorageException, ConfigurationException {
		MetaIndex metaIndex = globalPartition.openProjectIndex(MetaIndex.class, null);
		EStorageSystemVersion storedVersion = metaIndex.getValue(EStorageSystemVersion.class);
		// A missing version means a fresh storage system, so the current version is recorded and
		// startup continues.
		if (storedVersion == null) {
			metaIndex.setValue(EStorageSystemVersion.CURRENT_VERSION, EStorageSystemVersion.class);
		} else if (storedVersion != EStorageSystemVersion.CURRENT_VERSION) {
			LOGGER.fatal("Storage system has format for Melnevo version " + storedVersion
					+ " but this instance is Version " + EStorageSystemVersion.CURRENT_VERSION);
			// The backup is attempted before the exception is thrown. Even if the backup fails,
			// the ConfigurationException still aborts startup through doRun.
			dumpBackupFile(storageSystemProvider, lockProvider);
			throw new ConfigurationException("Version mismatch of storage system data! See log for details.");
		}
	}

	/** Dumps the backup file for a deprecated storage format in order to allow the user to manually upgrade */
	private static void dumpBackupFile(IStorageSystemProvider storageSystemProvider, ILockProvider lockProvider)
			throws StorageException {
		File outputFile = new File("melnevo-backup.zip");
		int counter = 1;
		// The first free name is used. For example, if melnevo-backup.zip and melnevo-backup-1.zip
		// both exist, the post-increment moves the counter from 1 to 2, and the file written is
		// melnevo-backup-2.zip.
		while (outputFile.exists()) {
			outputFile = new File("melnevo-backup-" + counter++ + ".zip");
		}

		try {
			BackupWriter.writeFullBackupZip(storageSystemProvider, new FileOutputStream(outputFile), lockProvider);
			LOGGER.fatal("A backup of the user generated data has been written to " + outputFile.getAbsolutePath()
					+ ". You can delete the stored data and reinitialize Melnevo from this backup.");
		} catch (IOException e) {
			LOGGER.fatal("Failed to write the backup file to " + outputFile.getAbsolutePath() + ": " + e.getMessage(),
					e);
		}
	}

	/** Sets the location of the configuration file. */
	@AOption(shortName = 'c', longName = "config-file", description = "Sets the config file.")
	public void setConfigFile(String configFile) {
		// The path is not checked here; getConfiguration reads it later and reports an unreadable
		// file as an IOException.
		this.configFile = new File(configFile);
	}

	/** Adds a file to the list of files to be loaded on startup directly after startup. */
	@AOption(shortName = 'l', longName = "load", greedy = true, description = "File to load after startup.")
	public void addStartupFile(String startupFilename) {
		File startupFile = new File(startupFilename);
		// Only existence is checked, so a missing file is rejected while options are parsed,
		// before doRun starts. Duplicate names are kept and loaded twice.
		if (!startupFile.exists()) {
			throw new IllegalArgumentException("File to load at startup not found (file does not exist): "
					+ startupFilename);
		}
		startupFiles.add(startupFile);
	}

	/** Loads the default dashboard templates if there are no dashboard templates stored in the index */
	private static void loadDefaultTemplates(SchemaAwareStorageSystem schemaAwareGlobalPartition)
			throws StorageException {
		DashboardTemplateIndex templateIndex = schemaAwareGlobalPartition
				.openGlobalIndex(DashboardTemplateIndex.class, null);
		// A single stored template of any kind skips every default. Because of this, a partly
		// failed load below is not retried on the next start.
		if (!templateIndex.getAllKeys().isEmpty()) {
			return;
		}
		File templateDirectory = BundleContext.getInstance().getResourceAsFile("dashboard-templates");

		// Template files are collected recursively by the tstemplate extension from the bundled
		// dashboard-templates resource directory.
		List<File> templates = FileSystemUtils.listFilesRecursively(templateDirectory,
				new FileExtensionFilter("tstemplate"));

		for (File template : templates) {
			try {
				byte[] templateContent = FileSystemUtils.readFileBinary(template);
				DashboardTemplateUtils.saveDashboardTemplate(templateContent, schemaAwareGlobalPartition);
			} catch (IOException | InternalServiceException e) {
				// A failing template is logged and skipped, and the remaining templates are still
				// saved.
				LOGGER.error("Could not load default dashboard template: " + template, e);
			}
		}
	}
}
