package com.melnevo.ui.commons;

import com.melnevo.ui.build.FileBasedJavaScriptModuleBase;
import com.melnevo.ui.build.JavaScriptFile;

import java.util.Collections;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.EThresholdEvaluationOption;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.shared.ExternalTestExecutionConstants;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Melnevo utility and helper methods. Also exposes some Java constants and
 * regular expressions to JavaScript.
 */
public class MelnevoCommonsJSModule extends FileBasedJavaScriptModuleBase {

	/** Package for string constants */
	private static final String TS_COMMONS_CONSTANTS_PACKAGE = "ts.commons.Constants";

	/** Package for regular expressions */
	private static final String TS_COMMONS_REGEX_PACKAGE = "ts.commons.Regex";

	/** The template to create a goog.provide */
	private static final String GOOG_PROVIDE_TEMPLATE = "goog.provide('%1$s');\n";

	/** Template to add a string constant to the code */
	private static final String JS_STRING_CONSTANT = "/** @type {string} */\n" + "ts.commons.Constants.%1$s = '%2$s';\n";

	/** Template to add a regex constant to the code */
	private static final String JS_REGEX_CONSTANT_TEMPLATE = "/** @type {!RegExp} */\n" + "ts.commons.Regex.%1$s = /%2$s/%3$s;\n";

	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		// Files of this package are added by the base class first, then one generated file for the
		// string constants and one for the regexes.
		super.createJavaScriptFiles();

		exposeStringConstants();
		exposeRegexConstants();
	}

	/** Provides regexes from Java to JavaScript */
	private void exposeRegexConstants() {
		StringBuilder regexConstantsCodeBuilder = new StringBuilder();
		// Resulting text starts with "goog.provide('ts.commons.Regex');" followed by one typed
		// assignment per regex.
		regexConstantsCodeBuilder.append(String.format(GOOG_PROVIDE_TEMPLATE, TS_COMMONS_REGEX_PACKAGE))
				.append(formatRegexConstant("PROJECT_ID_REGEX", ProjectConfigurationUtils.PROJECT_ID_REGEX, false))
				.append(formatRegexConstant("PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX",
						ProjectConfigurationUtils.PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX, true));

		exposeCode(TS_COMMONS_REGEX_PACKAGE, regexConstantsCodeBuilder.toString());
	}

	/** Exposes some specific Java constants to the JavaScript environment */
	private void exposeStringConstants() {
		StringBuilder constantsCodeBuilder = new StringBuilder();
		constantsCodeBuilder.append(String.format(GOOG_PROVIDE_TEMPLATE, TS_COMMONS_CONSTANTS_PACKAGE))
				.append(formatStringConstant("PROCESS_PATH_PREFIX", ExternalProcessStepInfo.PROCESS_PATH_PREFIX))
				.append(formatStringConstant("ISSUES_PATH_PREFIX",
						"-issues-" + UniformPathUtils.SEPARATOR))
				.append(formatStringConstant("TEST_EXECUTION_PATH_PREFIX",
						ExternalTestExecutionConstants.TEST_EXECUTIONS_PATH_PREFIX))
				.append(formatStringConstant("ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED",
						EThresholdEvaluationOption.ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED.name())).append(
						formatStringConstant("ADMINISTRATOR_GROUP_NAME", "Administrators"))
				.append(formatStringConstant("ADMIN_USER_NAME", "admin"))
				.append(formatStringConstant("ACCOUNT_IDENTIFIER", "Account"))
				.append(formatStringConstant("MELNEVO_DEFAULT_CONFIGURATION_NAME", "Melnevo Default"));
		exposeCode(TS_COMMONS_CONSTANTS_PACKAGE, constantsCodeBuilder.toString());
	}

	/**
	 * @param constantClassName
	 *            the name of the constant
	 * @param value
	 *            the value of the constant
	 */
	private static String formatStringConstant(String constantClassName, String value) {
		// Example: ("ADMIN_USER_NAME", "admin") yields "ts.commons.Constants.ADMIN_USER_NAME =
		// 'admin';" under a string type annotation. The namespace is fixed in the template, so a
		// name is always placed under ts.commons.Constants.
		return String.format(JS_STRING_CONSTANT, constantClassName, value);
	}

	/**
	 * @param constantClassName
	 *            the name of the constant
	 * @param pattern
	 *            the pattern
	 * @param globalMatch
	 *            indicator if the JavaScript regexp should search for multiple matches
	 *            after each other. This is important for fetching all matches of a regex.
	 */
	private static String formatRegexConstant(String constantClassName, Pattern pattern, boolean globalMatch) {
		// The Java pattern source is copied into a JavaScript regex literal. Example: source "abc"
		// with CASE_INSENSITIVE and globalMatch gives "ts.commons.Regex.X = /abc/ig;".
		return String.format(JS_REGEX_CONSTANT_TEMPLATE, constantClassName, pattern.pattern(),
				determineJSRegexFlags(pattern, globalMatch));
	}

	/** Determines the JavaScript regex flags from the Java pattern flags. */
	private static String determineJSRegexFlags(Pattern pattern, boolean globalMatch) {
		StringBuilder flagBuilder = new StringBuilder();

		// Only CASE_INSENSITIVE and MULTILINE have a counterpart here; every other Java flag is
		// dropped. Flags come out in the order i, m, g, and with none set the result is empty,
		// giving a bare "/source/".
		int flags = pattern.flags();
		if ((flags & Pattern.CASE_INSENSITIVE) == Pattern.CASE_INSENSITIVE) {
			flagBuilder.append('i');
		}
		if ((flags & Pattern.MULTILINE) == Pattern.MULTILINE) {
			flagBuilder.append('m');
		}

		if (globalMatch) {
			flagBuilder.append('g');
		}

		return flagBuilder.toString();
	}

	/**
	 * @param constantClassName
	 *            e.g. ts.commons.Regex
	 */
	private void exposeCode(String constantClassName, String code) {
		// The file name is the namespace plus ".js", e.g. "ts.commons.Regex.js".
		addJavaScriptFileFromText(JavaScriptFile.EType.CODE_REQUIRED, constantClassName + ".js", code,
				Collections.singletonList(decorateClosureNamespace(constantClassName)),
				CollectionUtils.emptyList());
	}
}
