/*
 * Sets up the core bundle once per process. The first context constructed stores itself in a
 * static field. While holding the class lock, it then configures the TFS native library and
 * logging and registers server option descriptors, global indices, authenticators, services and
 * store migrators. Later constructions skip all of this. getInstance takes the same class lock, so
 * callers on other threads wait until that setup block finishes.
 */
package com.melnevo.core;

import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.crowd.CrowdAuthenticator;
import com.melnevo.core.authenticate.crowd.CrowdServerDescription;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubAuthenticationService;
import com.melnevo.core.authenticate.github.GitHubAuthenticator;
import com.melnevo.core.authenticate.github.GitHubOrganizationDescription;
import com.melnevo.core.authenticate.ldap.LDAPAuthenticator;
import com.melnevo.core.authenticate.ldap.LDAPServerDescription;
import com.melnevo.core.authenticate.saml.SamlAuthenticationOption;
import com.melnevo.core.authenticate.tfs.TfsAuthorizationServerDescription;
import com.melnevo.core.mail.CustomMailOption;
import com.melnevo.core.mail.MailNotificationOption;
import com.melnevo.core.mail.SmtpServerOptions;
import com.melnevo.core.migration.store.StoreMigrations;
import com.melnevo.core.options.BaseUrlOption;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.index.IndexCrawler;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;

/** Bundle context implementation for the core bundle. */
public class BundleContext extends BundleContextBase {

	/** Instance shared between all bundle contexts. */
	private static BundleContext instance;

	/** Constructor. */
	public BundleContext(BundleInfo bundleInfo) {
		// The base constructor runs before the guard, so every context, including ignored later
		// ones, gets its bundle info. initializeTfsLibrary depends on that through getBundleInfo.
		super(bundleInfo);
		synchronized (BundleContext.class) {
			// A second context returns here without registering anything, so only the first bundle
			// info passed in drives index and service discovery.
			if (instance != null) {
				return;
			}
			// Assigned before the setup calls, so a call to getInstance on this same thread during
			// setup sees this context rather than null, because the class lock is reentrant.
			instance = this;

			initializeTfsLibrary();
			registerOptions();
			registerIndices(bundleInfo);
			registerAuthenticators();
			// Services are first discovered from the bundle, and then the GitHub authentication
			// service is added by name as a global service.
			ServiceRegistry.getInstance()
					.findAndRegisterServices(bundleInfo);
			ServiceRegistry.getInstance().registerGlobalService(GitHubAuthenticationService.NAME,
					GitHubAuthenticationService.class);
			StoreMigrations.registerMigrators();
		}
	}

	/**
	 * Preregister the required indices
	 */
	private static void registerIndices(BundleInfo bundleInfo) {
		GlobalSchemaRegistry.getInstance().registerGlobalIndices(
				IndexCrawler.getInstance().collectGlobalIndices(bundleInfo));
	}

	/** Registers options with the {@link ServerOptionRegistry}. */
	private static void registerOptions() {
		ServerOptionRegistry serverOptionRegistry = ServerOptionRegistry
				.getInstance();
		// The option names for authentication tools come from
		// AuthenticationToolUtils.getOptionName, the same key ServerDescriptionBase.getServer uses
		// to read descriptions back. The last argument is the negated license check, so it is true
		// exactly when LDAP is not licensed. TFS and both GitHub options follow the same pattern
		// with their connector license.
		serverOptionRegistry.registerOptionDescriptor(
				AuthenticationToolUtils
						.getOptionName(EAuthenticationTool.LDAP),
				"LDAP Server", LDAPServerDescription.class, true,
				!LicenseManager.getInstance().isLDAPLicensed());
		serverOptionRegistry.registerOptionDescriptor(
				AuthenticationToolUtils
						.getOptionName(EAuthenticationTool.CROWD),
				"Crowd Server", CrowdServerDescription.class, true, false);
		serverOptionRegistry.registerOptionDescriptor(
				AuthenticationToolUtils.getOptionName(EAuthenticationTool.TFS),
				"TFS Authorization Server",
				TfsAuthorizationServerDescription.class, true,
				!LicenseManager.getInstance()
						.isLicensed(ERepositoryConnector.TFS));
		// The mail, base URL and custom template options pass false for both trailing flags.
		serverOptionRegistry.registerOptionDescriptor("mail.options",
				"Mail Server Settings", SmtpServerOptions.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("baseurl",
				"Melnevo instance base URL", BaseUrlOption.class, false,
				false);
		serverOptionRegistry.registerOptionDescriptor("custom.mail.option",
				"Custom Mail Templates", CustomMailOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor(
				"mail.notification.option", "Mail Notification Settings",
				MailNotificationOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("auth.github.application",
				"GitHub Application", GitHubApplicationDescription.class, false,
				!LicenseManager.getInstance()
						.isLicensed(ERepositoryConnector.GITHUB));
		serverOptionRegistry.registerOptionDescriptor(
				AuthenticationToolUtils
						.getOptionName(EAuthenticationTool.GITHUB),
				"GitHub Organization", GitHubOrganizationDescription.class, true,
				!LicenseManager.getInstance()
						.isLicensed(ERepositoryConnector.GITHUB));
		serverOptionRegistry.registerOptionDescriptor("auth.saml",
				"SAML 2.0 Identity Provider", SamlAuthenticationOption.class, true,
				false);
	}

	/** Registers authenticators with the {@link AuthenticationManager}. */
	private static void registerAuthenticators() {
		AuthenticationManager authenticationManager = AuthenticationManager
				.getInstance();

		// serialize access to the authentication manager
		synchronized (authenticationManager) {
			// LDAP is registered only when licensed, matching the LDAP option descriptor, whose
			// last flag is set in the opposite case. Crowd and GitHub are registered
			// unconditionally.
			if (LicenseManager.getInstance().isLDAPLicensed()) {
				authenticationManager
						.registerAuthenticator(LDAPAuthenticator.class);
			}
			authenticationManager
					.registerAuthenticator(CrowdAuthenticator.class);
			authenticationManager
					.registerAuthenticator(GitHubAuthenticator.class);
		}
	}

	/** Sets the native library directory and log levels for the TFS library. */
	private void initializeTfsLibrary() {
		// The native directory is resolved against the bundle location and made absolute, so it
		// does not depend on the process working directory.
		System.setProperty("com.microsoft.tfs.jni.native.base-directory",
				new File(getBundleInfo().getLocation(), "lib/tfs-native")
						.getAbsolutePath());

		Logger.getLogger("com.microsoft.tfs").setLevel(Level.WARN);
		Logger.getLogger("com.microsoft.tfs.core.TFSConnection")
				.setLevel(Level.ERROR);
		Logger.getLogger("httpclient.wire").setLevel(Level.WARN);
	}

	/**
	 * Returns the instance shared between all bundle contexts.
	 */
	public static synchronized BundleContext getInstance() {
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
