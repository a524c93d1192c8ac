/*
 * Sets up the UI bundle when its context is constructed. The first BundleContext created becomes
 * the shared instance. Under the class lock it registers the bundle's global indices, JavaScript
 * and CSS modules, services, image lookup, perspectives and user options in the engine's
 * registries. Later constructions still run the base constructor but register nothing. The static
 * helpers are called only from that constructor, and getInstance hands out the stored context
 * after asserting that one exists.
 */
package com.melnevo.ui;

import com.melnevo.index.option.UserOptionRegistry;
import com.melnevo.ui.architecture.editor.MelnevoArchitectureEditorJSModule;
import com.melnevo.ui.base.DebuggerEnabledOption;
import com.melnevo.ui.base.MelnevoBaseJSModule;
import com.melnevo.ui.base.MelnevoPerspectiveRegistry;
import com.melnevo.ui.build.JavaScriptManager;
import com.melnevo.ui.build.third_party.ClosureLibraryModule;
import com.melnevo.ui.charts.MelnevoChartsJSModule;
import com.melnevo.ui.code.simulink.MelnevoSimulinkViewJSModule;
import com.melnevo.ui.commons.MelnevoCommonsJSModule;
import com.melnevo.ui.commons.dialog.MelnevoDialogJSModule;
import com.melnevo.ui.commons.formatter.MelnevoFormatterJSModule;
import com.melnevo.ui.commons.time.MelnevoCommonsTimeJSModule;
import com.melnevo.ui.css.CssRegistry;
import com.melnevo.ui.css.MelnevoCssModule;
import com.melnevo.ui.dashboard.widgets.MelnevoWidgetsJSModule;
import com.melnevo.ui.dashboard.widgets.parameters.MelnevoWidgetParametersJSModule;
import com.melnevo.ui.externs.custom.GeneratedExternsJSModule;
import com.melnevo.ui.externs.libs.LibraryExternsJSModule;
import com.melnevo.ui.login.MelnevoLoginService;
import com.melnevo.ui.option.ActivityPerspectiveVisibleMetricsOption;
import com.melnevo.ui.option.ArchitectureContainerVisibleMetricsOption;
import com.melnevo.ui.option.CodeContainerVisibleMetricsOption;
import com.melnevo.ui.option.CodeSidebarVisibleMetricsOption;
import com.melnevo.ui.option.DefaultDashboardOption;
import com.melnevo.ui.option.DeltaPerspectiveVisibleMetricsOption;
import com.melnevo.ui.option.NonCodeContainerVisibleMetricsOption;
import com.melnevo.ui.option.MelnevoOptionsJSModule;
import com.melnevo.ui.option.TestCoverageVisibilityOption;
import com.melnevo.ui.option.TestExecutionsContainerVisibleMetricsOption;
import com.melnevo.ui.option.TestGapContainerVisibilityOption;
import com.melnevo.ui.permission.PermissionModule;
import com.melnevo.ui.resources.ImageService;
import com.melnevo.ui.search.result.MelnevoSearchResultJSModule;
import com.melnevo.ui.treemap.JSTreeMapModule;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.persistence.index.IndexCrawler;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.javascript.ServiceJSModule;

/**
 * Implementation of {@link BundleContextBase} for Bundles contributed by
 * MelneVo UI.
 */
public class BundleContext extends BundleContextBase {

	/** The instance. */
	private static BundleContext instance;

	/**
	 * Constructor
	 *
	 * @param bundleInfo
	 *            The {@link BundleInfo} of the bundle that is initialized.
	 */
	public BundleContext(BundleInfo bundleInfo) {
		// The base constructor runs for every instance, before the check for an earlier one, since
		// Java requires the super call to come first.
		super(bundleInfo);
		// Locking on the class makes the null check and the assignment of instance one atomic
		// step, so two contexts built at once cannot both register; the static synchronized
		// getInstance uses this same monitor.
		synchronized (BundleContext.class) {
			// A second context returns here with only its base state set up, so the registration
			// steps below run at most once per loaded BundleContext class.
			if (instance != null) {
				// only the first created context registers everything
				return;
			}
			// Assigned before the registrations because registerLookupContext below receives the
			// context from getInstance, which asserts that instance is set; moving this line down
			// would make that call fail.
			instance = this;
			// Global indices are collected from this bundle and handed to the schema registry
			// before any service of the bundle is registered.
			registerGlobalIndices(bundleInfo);
			registerJavaScriptModules();
			registerCssModules();
			// The service registry discovers the bundle's services itself; perspective pages are
			// registered separately in registerPerspectives, and only when licensed.
			ServiceRegistry.getInstance().findAndRegisterServices(bundleInfo);
			// Calls the synchronized getInstance while this thread already holds the class lock,
			// which works because Java monitors are reentrant.
			ImageService.registerLookupContext(getInstance());
			registerPerspectives();
			registerUserOptions();
		}
	}

	/** Register Global Indices. */
	private static void registerGlobalIndices(BundleInfo bundleInfo) {
		GlobalSchemaRegistry.getInstance()
				.registerGlobalIndices(IndexCrawler.getInstance().collectGlobalIndices(bundleInfo));
	}

	/**
	 * Register user options used by the UI.
	 */
	private static void registerUserOptions() {
		// Each option is registered under a string key with a description and its option class;
		// all eleven calls pass false and true for the two trailing flags, whose meaning lies in
		// UserOptionRegistry.
		UserOptionRegistry registry = UserOptionRegistry.getInstance();
		registry.registerOptionDescriptor("code.container.metrics.visibility",
				"Visibility settings for metrics in the code container table", CodeContainerVisibleMetricsOption.class,
				false, true);
		registry.registerOptionDescriptor("code.container.testgap.visibility",
				"Visibility settings for metrics in the test gap container table",
				TestGapContainerVisibilityOption.class, false, true);
		registry.registerOptionDescriptor("architecture.container.metrics.visibility",
				"Visibility settings for metrics in the architecture container table",
				ArchitectureContainerVisibleMetricsOption.class, false, true);
		registry.registerOptionDescriptor("noncode.container.metrics.visibility",
				"Visibility settings for metrics in the non-code container table",
				NonCodeContainerVisibleMetricsOption.class, false, true);
		registry.registerOptionDescriptor("testexecutions.container.metrics.visibility",
				"Visibility settings for metrics in the test executions container table",
				TestExecutionsContainerVisibleMetricsOption.class, false, true);
		registry.registerOptionDescriptor("code.sidebar.metrics.visibility",
				"Visibility settings for metrics in the sidebar of the code perspective",
				CodeSidebarVisibleMetricsOption.class, false, true);
		registry.registerOptionDescriptor("activity.metrics.visibility",
				"Visibility settings for metrics in the activity perspective",
				ActivityPerspectiveVisibleMetricsOption.class, false, true);
		registry.registerOptionDescriptor("delta.metrics.visibility",
				"Visibility settings for metrics in the delta perspective", DeltaPerspectiveVisibleMetricsOption.class,
				false, true);
		registry.registerOptionDescriptor("dashboard.default", "Default dashboard", DefaultDashboardOption.class, false,
				true);
		registry.registerOptionDescriptor("testcoverage.visibility", "Test coverage highlighting",
				TestCoverageVisibilityOption.class, false, true);
		registry.registerOptionDescriptor("debugging.enabled", "UI debugging enabled.", DebuggerEnabledOption.class,
				false, true);
	}

	/** Register JavaScript modules. */
	private static void registerJavaScriptModules() {
		// Registers nineteen fixed modules, from the Closure library module to the externs and
		// service modules; the perspective modules are added afterwards in registerPerspectives.
		JavaScriptManager.getInstance().registerModule(ClosureLibraryModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoBaseJSModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoCommonsJSModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoCommonsTimeJSModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoOptionsJSModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoChartsJSModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoWidgetsJSModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoWidgetParametersJSModule.class);
		JavaScriptManager.getInstance().registerModule(JSTreeMapModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoSearchResultJSModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoArchitectureEditorJSModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoLoginService.class);
		JavaScriptManager.getInstance().registerModule(MelnevoSimulinkViewJSModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoFormatterJSModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoDialogJSModule.class);
		JavaScriptManager.getInstance().registerModule(PermissionModule.class);
		JavaScriptManager.getInstance().registerModule(LibraryExternsJSModule.class);
		JavaScriptManager.getInstance().registerModule(GeneratedExternsJSModule.class);
		JavaScriptManager.getInstance().registerModule(ServiceJSModule.class);
	}

	/** Register CSS modules. */
	private static void registerCssModules() {
		// The UI has a single CSS module.
		CssRegistry.getInstance().registerModule(MelnevoCssModule.class);
	}

	/** Register the perspective modules and, if licensed, their services. */
	private static void registerPerspectives() {
		// Iterates the enum in declaration order, so licensed perspectives enter
		// MelnevoPerspectiveRegistry, whose list keeps insertion order, in that order.
		for (EMelnevoPerspective perspective : EMelnevoPerspective.values()) {
			// The JavaScript module of every perspective is registered whether licensed or not;
			// only the page service and the registry entry depend on the license.
			JavaScriptManager.getInstance().registerModule(perspective.getPerspectiveClass());
			if (isPerspectiveLicensed(perspective)) {
				// The page is served as a global service named after the perspective's HTML page,
				// handled by the perspective class itself.
				ServiceRegistry.getInstance().registerGlobalService(perspective.getHtmlPageName(),
						perspective.getPerspectiveClass());
				MelnevoPerspectiveRegistry.getInstance().addPerspective(perspective.getPerspectiveDescriptor());
			}
		}
	}

	/** Check for a license for optional perspectives */
	private static boolean isPerspectiveLicensed(EMelnevoPerspective perspective) {
		// Only AUDIT is checked with the license manager; every other constant, including any
		// added to the enum later, falls into the default branch and counts as licensed. For
		// example, without an audit license the audit module is still registered, but no page
		// service or registry entry is.
		switch (perspective) {
		case AUDIT:
			return LicenseManager.getInstance().isAuditLicensed();
		default:
			return true;
		}
	}

	/**
	 * Returns the instance {@link BundleContext}.
	 */
	public static synchronized BundleContext getInstance() {
		// The base-class assertion guards calls made before any context exists; because the method
		// locks the class monitor, other threads wait here until a running constructor has
		// finished its registrations.
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
