/*
 * Bootstraps the UI bundle when the engine constructs its context. The constructor claims a
 * process-wide singleton slot, and only the first instance goes on to register, in a fixed order,
 * global indices, JavaScript and CSS modules, the bundle's services, an image lookup context,
 * perspectives and user options. Every registration target is reached through its own
 * getInstance() singleton, so all effects are global and happen once. Perspectives come from
 * EMelnevoPerspective: each one becomes a JavaScript module, while only licensed ones also become
 * global services and perspective registry entries.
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

public class BundleContext extends BundleContextBase {

	/**
	 * Set once, by the first constructor, while holding the class lock. Later constructions leave
	 * it unchanged. getInstance reads it without the lock.
	 */
	private static BundleContext instance;

	// @formatter:off(avoid formatting of this block)
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);
		// Locking on the class object makes the null check and the assignment one atomic step, so
		// two concurrent constructions cannot both pass the check and both run the registrations.
		synchronized (BundleContext.class) {
			if (instance != null) {
				// A second instance still runs the base constructor but skips every registration,
				// and it is never returned by getInstance.
				return;
			}
			// Assigned before any registration step, because the image service call below passes
			// getInstance(), which must already return this object.
			instance = this;
		}
		
		registerGlobalIndices(bundleInfo);
		registerJavaScriptModules();
		registerCssModules();
		
		// Services found in the bundle go into the same ServiceRegistry that registerPerspectives
		// later extends with one global service per licensed perspective.
		ServiceRegistry.getInstance().findAndRegisterServices(bundleInfo);
		
		ImageService.registerLookupContext(getInstance());
		registerPerspectives();
		registerUserOptions();
	}
	// @formatter:on

	/** Register global indices. */
	private static void registerGlobalIndices(BundleInfo bundleInfo) {
		// Register all indices available in the bundle as global indices
		GlobalSchemaRegistry registry = GlobalSchemaRegistry.getInstance();

		// The crawler gathers the bundle's global indices, and the whole collection is handed to
		// the schema registry in a single call.
		registry.registerGlobalIndices(
				IndexCrawler.getInstance().collectGlobalIndices(bundleInfo));
	}

	/** Register all user visible options. */
	private static void registerUserOptions() {
		// Each descriptor pairs an option key with a description, an option class and two boolean
		// flags. All eleven registrations below pass false, true for those flags.
		UserOptionRegistry registry = UserOptionRegistry.getInstance();
		registry.registerOptionDescriptor(
				"code.container.metrics.visibility",
				"Visibility settings for metrics in the code container table",
				CodeContainerVisibleMetricsOption.class, false, true);
		registry.registerOptionDescriptor(
				"code.container.testgap.visibility",
				"Visibility settings for metrics in the test gap container table",
				TestGapContainerVisibilityOption.class, false, true);
		registry.registerOptionDescriptor(
				"architecture.container.metrics.visibility",
				"Visibility settings for metrics in the architecture container table",
				ArchitectureContainerVisibleMetricsOption.class, false, true);
		registry.registerOptionDescriptor(
				"noncode.container.metrics.visibility",
				"Visibility settings for metrics in the non-code container table",
				NonCodeContainerVisibleMetricsOption.class, false, true);
		registry.registerOptionDescriptor(
				"testexecutions.container.metrics.visibility",
				"Visibility settings for metrics in the test executions container table",
				TestExecutionsContainerVisibleMetricsOption.class, false, true);
		registry.registerOptionDescriptor(
				"code.sidebar.metrics.visibility",
				"Visibility settings for metrics in the sidebar of the code perspective",
				CodeSidebarVisibleMetricsOption.class, false, true);
		registry.registerOptionDescriptor(
				"activity.metrics.visibility",
				"Visibility settings for metrics in the activity perspective",
				ActivityPerspectiveVisibleMetricsOption.class, false, true);
		registry.registerOptionDescriptor(
				"delta.metrics.visibility",
				"Visibility settings for metrics in the delta perspective",
				DeltaPerspectiveVisibleMetricsOption.class, false, true);
		registry.registerOptionDescriptor("dashboard.default",
				"Default dashboard", DefaultDashboardOption.class, false, true);
		registry.registerOptionDescriptor(
				"testcoverage.visibility", "Test coverage highlighting",
				TestCoverageVisibilityOption.class, false, true);
		registry.registerOptionDescriptor(
				"debugging.enabled", "UI debugging enabled.",
				DebuggerEnabledOption.class, false, true);
	}

	/** Register Javascript Modules. */
	private static void registerJavaScriptModules() {
		// Each call goes through the JavaScriptManager singleton, so modules are registered in the
		// order listed. MelnevoLoginService and PermissionModule are passed the same way as the JS
		// module classes.
		JavaScriptManager.getInstance().registerModule(ClosureLibraryModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoBaseJSModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoCommonsJSModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoCommonsTimeJSModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoOptionsJSModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoChartsJSModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoWidgetsJSModule.class);
		JavaScriptManager.getInstance().registerModule(
				MelnevoWidgetParametersJSModule.class);
		JavaScriptManager.getInstance().registerModule(JSTreeMapModule.class);
		JavaScriptManager.getInstance().registerModule(
				MelnevoSearchResultJSModule.class);
		JavaScriptManager.getInstance().registerModule(
				MelnevoArchitectureEditorJSModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoLoginService.class);
		JavaScriptManager.getInstance().registerModule(
				MelnevoSimulinkViewJSModule.class);
		JavaScriptManager.getInstance().registerModule(
				MelnevoFormatterJSModule.class);
		JavaScriptManager.getInstance().registerModule(
				MelnevoDialogJSModule.class);
		JavaScriptManager.getInstance().registerModule(PermissionModule.class);

		// The two externs modules are registered after all the application modules.
		JavaScriptManager.getInstance().registerModule(LibraryExternsJSModule.class);
		JavaScriptManager.getInstance().registerModule(GeneratedExternsJSModule.class);
	}

	/** Register CSS modules. */
	private static void registerCssModules() {
		CssRegistry.getInstance().registerModule(MelnevoCssModule.class);
	}

	/**
	 * Register all perspectives as JavaScript modules and the licensed ones as
	 * global services and in the perspective registry.
	 */
	private static void registerPerspectives() {
		// values() yields the constants in declaration order, starting with DASHBOARD and ending
		// with PROJECT_ACTIVITY_CHART.
		for (EMelnevoPerspective perspective : EMelnevoPerspective.values()) {
			// This runs before the license check, so even an unlicensed perspective has its
			// JavaScript module registered. It only misses the service and registry steps below.
			JavaScriptManager.getInstance().registerModule(
					perspective.getPerspectiveClass());

			if (!isPerspectiveLicensed(perspective))
				continue;

			// The service key is the page name, not the constant name. For PROJECTS the key is
			// "project".
			ServiceRegistry.getInstance().registerGlobalService(perspective.getHtmlPageName(),
					perspective.getPerspectiveClass());
			MelnevoPerspectiveRegistry.getInstance().addPerspective(
					perspective.getPerspectiveDescriptor());
		}
	}

	/** Returns true if the given perspective is licensed. */
	private static boolean isPerspectiveLicensed(EMelnevoPerspective perspective) {
		// Only AUDIT depends on the license manager. Every other constant, including any added
		// later, counts as licensed.
		switch (perspective) {
		case AUDIT:
			return LicenseManager.getInstance().isAuditLicensed();
		default:
			return true;
		}
	}

	/** Get the current instance of this context. */
	public static BundleContext getInstance() {
		// Returns null until the first constructor has passed its assignment.
		return instance;
	}
}
