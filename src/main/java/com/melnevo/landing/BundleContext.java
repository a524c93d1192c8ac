/*
 * Sets up the landing page bundle as a singleton. Only the first constructed instance registers
 * anything; later instances return right after the superclass constructor. When the demo landing
 * page feature toggle is on, the constructor registers the bundle's services, image lookup, the
 * user registration option, a JavaScript module and a login page decorator. The decorator offers a
 * registration link only while the registration option is enabled.
 */
package com.melnevo.landing;

import com.melnevo.landing.registration.RegistrationOptions;
import com.melnevo.landing.view.MelnevoLandingService;
import com.melnevo.ui.build.JavaScriptManager;
import com.melnevo.ui.login.MelnevoLoginService;
import com.melnevo.ui.resources.ImageService;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.ServiceRegistry;

/** Init class for landing page bundle context for importing etc */
public class BundleContext extends BundleContextBase {

	/** Singleton instance. */
	private static BundleContext instance;

	/** Default constructor. */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);

		// The check and the assignment happen under one class lock, so concurrent constructors
		// cannot both become the singleton.
		synchronized (BundleContext.class) {
			if (instance != null) {
				return;
			}
			instance = this;
		}
		if (EFeatureToggle.ENABLE_DEMO_LANDING_PAGE.isEnabled()) {
			ServiceRegistry.getInstance().findAndRegisterServices(bundleInfo);
			// `getInstance()` is this object at this point, because the assignment above has
			// already happened.
			ImageService.registerLookupContext(BundleContext.getInstance());
			registerGlobalOptions();
			registerJavaScriptModules();
			registerLoginDecorator();
		}
	}

	/** Register global options of this bundle. */
	private static void registerGlobalOptions() {
		ServerOptionRegistry.getInstance().registerOptionDescriptor("registration.options", "User Registration",
				RegistrationOptions.class, false, false);
	}

	/** Register the custom modules of this bundle. */
	private static void registerJavaScriptModules() {
		JavaScriptManager.getInstance().registerModule(MelnevoLandingService.class);
	}

	/** Register callback providing login page decoration for this bundle. */
	private static void registerLoginDecorator() {
		// The decorator reads the registration option on each call, so toggling that option
		// changes the login page without a restart.
		MelnevoLoginService.addDecorator(new MelnevoLoginService.ILoginPageDecorator() {

			@Override
			public MelnevoLoginService.LoginPageDecoration provideDecoration(
					SchemaAwareStorageSystem globalStorageSystem) {
				try {
					ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
					RegistrationOptions registrationOption = ServerOptionRegistry.getInstance().getOption("server",
							"registration.options", null, RegistrationOptions.class, optionIndex);

					// A missing option and a disabled option both lead to returning null, meaning
					// no decoration.
					if (registrationOption != null && registrationOption.enabled) {
						return new MelnevoLoginService.LoginPageDecoration("No account yet? ", "Register here!",
								"landing.html#registration//");
					}
				} catch (StorageException e) {
					// Swallow exception and don't display the registration
				}
				// Also reached when opening the option index or reading the option fails, so a
				// storage failure just hides the registration link.
				return null;
			}
		});
	}

	/** Returns the singleton bundle context instance. */
	public static BundleContext getInstance() {
		return instance;
	}

}
