/*
 * Holds eight naming patterns, each an exposed setting with a default regular expression: modules,
 * types, methods, parameters, attributes, global variables, local variables and constants.
 * configureProject collects the patterns into one ordered map and adds that same map as a block
 * for each of eight language names. It also files one "Naming Conventions" schema entry per
 * language, then creates a single parallel trigger for NamingConventionSynchronizer.
 * registerQualityIndicators puts the one naming finding into a "Naming" group under the code
 * anomalies indicator.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.naming.NamingConventionSynchronizer;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Configuration of the naming convention analysis. The patterns (regular expressions) apply to each language the
 * analysis supports.
 */
public class NamingConventionConfiguration extends AnalysisConfigurationBase {

	/** The languages the naming convention analysis supports, as named by its parameters. */
	private static final String[] LANGUAGE_PARAMETERS = { "oscript", "gosu", "java", "cpp", "cs", "javascript",
			"matlab", "php" };

	/** Finding for names that violate the convention. */
	private final FindingDescriptor namingFinding = new FindingDescriptor("Naming convention violation",
			EAnalysisTool.MELNEVO, EnumSet.allOf(ELanguage.class), EFindingEnablement.YELLOW,
			"Consistent names make code easier to read.");

	/** Pattern for modules. */
	@AConfigExposed(name = "Module names", description = "Regular expression module names must match.")
	private String modulePattern = ".*";

	/** Pattern for types. */
	@AConfigExposed(name = "Type names", description = "Regular expression type names must match.")
	private String typePattern = "[A-Z][a-zA-Z0-9]*";

	/** Pattern for methods. */
	@AConfigExposed(name = "Method names", description = "Regular expression method names must match.")
	private String methodPattern = "[a-zA-Z][a-zA-Z0-9]*";

	/** Pattern for parameters. */
	@AConfigExposed(name = "Parameter names", description = "Regular expression parameter names must match.")
	private String parameterPattern = "[a-z][a-zA-Z0-9]*";

	/** Pattern for attributes. */
	@AConfigExposed(name = "Attribute names", description = "Regular expression attribute names must match.")
	private String attributePattern = "[a-z_][a-zA-Z0-9_]*";

	/** Pattern for global variables. */
	@AConfigExposed(name = "Global variable names", description = "Regular expression global variable names must match.")
	private String globalVariablePattern = "[a-zA-Z_][a-zA-Z0-9_]*";

	/** Pattern for local variables. */
	@AConfigExposed(name = "Local variable names", description = "Regular expression local variable names must match.")
	private String localVariablePattern = "[a-z][a-zA-Z0-9]*";

	/** Pattern for constants. */
	@AConfigExposed(name = "Constant names", description = "Regular expression constant names must match.")
	private String constantPattern = "[A-Z][A-Z0-9_]*|[a-z][a-zA-Z0-9]*";

	/** Constructor. */
	public NamingConventionConfiguration() {
		// Runs after the field initializers, so all eight patterns hold their defaults when
		// autoExpose is called.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(NamingConventionSynchronizer.class, ETriggerConcurrency.PARALLEL);
		// A LinkedHashMap keeps its keys in insertion order, so every language block lists its
		// patterns in the same fixed order, from modules to constants.
		Map<String, String> patterns = new LinkedHashMap<>();
		patterns.put("modules", modulePattern);
		patterns.put("types", typePattern);
		patterns.put("methods", methodPattern);
		patterns.put("parameters", parameterPattern);
		patterns.put("attributes", attributePattern);
		patterns.put("global-variables", globalVariablePattern);
		patterns.put("local-variables", localVariablePattern);
		// The default constant pattern accepts two styles: both MAX_SIZE and maxSize match, while
		// Max_Size matches neither branch.
		patterns.put("constants", constantPattern);
		for (String language : LANGUAGE_PARAMETERS) {
			// Every language receives the identical map, so the patterns cannot differ per
			// language. The schema entry names the language in upper case, so "javascript" becomes
			// "JAVASCRIPT".
			trigger.addBlockParameter(language, patterns);
			proxy.addFindingsSchemaEntry("Naming Conventions", language.toUpperCase(), namingFinding);
		}
		// The trigger is created only after the loop, so it already carries the blocks for all
		// eight languages.
		proxy.createTrigger(trigger);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// This group holds a single finding, so nothing is added to it before it is registered.
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor("Naming", namingFinding);
		template.registerAnalysisGroup(group);
		AnalysisContributor.getOrCreateCodeAnomaliesIndicator(template).addGroup(group);
	}
}
