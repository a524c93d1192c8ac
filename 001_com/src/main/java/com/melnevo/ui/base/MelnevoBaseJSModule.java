/*
 * Assembles the base JavaScript module. After the files the superclass collects, it adds a
 * generated Closure enum of all perspectives, one generated file per enum class listed in
 * getExportedEnums, a constant holding the current version, and a ts.Style file built from the
 * generated CSS. The style file comes from a regex scan: each rule whose selector starts with
 * ".export-" becomes a namespace under ts.Style. Each declaration in that rule becomes a string
 * constant named by the camel-cased property. The helpers are static and keep no state beyond the
 * shared patterns and the ts.Style name.
 */
package com.melnevo.ui.base;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.notifications.ENotificationThresholdType;
import com.melnevo.index.notifications.findings.EFindingsNotificationTrigger;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.service.audit.EAuditExportTable;
import com.melnevo.service.findings.EFindingsExportFormat;
import com.melnevo.service.testgap.table.ETgaFigure;
import com.melnevo.ui.BundleContext;
import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.build.module.FileBasedJavaScriptModuleBase;
import com.melnevo.ui.build.module.JavaScriptFile;
import com.melnevo.ui.build.module.JavaScriptGenerationUtils;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.EMetricSchemaSource;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EAnalysisToolCategory;
import org.solmerio.engine.index.configuration.model.ECodeReviewTool;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.run.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.ECommitAuthorSortingOrder;
import org.solmerio.engine.index.shared.EMethodChangeType;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.EConfigurationFeature;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.ETaskResolution;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Collects base JavaScript code for melnevo. */
public class MelnevoBaseJSModule extends FileBasedJavaScriptModuleBase {

	/** The base namespace of the Melnevo UI classes. */
	public static final String MELNEVO_BASE_NAMESPACE = "ts.base";

	/** Pattern identifying exported CSS classes. */
	private static final Pattern CSS_EXPORT_PATTERN = Pattern
			.compile("\\.export-(.+?)\\{(.*?)\\}");

	/** Pattern identifying CSS attributes. */
	private static final Pattern CSS_ATTRIBUTE_PATTERN = Pattern
			.compile("^\\s*([-a-zA-Z0-9_]+)\\s*:\\s*(.*?)\\s*$");

	/** The namespace of the style object. */
	private static final String STYLE_JS_NAME = "ts.Style";

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		// Keeps whatever the base class registers; everything below is added on top of it.
		super.createJavaScriptFiles();

		// The perspective enum is filed under MelnevoPerspectiveRegistry but built from the
		// EMelnevoPerspective descriptors, so a new enum constant reaches JavaScript without
		// further changes here.
		addGeneratedJavaScript(MelnevoPerspectiveRegistry.class,
				generatePerspectiveEnum());

		// getExportedEnums returns a hash set, so the files are added in hash order rather than
		// listing order, and a class listed twice produces only one file.
		for (Class<? extends Enum<?>> exportedEnum : getExportedEnums()) {
			addGeneratedJavaScript(exportedEnum,
					JavaScriptGenerationUtils.generateEnumJS(exportedEnum));
		}

		// Provides the constant ts.version.EMelnevoVersion.CURRENT_VERSION holding the current
		// version as a single-quoted string.
		String versionName = "ts.version.EMelnevoVersion";
		// The version text is placed verbatim between single quotes and is followed by a blank
		// line.
		String content = "goog.provide('" + versionName
				+ "');\n/** @const \n @type{string} */\n" + versionName
				+ ".CURRENT_VERSION = '"
				+ EMelnevoVersion.CURRENT_VERSION + "';\n\n";
		// Registered under the namespace name itself, whereas the style file below is registered
		// under a "gen:" prefixed .js name.
		addJavaScriptFile(createJavaScriptFileForClosure(
				JavaScriptFile.EType.CODE_REQUIRED, versionName, content));

		// The CSS file is read as UTF-8; an IOException becomes a SolmeRioException, so an
		// unreadable file fails the whole module build.
		File cssFile = BundleContext.getInstance().getResourceManager()
				.getResourceAsFile("css/generated.css");
		try {
			addClosureJavaScript(
					"gen:" + STYLE_JS_NAME + ".js",
					JavaScriptFile.EType.CODE_REQUIRED,
					generateStyleFromCSS(FileSystemUtils.readFileUTF8(cssFile)));
		} catch (IOException e) {
			// The original IOException is kept as the cause.
			throw new SolmeRioException("Failed to load generated CSS file.", e);
		}
	}

	/** Generates the JavaScript enum for {@link EMelnevoPerspective}. */
	private static String generatePerspectiveEnum() throws SolmeRioException {
		// One descriptor per constant, in declaration order.
		List<MelnevoPerspectiveDescriptor> allPerspectiveDescriptors = Arrays
				.stream(EMelnevoPerspective.values())
				.map(EMelnevoPerspective::getPerspectiveDescriptor)
				.collect(Collectors.toList());

		// The enum is named by EMelnevoPerspective's simple name, and each descriptor's enum
		// literal is used as its key.
		return JavaScriptGenerationUtils.generateEnumFromInstances(
				MelnevoPerspectiveDescriptor.class,
				allPerspectiveDescriptors,
				EMelnevoPerspective.class.getSimpleName(),
				MelnevoPerspectiveDescriptor::getEnumLiteral);
	}

	/** Returns the set of enums that should be exported to JavaScript. */
	private static Set<Class<? extends Enum<?>>> getExportedEnums() {
		// Listing an enum class here is what makes createJavaScriptFiles emit a generated file for
		// it.
		return CollectionUtils.asHashSet(ETestGapState.class,
				ETokenType.ETokenClass.class, EResourceType.class,
				EAnalysisTool.class, EAnalysisToolCategory.class,
				EConnectorType.class, ETaskStatus.class,
				ETaskResolution.class, ELanguage.class,
				ERepositoryConnector.class, EIssueTracker.class,
				EPolicyType.class, EAssessmentType.class,
				EAuditExportTable.class, EStereotype.class,
				EFindingsNotificationTrigger.class, EFeatureToggle.class,
				ECommitAuthorSortingOrder.class, EMetricValueType.class,
				MetricDirectorySchemaEntry.EAggregation.class, EMetricProperty.class,
				EMethodChangeType.class,
				ENotificationThresholdType.class, EFindingEnablement.class,
				EReportFormat.class, ETgaFigure.class,
				EAnalysisState.class, ETrafficLightColor.class,
				ProjectSchedulingFilter.ESchedulingMode.class,
				EFindingsExportFormat.class, EMetricSchemaSource.class,
				ESubjectType.class, EBasicPermissionScope.class,
				EBasicPermission.class, EGlobalPermission.class,
				EProjectPermission.class, EConfigurationFeature.class,
				EBasicRole.class, ERepositoryChangeType.class,
				ECodeReviewTool.class);
	}

	/** Converts the generated CSS to a JavaScript style file. */
	private static String generateStyleFromCSS(String css) {
		StringBuilder builder = new StringBuilder();
		// Provides ts.Style itself first so that each per-rule namespace below has its parent.
		builder.append("goog.provide('" + STYLE_JS_NAME + "');"
				+ StringUtils.LINE_SEPARATOR + StringUtils.LINE_SEPARATOR);

		// The pattern lacks DOTALL, so '.' stops at line breaks and a rule is found only if the
		// selector, braces and body share one line. The body is cut at the first '}'.
		Matcher matcher = CSS_EXPORT_PATTERN.matcher(css);
		while (matcher.find()) {
			// The class name after "export-" is used as is, not camel-cased; ".export-header{...}"
			// gives ts.Style.header.
			String baseName = STYLE_JS_NAME + "." + matcher.group(1);
			builder.append("goog.provide('" + baseName + "');"
					+ StringUtils.LINE_SEPARATOR + StringUtils.LINE_SEPARATOR);

			String content = matcher.group(2);
			// String.split drops trailing empty pieces, so a body ending in ';' adds nothing
			// extra. Empty pieces between two ';' are rejected by insertAttribute.
			String[] attributes = content.split(";");
			for (String attribute : attributes) {
				insertAttribute(attribute, baseName, builder);
			}
		}

		return builder.toString();
	}

	/** Inserts a single CSS attribute into the style JavaScript file. */
	private static void insertAttribute(String attribute, String baseName,
			StringBuilder builder) {
		// matches() needs the whole piece to be a name of letters, digits, '-' or '_', then a
		// colon, then a value. The lazy value group plus the trailing \s* trims the value. For
		// example, " font-size : 12px " gives font-size and 12px. A piece without a colon is
		// skipped silently.
		Matcher matcher = CSS_ATTRIBUTE_PATTERN.matcher(attribute);
		if (!matcher.matches()) {
			return;
		}

		// The JSDoc marks each entry as a string constant for the Closure Compiler.
		builder.append("/** @type {string}" + StringUtils.LINE_SEPARATOR
				+ "  * @const */" + StringUtils.LINE_SEPARATOR);
		// Continuing the example, this writes ts.Style.header.fontSize = '12px'; and the value is
		// inserted verbatim inside the quotes.
		builder.append(baseName + "." + camelCaseName(matcher.group(1)) + " = '"
				+ matcher.group(2) + "';" + StringUtils.LINE_SEPARATOR
				+ StringUtils.LINE_SEPARATOR);
	}

	/**
	 * Camel-cases the given name, i.e. changes
	 * 'background-clip' to 'backgroundClip'.
	 */
	private static String camelCaseName(String name) {
		StringBuilder builder = new StringBuilder();
		// Empty parts come from leading or doubled hyphens. For example, "-webkit-box-shadow"
		// splits into "", "webkit", "box", "shadow" and yields webkitBoxShadow, and "a--b" yields
		// aB.
		for (String part : name.split("-")) {
			if (part.isEmpty()) {
				continue;
			}

			// The check looks at whether anything was appended yet, not at the part index, so the
			// first non-empty part keeps its case even after skipped empties.
			if (builder.length() == 0) {
				// skip capitalization on first word
				builder.append(part);
			} else {
				// The part is non-empty here, so substring(0, 1) cannot fail. toUpperCase uses the
				// default locale.
				builder.append(part.substring(0, 1).toUpperCase());
				builder.append(part.substring(1));
			}
		}
		// An empty name or one made only of hyphens yields an empty string.
		return builder.toString();
	}
}
