/*
 * Defines the fixed set of UI perspectives. At construction, each constant builds one
 * MelnevoPerspectiveDescriptor from a display name, a URL page name, a JavaScript entry point,
 * visibility and project flags, the perspective class, a summary, a description and a visibility
 * check. That descriptor is the only state a constant holds, and the accessors forward to it.
 * createLink assembles a page-relative link of the form page#view/project/path?k=v&k2=v2, where
 * every part after '#' is optional.
 */
package com.melnevo.ui;

import com.melnevo.ui.activity.MelnevoActivityPerspective;
import com.melnevo.ui.admin.MelnevoAdminPerspective;
import com.melnevo.ui.architecture.MelnevoArchitecturePerspective;
import com.melnevo.ui.audit.MelnevoAuditPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;
import com.melnevo.ui.base.MelnevoPerspectiveDescriptor;
import com.melnevo.ui.code.MelnevoCodePerspective;
import com.melnevo.ui.compare.MelnevoComparePerspective;
import com.melnevo.ui.dashboard.MelnevoDashboardPerspective;
import com.melnevo.ui.delta.MelnevoDeltaPerspective;
import com.melnevo.ui.findings.MelnevoFindingsPerspective;
import com.melnevo.ui.issues.MelnevoIssuesPerspective;
import com.melnevo.ui.metrics.MelnevoMetricsPerspective;
import com.melnevo.ui.project.MelnevoProjectsPerspective;
import com.melnevo.ui.project_activity.ProjectActivityChart;
import com.melnevo.ui.reviews.MelnevoReviewsPerspective;
import com.melnevo.ui.search.MelnevoSearchPerspective;
import com.melnevo.ui.system.MelnevoSystemPerspective;
import com.melnevo.ui.tasks.MelnevoTasksPerspective;
import com.melnevo.ui.tests.MelnevoTestsPerspective;
import com.melnevo.ui.user.MelnevoUserPerspective;

import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.lib.commons.collections.PairList;

/** Enumeration of all perspectives used by the melnevo application. */
public enum EMelnevoPerspective {
	/**
	 * The arguments are, in order: display name, page name, entry point, visible,
	 * project-specific, perspective class, short summary and description. DASHBOARD is visible but
	 * not project-specific.
	 */
	DASHBOARD("Dashboard", "dashboard", "ts.dashboard.MelnevoDashboardPerspective",
			true, false, MelnevoDashboardPerspective.class,
			"Provides an overview of the quality of your code base.",
			"Use trends and visualizations to get a birds-eye view "
					+ "of your project's quality and evolution. Compare the quality status of "
					+ "multiple projects with each other and monitor progress on your "
					+ "projects. Drill down to the source of your quality defects by "
					+ "narrowing visualizations to individual directories or "
					+ "components, down to individual files."),

	ACTIVITY("Activity", "activity", "ts.activity.MelnevoActivityPerspective", true,
			true, MelnevoActivityPerspective.class,
			"Browse recent activities and events in your development environment.",
			"Lists recent commits and changes to your projects. Determine the code churn and inspect new and resolved findings and clones for each change. Apply filters to further aggregate the change information."),

	FINDINGS("Findings", "findings", "ts.findings.MelnevoFindingsPerspective", true,
			true, MelnevoFindingsPerspective.class,
			"Analyze the quality defects found in your code base.",
			"Search, list, and filter the clones and findings in your projects. Manage applicability and priority of findings and delegate findings to your team mates. Track the progress of removal of findings."),

	METRICS("Metrics", "metrics", "ts.metrics.MelnevoMetricsPerspective", true, true,
			MelnevoMetricsPerspective.class,
			"Explore analyzed source code and metrics.",
			"View metrics for your code, architecture, and non-code metrics."
					+ "Browse the source code along the directory structure."
					+ "Find quality hot-spots in your code base and view clones and findings in the context of the source code."),

	TESTS("Tests", "tests", "ts.tests.MelnevoTestsPerspective", true, true,
			MelnevoTestsPerspective.class,
			"Explore untested changes in your codebase.",
			"Find parts of your system that have recently been "
			+ "changed but were not tested in their current state (\"test gaps\")."),

	/**
	 * CODE is project-specific yet has visible set to false.
	 */
	CODE("Code", "code", "ts.code.MelnevoCodePerspective", false, true,
			MelnevoCodePerspective.class,
			"Explore analyzed source code and metrics.",
			"Code centric view of metrics, clones, and findings. Browse the source code along the directory structure."
					+ " Find quality hot-spots in your code base and view clones and findings in the context of the source code."),

	ISSUES("Issues", "issues", "ts.issues.MelnevoIssuesPerspective", true, true,
			MelnevoIssuesPerspective.class, "View issues.",
			"Browse and analyse issues from connected issue trackers."),

	TASKS("Tasks", "tasks", "ts.tasks.MelnevoTasksPerspective", true, true,
			MelnevoTasksPerspective.class, "Manage quality tasks.",
			"Group related findings and assign them as tasks to users. "
					+ "Edit and resolve these tasks."),

	AUDIT("Audit", "audit", "ts.audit.MelnevoAuditPerspective", true, true,
			MelnevoAuditPerspective.class, "Audit support.",
			"Functionality used for simplifying common tasks during audits."),

	/**
	 * COMPARE passes an empty description and neither flag set.
	 */
	COMPARE("Compare", "compare", "ts.compare.MelnevoComparePerspective", false,
			false, MelnevoComparePerspective.class, "Compare code files.", ""),

	ARCHITECTURE("Architecture", "architecture",
			"ts.architecture.MelnevoArchitecturePerspective", true, true,
			MelnevoArchitecturePerspective.class,
			"Ensure architectural conformance of your projects. ",
			"Explore the conformance of your project's code base to an architecture specification. "
					+ "Inspect dependency violations and drill-down to violating source code."),

	DELTA("Delta", "delta", "ts.delta.MelnevoDeltaPerspective", true, true,
			MelnevoDeltaPerspective.class,
			"Perform baseline-delta analyses. ",
			"Compare the changes in metric values and get an overview of added/removed findings for two different snapshots of your code base."),

	/**
	 * The page name "project" differs from the constant name. The extra argument is a permission
	 * check taken from ServicePermissions; constants without one get an always-true check.
	 */
	PROJECTS("Projects", "project", "ts.project.MelnevoProjectsPerspective", true,
			false, MelnevoProjectsPerspective.class,
			"Manage Melnevo projects.",
			"Create and configure projects and analysis configurations.",
			ServicePermissions::mayAccessProjectsPerspective),

	/**
	 * Shown only when the ServicePermissions status check passes.
	 */
	SYSTEM("System", "system", "ts.system.MelnevoSystemPerspective", true, false,
			MelnevoSystemPerspective.class, "View Melnevo status.",
			"Inspect logs, execution status and system information.",
			ServicePermissions::mayViewSystemStatus),

	/**
	 * Shown only when the admin-perspective permission check passes.
	 */
	ADMIN("Admin", "admin", "ts.admin.MelnevoAdminPerspective", true, false,
			MelnevoAdminPerspective.class, "Manage your melnevo instance.",
			"Configure users and permissions.",
			ServicePermissions::mayAccessAdminPerspective),

	// Hidden perspectives: "visible" flag is false
	SEARCH("Search", "search", "ts.search.Perspective", false, false,
			MelnevoSearchPerspective.class, "Search for code and artefacts.", ""),

	/**
	 * The display name is plural ("Users") while the page name stays "user".
	 */
	USER("Users", "user", "ts.user.MelnevoUserPerspective", false, false,
			MelnevoUserPerspective.class,
			"Display and edit information of system users.", ""),

	REVIEWS("Reviews", "reviews", "ts.reviews.MelnevoReviewsPerspective", false, true,
			MelnevoReviewsPerspective.class, "View reviews.", ""),

	/**
	 * The page name "projectactivity" has no separator, and it becomes the link prefix and service
	 * key.
	 */
	PROJECT_ACTIVITY_CHART("Project Activity Chart", "projectactivity",
			"ts.project_activity.ProjectActivityChart", false, false,
			ProjectActivityChart.class, "View the project activity.", "");

	/** The default perspective. */
	public static final EMelnevoPerspective DEFAULT = DASHBOARD;

	/** The perspective descriptor. */
	private final MelnevoPerspectiveDescriptor perspectiveDescriptor;

	/** Constructor. */
	private EMelnevoPerspective(String displayName, String simpleName,
			String entryPoint, boolean visible, boolean projectSpecific,
			Class<? extends MelnevoPerspectiveBase> perspectiveClass,
			String shortSummary, String description) {
		// Delegates with a check that accepts any permissions, so only the three constants that
		// supply their own check are restricted.
		this(displayName, simpleName, entryPoint, visible, projectSpecific, perspectiveClass,
				shortSummary, description, permissions -> true);
	}

	/** Constructor. */
	private EMelnevoPerspective(String displayName, String simpleName,
			String entryPoint, boolean visible, boolean projectSpecific,
			Class<? extends MelnevoPerspectiveBase> perspectiveClass,
			String shortSummary, String description,
			MelnevoPerspectiveDescriptor.IPerspectiveVisibilityCheck visibilityCheck) {

		// name() already works inside an enum constructor. The descriptor therefore receives the
		// constant name, e.g. "DASHBOARD", next to the page name "dashboard".
		this.perspectiveDescriptor = new MelnevoPerspectiveDescriptor(name(), displayName,
				simpleName, entryPoint, visible, projectSpecific, shortSummary, description,
				perspectiveClass, visibilityCheck);
	}

	/** Get the display name of this perspective. */
	public String getDisplayName() {
		return perspectiveDescriptor.getDisplayName();

	}

	/**
	 * Get the perspective name, i.e. the name used within the perspective URL.
	 */
	public String getHtmlPageName() {
		// Returns the second constructor argument, e.g. "project" for PROJECTS.
		return perspectiveDescriptor.getPage();
	}

	/** Return whether this perspective can be made public. */
	public boolean isVisible() {
		// False for exactly six constants: CODE, COMPARE, SEARCH, USER, REVIEWS and
		// PROJECT_ACTIVITY_CHART.
		return perspectiveDescriptor.isVisible();
	}

	/**
	 * Return whether this perspective is specific to a project or indepndent of
	 * a project
	 */
	public boolean isProjectSpecific() {
		// False for DASHBOARD, COMPARE, PROJECTS, SYSTEM, ADMIN, SEARCH, USER and
		// PROJECT_ACTIVITY_CHART. True for all the others.
		return perspectiveDescriptor.isProjectSpecific();
	}

	/** Get the short summary of this perspective. */
	public String getShortSummary() {
		return perspectiveDescriptor.getShortSummary();
	}

	/** Get the description of this perspective. */
	public String getDescription() {
		return perspectiveDescriptor.getDescription();
	}

	/** Get the corresponding java-script class. */
	public Class<? extends MelnevoPerspectiveBase> getPerspectiveClass() {
		return perspectiveDescriptor.getPerspectiveClass();
	}

	/** Creates a link which opens this perspective when clicked. */
	public String createLink(String viewName, String project, String uniformPath,
			PairList<String, String> arguments) {
		// Example: FINDINGS.createLink("list", "p1", "src/A.java", [("a","1"),("b","2")]) yields
		// "findings#list/p1/src/A.java?a=1&b=2".
		StringBuilder sb = new StringBuilder();
		sb.append(getHtmlPageName());
		// The '#' is always appended, so the no-argument overload on DASHBOARD yields
		// "dashboard#".
		sb.append("#");

		if (viewName != null) {
			sb.append(viewName);
		}

		// uniformPath is nested in this branch, so it is dropped whenever project is null.
		if (project != null) {
			sb.append("/");
			sb.append(project);

			if (uniformPath != null) {
				sb.append("/");
				sb.append(uniformPath);
			}
		}

		if (arguments != null) {
			// The first pair is prefixed with '?' and each later pair with '&'. An empty list adds
			// nothing.
			for (int i = 0; i < arguments.size(); i++) {
				if (i == 0) {
					sb.append("?");
				} else {
					sb.append("&");
				}

				// Keys and values are appended as given, and a null key or value becomes the text
				// "null".
				sb.append(arguments.getFirst(i));
				sb.append("=");
				sb.append(arguments.getSecond(i));
			}
		}

		return sb.toString();
	}

	/** Creates a link which opens this perspective when clicked. */
	public String createLink(String viewName, PairList<String, String> arguments) {
		// Passing no project also drops the uniform path, giving e.g. "tasks#view?x=1".
		return createLink(viewName, null, null, arguments);
	}

	/** Creates a link which opens this perspective when clicked. */
	public String createLink() {
		return createLink(null, null, null, null);
	}

	/** Get the {@link MelnevoPerspectiveDescriptor descriptor}. */
	public MelnevoPerspectiveDescriptor getPerspectiveDescriptor() {
		return perspectiveDescriptor;
	}

	/** Get the JavaScript class name. */
	public String getJavaScriptName() {
		return perspectiveDescriptor.getJavaScriptName();
	}

	/** Returns the JavaScript perspective entry point. */
	public String getJavaScriptEntryPoint() {
		// Returns the entry point argument, e.g. "ts.dashboard.MelnevoDashboardPerspective" for
		// DASHBOARD.
		return perspectiveDescriptor.getEntryPoint();
	}

}
