/*
 * Generates the Closure JavaScript sources that mirror Java-side constants for the web UI.
 * createJavaScriptFiles runs the base generation, then adds enums under the "ts.base" namespace:
 * the perspectives (built from their descriptors), the test gap states with extra state arrays,
 * the token classes and a fixed set of exported enums. It also adds a version constant and a
 * "ts.Style" object read from the generated CSS resource. The style object is taken from rules
 * whose selector starts with ".export-". Each declaration in such a rule becomes a string constant
 * with a camel-cased name. The methods share no state beyond the static patterns and names.
 */
package com.melnevo.ui.base;

import static org.solmerio.lib.commons.string.StringUtils.LINE_SEPARATOR;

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
import com.melnevo.ui.build.JavaScriptGenerationUtils;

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

/**
 * Provides functionality for the generation of JavaScript files from Java,
 * especially to generating enums.
 */
public class MelnevoBaseJSModule extends FileBasedJavaScriptModuleBase {

    /** Base namespace for generated JavaScripts. */
    public static final String MELNEVO_BASE_NAMESPACE = "ts.base";

    /** Pattern to identify CSS styles for export into JavaScript styles. */
    private static final Pattern CSS_EXPORT_PATTERN = Pattern.compile("\\.export-(.+?)\\{(.*?)\\}");

    /**
     * Pattern to match attribute declarations and their assignment in CSS files,
     * see {@link #insertAttribute(String, String, StringBuilder)}.
     */
    private static final Pattern CSS_ATTRIBUTE_PATTERN = Pattern.compile("^\\s*([-a-zA-Z0-9_]+)\\s*:\\s*(.*?)\\s*$");

    /** Name of the JavaScript style object we generate. */
    private static final String STYLE_JS_NAME = "ts.Style";

    /**
     * Calls the base first, then adds the perspective enum, the test gap enum, the token class
     * enum, the exported enums, the version constant and the style object. A CSS read failure
     * becomes a SolmeRioException, so generation stops there.
     */
    @Override
    protected void createJavaScriptFiles() throws SolmeRioException {
        // Base files are added first. Everything below only adds files on top of them.
        super.createJavaScriptFiles();

        // Keyed by MelnevoPerspectiveRegistry, not by EMelnevoPerspective. The content is
        // built from the perspective descriptors.
        addGeneratedJavaScript(MelnevoPerspectiveRegistry.class, generatePerspectiveEnum());

        // The test gap enum gets its own generator because, besides the literals, it carries three
        // arrays of state names.
        addGeneratedJavaScript(ETestGapState.class, generateTestStateEnum());

        // The token class enum is nested in ETokenType and is generated under the same "ts.base"
        // namespace.
        addGeneratedJavaScript(ETokenType.ETokenClass.class, generateETokenClassEnum());

        // Each exported enum becomes one generated file named after its class, holding its
        // literals under "ts.base". An enum added to getExportedEnums needs no other change here.
        for (Class<? extends Enum<?>> enumToBeExported : getExportedEnums()) {
            addGeneratedJavaScript(enumToBeExported,
                    JavaScriptGenerationUtils.generateEnumJS(enumToBeExported, MELNEVO_BASE_NAMESPACE));
        }

        // For example, "ts.version.EMelnevoVersion", whose CURRENT_VERSION constant holds the
        // running version as a string.
        String fullClassName = "ts.version." + EMelnevoVersion.class.getSimpleName();
        // The version is written as a string literal in single quotes, giving e.g.
        // "ts.version.EMelnevoVersion.CURRENT_VERSION = '<current version>';".
        String content = "goog.provide('" + fullClassName + "');\n" + "/** @const \n @type{string} */\n" + fullClassName
                + ".CURRENT_VERSION = '" + EMelnevoVersion.CURRENT_VERSION + "';\n\n";
        // The version file is marked CODE_REQUIRED and is registered under its Closure name rather
        // than a file name.
        addJavaScriptFile(
                createJavaScriptFileForClosure(JavaScriptFile.EType.CODE_REQUIRED, fullClassName, content));

        // The CSS is read as a bundle resource file, so "css/generated.css" must exist in the
        // bundle's resources when generation runs.
        File resourceAsFile = BundleContext.getInstance().getResourceManager()
                .getResourceAsFile("css/generated.css");
        try {
            // The style object is registered under the file name "gen:ts.Style.js". Its content
            // comes from only the ".export-" rules of the CSS.
            addClosureJavaScript("gen:" + STYLE_JS_NAME + ".js",
                    JavaScriptFile.EType.CODE_REQUIRED, generateStyleFromCSS(FileSystemUtils.readFileUTF8(resourceAsFile)));
        } catch (IOException e) {
            // A missing or unreadable CSS file stops generation with a SolmeRioException that
            // keeps the IOException as its cause.
            throw new SolmeRioException("Failed to load generated CSS file.", e);
        }
    }

    /** Generates JS for enum {@link ETokenType.ETokenClass}. */
    private static String generateETokenClassEnum() throws SolmeRioException {
        // The token class enum needs no extras, so this is the plain generated enum.
        String result = JavaScriptGenerationUtils.generateEnumJS(ETokenType.ETokenClass.class,
                MELNEVO_BASE_NAMESPACE);
        return result;
    }

    /** Generates JS Enum {@link ETestGapState} */
    private static String generateTestStateEnum() throws SolmeRioException {
        String result = JavaScriptGenerationUtils.generateEnumJS(ETestGapState.class,
                MELNEVO_BASE_NAMESPACE);
        // The arrays are attached to the enum object, e.g.
        // "ts.base.ETestGapState.TEST_GAP_TREE_MAP_STATES".
        String enumName = MELNEVO_BASE_NAMESPACE + "." + ETestGapState.class.getSimpleName();

        StringBuilder stringBuilder = new StringBuilder();

        // Each state set is turned into its literal names, so the JavaScript arrays hold strings
        // that match the enum literals.
        List<String> testGapTreeMapStatesName = CollectionUtils.map(ETestGapState.TEST_GAP_TREE_MAP_STATES,
                Enum::name);
        JavaScriptGenerationUtils.appendStaticArray(enumName, testGapTreeMapStatesName, stringBuilder,
                "TEST_GAP_TREE_MAP_STATES");

        List<String> churnTestGapTreeMapStatesName = CollectionUtils
                .map(ETestGapState.CHURN_TEST_GAP_TREE_MAP_STATES, Enum::name);
        JavaScriptGenerationUtils.appendStaticArray(enumName, churnTestGapTreeMapStatesName,
                stringBuilder, "CHURN_TEST_GAP_TREE_MAP_STATES");

        List<String> executionTreeMapStatesName = CollectionUtils.map(ETestGapState.EXECUTION_TREE_MAP_STATES,
                Enum::name);
        JavaScriptGenerationUtils.appendStaticArray(enumName, executionTreeMapStatesName, stringBuilder,
                "EXECUTION_TREE_MAP_STATES");

        // The arrays are joined after the enum code, with a blank line between, so they follow the
        // enum definition they extend.
        return result + LINE_SEPARATOR + LINE_SEPARATOR + stringBuilder.toString();
    }

    /** Generates JavaScript enum for {@link EMelnevoPerspective} */
    private static String generatePerspectiveEnum() throws SolmeRioException {
        // Written out by hand, so it must keep matching the simple name EMelnevoPerspective.
        String enumName = MELNEVO_BASE_NAMESPACE + ".EMelnevoPerspective";
        // The enum is built from the descriptor of each perspective constant, in declaration
        // order, and not from the Java enum itself. Each literal's name comes from getEnumLiteral.
        List<MelnevoPerspectiveDescriptor> allPerspectiveDescriptors = Arrays.stream(EMelnevoPerspective.values())
                .map(EMelnevoPerspective::getPerspectiveDescriptor).collect(Collectors.toList());

        return JavaScriptGenerationUtils.generateEnumFromInstances(MelnevoPerspectiveDescriptor.class,
                allPerspectiveDescriptors,
                enumName, MelnevoPerspectiveDescriptor::getEnumLiteral);
    }

    /** Retrieves all Java enums that are exported into JavaScript. */
    private static Set<Class<? extends Enum<?>>> getExportedEnums() {
        // Every class listed here gets one generated file through the export loop. Enums not
        // listed are not visible to the JavaScript code.
        return CollectionUtils.asHashSet(EResourceType.class, EAnalysisTool.class, EAnalysisToolCategory.class,
                EConnectorType.class, ETaskStatus.class, ETaskResolution.class, ELanguage.class,
                ERepositoryConnector.class, EIssueTracker.class, EPolicyType.class, EAssessmentType.class,
                EAuditExportTable.class, EStereotype.class, EFindingsNotificationTrigger.class, EFeatureToggle.class,
                ECommitAuthorSortingOrder.class, EMetricValueType.class, MetricDirectorySchemaEntry.EAggregation.class,
                EMetricProperty.class,
                EMethodChangeType.class, ENotificationThresholdType.class, EFindingEnablement.class,
                EReportFormat.class,
                ETgaFigure.class, EAnalysisState.class, ETrafficLightColor.class,
                ProjectSchedulingFilter.ESchedulingMode.class,
                EFindingsExportFormat.class, EMetricSchemaSource.class, ESubjectType.class,
                EBasicPermissionScope.class, EBasicPermission.class, EGlobalPermission.class,
                EProjectPermission.class, EConfigurationFeature.class, EBasicRole.class, ERepositoryChangeType.class);
    }

    /**
     * Generates the style JS from a generated CSS. See
     * {@link #STYLE_JS_NAME}.
     */
    private static String generateStyleFromCSS(String cssContent) {
        StringBuilder content = new StringBuilder();
        // The namespace "ts.Style" is provided even when the CSS contains no exported rule, so
        // requiring it always resolves.
        content.append("goog.provide('" + STYLE_JS_NAME + "');" + LINE_SEPARATOR + LINE_SEPARATOR);

        // The pattern's dots do not match line breaks, so a rule is only exported when selector
        // and body sit on one line. The non-greedy groups stop at the first "{" and the next "}",
        // so nested braces are not supported.
        Matcher matcher = CSS_EXPORT_PATTERN.matcher(cssContent);
        while (matcher.find()) {
            // Everything between "export-" and the brace is used, spaces included. For example,
            // ".export-card{border-color: red; font-size: 12px}" gives "ts.Style.card".
            String literalName = STYLE_JS_NAME + "." + matcher.group(1);

            content.append(
                    "goog.provide('" + literalName + "');" + LINE_SEPARATOR + LINE_SEPARATOR);

            String literalValue = matcher.group(2);
            // Splitting on ";" leaves an empty trailing part after the last declaration.
            // insertAttribute skips it because its pattern needs a name of at least one character.
            String[] attributes = literalValue.split(";");

            for (String attribute : attributes) {
                insertAttribute(attribute, literalName, content);
            }
        }

        return content.toString();
    }

    /**
     * Inserts the attribute into the builder.
     *
     * @param literalName
     *            the name of the object the attribute belongs to.
     * @param builder
     *            the output
     */
    private static void insertAttribute(String attribute, String literalName, StringBuilder builder) {
        // The name must consist of letters, digits, "-" or "_" followed by a colon. Anything else,
        // such as a comment or an empty part, produces no output.
        Matcher matcher = CSS_ATTRIBUTE_PATTERN.matcher(attribute);
        if (!matcher.matches()) {
            return;
        }
        builder.append("/** @type {string}" + LINE_SEPARATOR + "  * @const */" + LINE_SEPARATOR);
        // Continuing the card example, "border-color: red" becomes "ts.Style.card.borderColor =
        // 'red';". The trimmed value is copied verbatim between single quotes.
        builder.append(literalName + "." + camelCaseName(matcher.group(1)) + " = '" + matcher.group(2) + "';"
                + LINE_SEPARATOR + LINE_SEPARATOR);
    }

    /**
     * Converts the hypen-separated name into the CamelCaseName used in JavaScript
     * (removes dashes and capitalizes the words). For example, 'my-attribute' will
     * result in 'myAttribute'.
     */
    private static String camelCaseName(String attributeName) {
        StringBuilder result = new StringBuilder();
        for (String string : attributeName.split("-")) {
            // Empty parts come from leading or doubled dashes and are dropped. For example,
            // "-webkit-box" splits into "", "webkit", "box" and gives "webkitBox".
            if (string.isEmpty()) {
                continue;
            }

            // The first non-empty part keeps its case, and only later parts get an upper-case
            // first letter.
            if (result.length() == 0) {
                result.append(string);
            } else {
                result.append(string.substring(0, 1).toUpperCase());
                result.append(string.substring(1));
            }
        }
        // An input made only of dashes returns an empty string.
        return result.toString();
    }

}
