package com.melnevo.ui.commons;

import com.melnevo.ui.build.module.FileBasedJavaScriptModuleBase;
import com.melnevo.ui.build.module.JavaScriptFile;

import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.EThresholdEvaluationOption;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.shared.ExternalTestExecutionConstants;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;

/**
 * The module to bundle common UI functionality. Also exposes shared string and
 * regex constants to JavaScript.
 */
public class MelnevoCommonsJSModule extends FileBasedJavaScriptModuleBase {

	/** Closure namespace of the string constants. */
	private static final String TS_COMMONS_CONSTANTS_PACKAGE = "ts.commons.Constants";

	/** Closure namespace of the regex constants. */
	private static final String TS_COMMONS_REGEX_PACKAGE = "ts.commons.Regex";

	/** Template for goog.provide. */
	private static final String GOOG_PROVIDE_TEMPLATE = "goog.provide('%1$s');\n";

	/** Template for a JavaScript string constant. */
	private static final String JS_STRING_CONSTANT = "/** @type {string} */\nts.commons.Constants.%1$s = '%2$s';\n";

	/** Template for a JavaScript regular expression constant. */
	private static final String JS_REGEX_CONSTANT_TEMPLATE = "/** @type {!RegExp} */\nts.commons.Regex.%1$s = /%2$s/%3$s;\n";

	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		// Base module files are added first, then the two generated namespace files are added
		// after them.
		super.createJavaScriptFiles();
		exposeStringConstants();
		exposeRegexConstants();
	}

	private void exposeRegexConstants() {
		StringBuilder regexConstantsCodeBuilder = new StringBuilder();
		// goog.provide must come before the assignments, because it creates the ts.commons.Regex
		// object they add properties to.
		regexConstantsCodeBuilder.append(String.format(GOOG_PROVIDE_TEMPLATE, TS_COMMONS_REGEX_PACKAGE))
				.append(formatRegexConstant("PROJECT_ID_REGEX", ProjectConfigurationUtils.PROJECT_ID_REGEX, false))
				.append(formatRegexConstant("PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX",
						ProjectConfigurationUtils.PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX, true));

		exposeCode(TS_COMMONS_REGEX_PACKAGE, regexConstantsCodeBuilder.toString());
	}

	private void exposeStringConstants() {
		StringBuilder constantsCodeBuilder = new StringBuilder();
		// goog.provide must come before the assignments, because it creates the
		// ts.commons.Constants object they add properties to.
		constantsCodeBuilder.append(String.format(GOOG_PROVIDE_TEMPLATE, TS_COMMONS_CONSTANTS_PACKAGE))
				.append(formatStringConstant("PROCESS_PATH_PREFIX", ExternalProcessStepInfo.PROCESS_PATH_PREFIX))
				.append(formatStringConstant("ISSUES_PATH_PREFIX", "-issues-" + UniformPathUtils.SEPARATOR))
				.append(formatStringConstant("TEST_EXECUTION_PATH_PREFIX",
						ExternalTestExecutionConstants.TEST_EXECUTIONS_PATH_PREFIX))
				.append(formatStringConstant("ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED",
						EThresholdEvaluationOption.ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED.name()))
				.append(formatStringConstant("ADMINISTRATOR_GROUP_NAME", "Administrators"))
				.append(formatStringConstant("ADMIN_USER_NAME", "admin"))
				.append(formatStringConstant("ACCOUNT_IDENTIFIER", "Account"))
				.append(formatStringConstant("MELNEVO_DEFAULT_CONFIGURATION_NAME", "Melnevo Default"));

		exposeCode(TS_COMMONS_CONSTANTS_PACKAGE, constantsCodeBuilder.toString());
	}

	/**
	 * Format a string constant into the provided string template
	 *
	 * @param constantClassName
	 *            String containing the name of the class or property
	 * @param value
	 *            String containing the content of the constant
	 * @return String containing the formatted constant
	 */
	private static String formatStringConstant(String constantClassName, String value) {
		// The value is placed verbatim between single quotes, so it must not contain a quote,
		// backslash or line break.
		return String.format(JS_STRING_CONSTANT, constantClassName, value);
	}

	/**
	 * Format a regex constant into the provided string template
	 *
	 * @param constantClassName
	 *            String containing the name of the class or property
	 * @param pattern
	 *            Pattern containing the regular expression
	 * @param globalMatch
	 *            iff the regular expression should match globally
	 * @return String containing the formatted regex constant
	 */
	private static String formatRegexConstant(String constantClassName, Pattern pattern, boolean globalMatch) {
		// The Java pattern source is placed verbatim between slashes, so it must not contain an
		// unescaped '/' and must use syntax that JavaScript also accepts.
		return String.format(JS_REGEX_CONSTANT_TEMPLATE, constantClassName, pattern.pattern(),
				determineJSRegexFlags(pattern, globalMatch));
	}

	/**
	 * Determine the JavaScript regex flags for a Java {@link Pattern}.
	 *
	 * @param pattern
	 *            java.util.regex.Pattern
	 * @param globalMatch
	 *            specifies if this regex should match globally
	 * @return String containing the regex flags
	 */
	private static String determineJSRegexFlags(Pattern pattern, boolean globalMatch) {
		StringBuilder flagBuilder = new StringBuilder();
		int flags = pattern.flags();
		// Only CASE_INSENSITIVE and MULTILINE are translated; all other Java flags are dropped.
		// For example, CASE_INSENSITIVE|MULTILINE with globalMatch set yields "img".
		if ((flags & Pattern.CASE_INSENSITIVE) == Pattern.CASE_INSENSITIVE) {
			flagBuilder.append('i');
		}
		if ((flags & Pattern.MULTILINE) == Pattern.MULTILINE) {
			flagBuilder.append('m');
		}
		// Java patterns have no global flag, so 'g' can only come from the caller.
		if (globalMatch) {
			flagBuilder.append('g');
		}

		return flagBuilder.toString();
	}

	/**
	 * Expose a given code snippet
	 *
	 * @param constantClassName
	 *            String containing the name of the closure class
	 * @param code
	 *            String containing the code snippet to expose
	 */
	private void exposeCode(String constantClassName, String code) {
		// The file name is the namespace plus ".js", for example "ts.commons.Constants.js", passed
		// through prefixGeneratedFilename.
		addClosureJavaScript(prefixGeneratedFilename(constantClassName + ".js"), JavaScriptFile.EType.CODE_REQUIRED,
				code);
	}
}
