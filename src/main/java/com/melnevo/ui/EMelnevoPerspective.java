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

/**
 * These are all perspectives that the Melnevo frontend supports.
 */
public enum EMelnevoPerspective {

	// //////////////////////////////////////////////////
	// Standard perspectives (as defined by Melnevo)

	/** The dashboard perspective. */
	DASHBOARD("Dashboard", "dashboard", "ts.dashboard.MelnevoDashboardPerspective", true, false, MelnevoDashboardPerspective.class,
			"Provides an overview of the quality of your code base.",
			"Use trends and visualizations to get a birds-eye view of "
					+ "your project's quality and evolution. Compare the "
					+ "quality status of multiple projects with each other "
					+ "and monitor progress on your projects. Drill down to "
					+ "the source of your quality defects by narrowing "
					+ "visualizations to individual directories or components, "
					+ "down to individual files."),

	/** The activity perspective. */
	ACTIVITY("Activity", "activity", "ts.activity.MelnevoActivityPerspective", true, true, MelnevoActivityPerspective.class,
			"Browse recent activities and events in your development environment.",
			"Lists recent commits and changes to your projects. Determine the code churn and "
					+ "inspect new and resolved findings and clones for each change. Apply filters "
					+ "to further aggregate the change information."),

	/** The clones and findings perspective. */
	FINDINGS("Findings", "findings", "ts.findings.MelnevoFindingsPerspective", true, true, MelnevoFindingsPerspective.class,
			"Analyze the quality defects found in your code base.",
			"Search, list, and filter the clones and findings in your projects. "
					+ "Manage applicability and priority of findings and delegate findings to your team mates. "
					+ "Track the progress of removal of findings."),

	/** The metrics perspective. */
	METRICS("Metrics", "metrics", "ts.metrics.MelnevoMetricsPerspective", true, true, MelnevoMetricsPerspective.class,
			"Explore analyzed source code and metrics.",
			"View metrics for your code, architecture, and non-code metrics."
					+ "Browse the source code along the directory structure."
					+ "Find quality hot-spots in your code base and view clones "
					+ "and findings in the context of the source code."),

	/** The tests perspective. */
	TESTS("Tests", "tests", "ts.tests.MelnevoTestsPerspective", true, true, MelnevoTestsPerspective.class,
			"Explore untested changes in your codebase.",
			"Find parts of your system that have recently been changed but were not tested in their current state (\"test gaps\")."),

	/** The code perspective. */
	CODE("Code", "code", "ts.code.MelnevoCodePerspective", false, true, MelnevoCodePerspective.class,
			"Explore analyzed source code and metrics.",
			"Code centric view of metrics, clones, and findings. "
					+ "Browse the source code along the directory structure. "
					+ "Find quality hot-spots in your code base and view clones "
					+ "and findings in the context of the source code."),

	/** The issues perspective. */
	ISSUES("Issues", "issues", "ts.issues.MelnevoIssuesPerspective", true, true, MelnevoIssuesPerspective.class, "View issues.",
			"Browse and analyse issues from connected issue trackers."),

	/** The tasks perspective. */
	TASKS("Tasks", "tasks", "ts.tasks.MelnevoTasksPerspective", true, true, MelnevoTasksPerspective.class, "Manage quality tasks.",
			"Group related findings and assign them as tasks to users. "
					+ "Edit and resolve these tasks."),

	/** The audit perspective. */
	AUDIT("Audit", "audit", "ts.audit.MelnevoAuditPerspective", true, true, MelnevoAuditPerspective.class, "Audit support.",
			"Functionality used for simplifying common tasks during audits."),

	/** The compare perspective. */
	COMPARE("Compare", "compare", "ts.compare.MelnevoComparePerspective", false, false, MelnevoComparePerspective.class,
			"Compare code files.", ""),

	/** The architecture perspective. */
	ARCHITECTURE("Architecture", "architecture", "ts.architecture.MelnevoArchitecturePerspective", true, true,
			MelnevoArchitecturePerspective.class, "Ensure architectural conformance of your projects. ",
			"Explore the conformance of your project's code base to an architecture specification. "
					+ "Inspect dependency violations and drill-down to violating source code."),

	/** The delta analysis perspective. */
	DELTA("Delta", "delta", "ts.delta.MelnevoDeltaPerspective", true, true, MelnevoDeltaPerspective.class,
			"Perform baseline-delta analyses. ", "Compare the changes in metric values and get an overview of added/removed findings for two different snapshots of your code base."),

	/** The projects perspective. */
	PROJECTS("Projects", "project", "ts.project.MelnevoProjectsPerspective", true, false, MelnevoProjectsPerspective.class,
			"Manage Melnevo projects.", "Create and configure projects and analysis configurations.",
			ServicePermissions::mayAccessProjectsPerspective),

	/** The system status perspective. */
	SYSTEM("System", "system", "ts.system.MelnevoSystemPerspective", true, false, MelnevoSystemPerspective.class, "View Melnevo status.",
			"Inspect logs, execution status and system information.", ServicePermissions::mayViewSystemStatus),


	/** The admin perspective. */
	ADMIN("Admin", "admin", "ts.admin.MelnevoAdminPerspective", true, false, MelnevoAdminPerspective.class,
			"Manage your melnevo instance.", "Configure users and permissions.", ServicePermissions::mayAccessAdminPerspective),

	/** The search perspective. */
	SEARCH("Search", "search", "ts.search.MelnevoSearchPerspective", false, false, MelnevoSearchPerspective.class,
			"Search for code and artefacts.", ""),

	/** The user perspective. */
	USER("Users", "user", "ts.user.MelnevoUserPerspective", false, false, MelnevoUserPerspective.class,
			"Display and edit information of system users.", ""),

	/** The reviews perspective. */
	REVIEWS("Reviews", "reviews", "ts.reviews.MelnevoReviewsPerspective", false, true, MelnevoReviewsPerspective.class,
			"View reviews.", ""),

	/** the project activity chart view */
	PROJECT_ACTIVITY_CHART("Project Activity Chart", "projectactivity", "ts.project_activity.ProjectActivityChart",
			false, false, ProjectActivityChart.class, "View the project activity.", "");

	/** The perspective that is opened by default. */
	public static final EMelnevoPerspective DEFAULT = DASHBOARD;

	// //////////////////////////////////////////////////
	// The perspective object
	/** Descriptor describing this enum element. */
	private final MelnevoPerspectiveDescriptor perspectiveDescriptor;


	/** Constructor. */
	private EMelnevoPerspective(String displayName, String simpleName, String entryPoint, boolean visible, boolean projectSpecific,
			Class<? extends MelnevoPerspectiveBase> perspectiveClass, String shortSummary, String description) {
		// Perspectives declared without a visibility check get one that always returns true, so
		// every user sees them regardless of permissions.
		this(displayName, simpleName, entryPoint, visible, projectSpecific, perspectiveClass, shortSummary, description, permissions -> true);
	}

	/** Constructor. */
	private EMelnevoPerspective(String displayName, String simpleName, String entryPoint, boolean visible, boolean projectSpecific,
			Class<? extends MelnevoPerspectiveBase> perspectiveClass, String shortSummary, String description,
			MelnevoPerspectiveDescriptor.IPerspectiveVisibilityCheck visibilityCheck) {
		// The constant's own name (e.g. "DASHBOARD") is handed to the descriptor ahead of the
		// display data, so renaming a constant changes that value as well.
		this.perspectiveDescriptor = new MelnevoPerspectiveDescriptor(name(), displayName, simpleName, entryPoint, visible, projectSpecific,
				shortSummary, description, perspectiveClass, visibilityCheck);
	}


	/**
	 * Returns the display name of the perspective. The display name should be
	 * the text that a user of Melnevo sees in the UI.
	 */
	public String getDisplayName() {
		return perspectiveDescriptor.getDisplayName();
	}

	/** Returns the html page name of the perspective. */
	public String getHtmlPageName() {
		return perspectiveDescriptor.getPage();
	}

	/**
	 * Returns true if this perspective should be visible in the toolbar or in
	 * the quick menu.
	 */
	public boolean isVisible() {
		return perspectiveDescriptor.isVisible();
	}

	/** Returns true if this is for a specific project or false for global. */
	public boolean isProjectSpecific() {
		return perspectiveDescriptor.isProjectSpecific();
	}

	/** Returns a short summary description of this perspective. */
	public String getShortSummary() {
		return perspectiveDescriptor.getShortSummary();
	}

	/** Returns a description of this perspective. */
	public String getDescription() {
		return perspectiveDescriptor.getDescription();
	}

	/** Returns the perspective class. */
	public Class<? extends MelnevoPerspectiveBase> getPerspectiveClass() {
		return perspectiveDescriptor.getPerspectiveClass();
	}

	/**
	 * Creates a relative hyperlink to a view of this perspective. The view has
	 * to be passed using its name, the hash separator is added by the method.
	 * For example, the view 'change' can be passed using the string 'change'.
	 */
	public String createLink(String viewName, String project, String uniformPath, PairList<String, String> arguments) {
		/** create heading */
		StringBuilder sb = new StringBuilder();

		// The page name and "#" are always written, even if every argument is null, so
		// createLink() yields the page name followed by a bare "#".
		sb.append(getHtmlPageName());
		sb.append("#");

		// A null view leaves nothing between "#" and the project part, giving e.g. "<page>#/p".
		if (viewName != null) {
			sb.append(viewName);
		}

		/** create hash if a project is given */
		if (project != null) {
			// The project segment is written only when a project is given, and the uniform path is
			// ignored without a project. For example, view "change", project "p", path
			// "src/A.java" gives "<page>#change/p/src/A.java".
			sb.append("/");
			sb.append(project);

			if (uniformPath != null) {
				sb.append("/");
				sb.append(uniformPath);
			}
		}

		/** append arguments as request parameter */
		if (arguments != null) {
			// Pairs are appended in list order, with keys and values written exactly as given. For
			// example, [(t, 5), (x, y)] appends "?t=5&x=y". An empty list appends nothing, not
			// even "?".
			for (int i = 0; i < arguments.size(); i++) {
				// Only the first pair is introduced by "?"; every following pair is separated by
				// "&".
				if (i == 0) {
					sb.append("?");
				} else {
					sb.append("&");
				}
				sb.append(arguments.getFirst(i));
				sb.append("=");
				sb.append(arguments.getSecond(i));
			}
		}

		return sb.toString();
	}

	/**
	 * Creates a relative hyperlink to the given view of this perspective.
	 */
	public String createLink(String viewName, PairList<String, String> arguments) {
		// Without project and path the result is "<page>#<view>" plus any arguments.
		return createLink(viewName, null, null, arguments);
	}

	/**
	 * Creates a relative hyperlink to the initial view of this perspective.
	 */
	public String createLink() {
		// All parts are null, so the link is just the page name followed by "#".
		return createLink(null, null, null, null);
	}

	/** Returns the perspective descriptor. */
	public MelnevoPerspectiveDescriptor getPerspectiveDescriptor() {
		return perspectiveDescriptor;
	}

	/** Returns the name for this enum element that is used in JS (element name). */
	public String getJavaScriptName() {
		return perspectiveDescriptor.getJavaScriptName();
	}
	
	/**
	 * @return JS entry point for this perspective.
	 */
	public String getJavaScriptEntryPoint() {
		return perspectiveDescriptor.getEntryPoint();
	}
}
