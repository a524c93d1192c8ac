/*
 * Generates small JavaScript files that publish server-side Java constants to the client as
 * Closure namespaces, so client code can require them like classes. createJavaScriptFiles first
 * adds the bundled third-party libraries from this package, then calls exposeConstantAsClass once
 * per constant. That helper fills the template and registers the text as its own required code
 * file.
 */
package com.melnevo.ui.commons;

import java.util.Arrays;
import java.util.Collections;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptFile;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;
import org.solmerio.engine.index.configuration.instance.EMetricSchemaSource;
import org.solmerio.engine.index.configuration.instance.EThresholdEvaluationOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * JavaScript module for the commons code of melnevo.
 */
public class MelnevoCommonsJSModule extends JavaScriptModuleBase {

	/** Template for the JavaScript code that provides a constant as a class. */
	private static final String JS_CONSTANT_TEMPLATE = "goog.provide('%1$s');\n%1$s = '%2$s';\n";

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {

		// The list names the custom script and Soy resources in this package that are bundled with
		// the module.
		addCustomJavaScriptAndSoyFromCurrentPackage(Arrays.asList("spinjs", "tagsinput", "filesaver", "jszip", "clipboardjs"));

		exposeConstantAsClass("ts.commons.PROCESS_PATH_PREFIX", ExternalProcessStepInfo.PROCESS_PATH_PREFIX);
		// The issues prefix is built from a literal plus the uniform path separator, so it always
		// ends with that separator.
		exposeConstantAsClass("ts.commons.ISSUES_PATH_PREFIX", "-issues-" + UniformPathUtils.SEPARATOR);

		// Enum constants are passed by name(), so the client compares against exactly the strings
		// the Java enums use.
		exposeConstantAsClass("ts.commons.CODE_METRICS_SOURCE", EMetricSchemaSource.CODE_METRICS.name());
		exposeConstantAsClass("ts.commons.NON_CODE_METRICS_SOURCE", EMetricSchemaSource.NON_CODE_METRICS.name());
		exposeConstantAsClass("ts.commons.ISSUE_METRICS_SOURCE", EMetricSchemaSource.ISSUE_METRICS.name());
		exposeConstantAsClass("ts.commons.ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED", EThresholdEvaluationOption.ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED.name());
	}

	/** Exposes a given constant at a given path. */
	private void exposeConstantAsClass(String constantClassName, String value) {
		// For the name ts.commons.X and the value V, the template yields
		// goog.provide('ts.commons.X'); followed by ts.commons.X = 'V';.
		String code = String.format(JS_CONSTANT_TEMPLATE, constantClassName, value);
		// Each constant gets a file named after its namespace plus ".js". The file declares that
		// decorated namespace as its only provide and lists no dependencies.
		addJavaScriptFileFromText(JavaScriptFile.EType.CODE_REQUIRED, constantClassName + ".js", code,
				Collections.singletonList(decorateClosureNamespace(constantClassName)), CollectionUtils.emptyList());
	}
}
