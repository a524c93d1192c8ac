/*
 * Performs the bundle's one-time setup: the first constructed instance registers its option
 * descriptors, global services, the support-request index and authenticators. It then lets the
 * service registry scan the bundle and registers store migrators. Only that first instance is kept
 * for getInstance. The GitHub parts are registered only when the GitHub feature toggle is enabled.
 * The LDAP authenticator is registered only with an LDAP license, while its option descriptor is
 * registered either way with the license result passed in.
 */
package com.melnevo.core;

import com.melnevo.core.authenticate.crowd.CrowdAuthenticator;
import com.melnevo.core.authenticate.crowd.CrowdServerDescription;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubAuthenticationService;
import com.melnevo.core.authenticate.github.GitHubAuthenticator;
import com.melnevo.core.authenticate.github.GitHubOrganizationDescription;
import com.melnevo.core.authenticate.ldap.LDAPAuthenticator;
import com.melnevo.core.authenticate.ldap.LDAPServerDescription;
import com.melnevo.core.mail.CustomMailOption;
import com.melnevo.core.mail.MailNotificationOption;
import com.melnevo.core.mail.SmtpServerOptions;
import com.melnevo.core.migration.store.StoreMigrations;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.support.SupportRequestIndex;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.authentication.AuthenticationManager;

/**
 * Bundle context implementation for MELNEVO-CORE.
 */
public class BundleContext extends BundleContextBase {

	/** Singleton pattern. */
	private static BundleContext instance;

	/** Constructor. */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);
		// A second construction still runs the base constructor but returns here, so no registry
		// gets entries twice and getInstance keeps returning the first instance.
		if (instance != null) {
			return;
		}

		// Assigned before the register calls, so getInstance already returns this object while
		// they run.
		instance = this;

		// Options, services, indexes and authenticators are registered explicitly first. The
		// registry's own scan of the bundle follows afterwards.
		registerOptions();
		registerServices();
		registerIndexes();
		registerAuthenticators();

		ServiceRegistry.getInstance().findAndRegisterServices(bundleInfo);

		StoreMigrations.registerMigrators();
	}

	/** Registers the global indexes of this bundle. */
	private static void registerIndexes() {
		GlobalSchemaRegistry.getInstance().registerIndex("support-requests", SupportRequestIndex.class);
	}

	/** Registers all options for services in this bundle. */
	private static void registerOptions() {
		ServerOptionRegistry serverOptionRegistry = ServerOptionRegistry.getInstance();

		// prevent usage of LDAP when Melnevo does not have an LDAP-license
		serverOptionRegistry.registerOptionDescriptor(LDAPServerDescription.OPTION_NAME, "LDAP Server",
				LDAPServerDescription.class, true, !LicenseManager.getInstance().isLDAPLicensed());

		serverOptionRegistry.registerOptionDescriptor(CrowdServerDescription.OPTION_NAME, "Crowd Server",
				CrowdServerDescription.class, true, false);
		serverOptionRegistry.registerOptionDescriptor("mail.options", "Mail Server Settings",
				SmtpServerOptions.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("baseurl", "Melnevo instance base URL",
				BaseUrlOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("custom.mail.option", "Custom Mail Templates",
				CustomMailOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("mail.notification.option", "Mail Notification Settings",
				MailNotificationOption.class, false, false);

		// The same toggle guards registerServices and registerAuthenticators, so the GitHub
		// options, service and authenticator are either all registered or all skipped for the
		// toggle state at construction.
		if (EFeatureToggle.GITHUB_AUTHENTICATION.isEnabled()) {
			serverOptionRegistry.registerOptionDescriptor("auth.github.application", "GitHub Application",
					GitHubApplicationDescription.class, false, false);

			serverOptionRegistry.registerOptionDescriptor(GitHubOrganizationDescription.OPTION_NAME,
					"GitHub Organization", GitHubOrganizationDescription.class, true, false);
		}
	}

	/** Registers the global services of this bundle. */
	private static void registerServices() {
		ServiceRegistry serviceRegistry = ServiceRegistry.getInstance();

		if (EFeatureToggle.GITHUB_AUTHENTICATION.isEnabled()) {
			serviceRegistry.registerGlobalService(GitHubAuthenticationService.NAME,
					GitHubAuthenticationService.class);
		}
	}

	/** Registers all authenticators. */
	private static void registerAuthenticators() {
		// Without an LDAP license no LDAP authenticator exists, even though the LDAP option
		// descriptor was still registered in registerOptions. The Crowd authenticator below is
		// registered unconditionally.
		if (LicenseManager.getInstance().isLDAPLicensed()) {
			AuthenticationManager.getInstance().registerAuthenticator(LDAPAuthenticator.class);
		}
		AuthenticationManager.getInstance().registerAuthenticator(CrowdAuthenticator.class);
		if (EFeatureToggle.GITHUB_AUTHENTICATION.isEnabled()) {
			AuthenticationManager.getInstance().registerAuthenticator(GitHubAuthenticator.class);
		}
	}

	/**
	 * Getter for singleton instance.
	 */
	public static BundleContext getInstance() {
		// Returns null until the first BundleContext has been constructed.
		return instance;
	}

}
