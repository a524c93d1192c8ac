/*
 * Declares the Magik findings this configuration reports, the file exclusion patterns for three of
 * them, and how both are wired into a project. configureProject creates two parallel triggers: one
 * for the finding analysis, fed with the three exclude lists as block parameters, and one for the
 * module analysis. It then registers all eight finding descriptors under the "magik" findings
 * schema. registerQualityIndicators, only when Magik is among the languages, arranges the same
 * descriptor instances, together with the exposed exclude options, into five analysis groups added
 * to the code anomalies indicator.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.analysis.MagikFindingAnalysis;
import com.melnevo.index.analysis.MagikModuleAnalysis;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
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
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;

/** Melnevo Service configuration for Magik analyses */
public class MagikConfiguration extends AnalysisConfigurationBase {

	// descriptions of the findings
	// method for type declared in other file

	/** Method for type declared in other file desc */
	private final FindingDescriptor methodForTypeInOtherFileFinding = new FindingDescriptor(
			"Method declaration for type declared in other file", EAnalysisTool.MELNEVO, EnumSet.of(ELanguage.MAGIK),
			EFindingEnablement.YELLOW,
			"Spreading method declarations over multiple files is discouraged, as it hampers the location of all methods for a type.");

	/** Method for type declared in other file config ant exludes */
	@AConfigExposed(name = "Excludes for: Method declaration for type declared in other file", description = "Ant pattern of files to be excluded, separated by comma or newline.", multilineText = true)
	private List<String> methodForTypeInOtherFileExcludes = new ArrayList<>();

	// method for undefined type

	/** method for undefined type desc */
	private final FindingDescriptor methodForUndefinedTypeFinding = new FindingDescriptor(
			"Method declaration for unknown or external type", EAnalysisTool.MELNEVO, EnumSet.of(ELanguage.MAGIK),
			EFindingEnablement.YELLOW,
			"Defining methods for external types (additions and modifications) can lead to problems with future versions of libraries, as the interface of external types might change.");

	/** method for undefined type config ant exludes */
	@AConfigExposed(name = "Excludes for: Method declaration for unknown or external type", description = "Ant pattern of files to be excluded, separated by comma or newline.", multilineText = true)
	private List<String> methodForUndefinedTypeExcludes = new ArrayList<>(
			Arrays.asList("**_adds.magik", "**_mods.magik"));

	// duplicate type

	/** duplicate type desc */
	private final FindingDescriptor duplicateTypeFinding = new FindingDescriptor("Type declared more than once",
			EAnalysisTool.MELNEVO, EnumSet.of(ELanguage.MAGIK), EFindingEnablement.RED,
			"Types should only be declared in one place.");

	/** multiple types desc */
	private final FindingDescriptor multipleTypeFinding = new FindingDescriptor("File contains more than one type",
			EAnalysisTool.MELNEVO, EnumSet.of(ELanguage.MAGIK), EFindingEnablement.YELLOW,
			"Each file should only declare one type");

	// duplicate method

	/** duplicate method desc */
	private final FindingDescriptor duplicateMethodFinding = new FindingDescriptor("Method declared more than once",
			EAnalysisTool.MELNEVO, EnumSet.of(ELanguage.MAGIK), EFindingEnablement.RED,
			"Methods should only be declared in one place. Modifications of types should not be required in own code.");

	/** duplicate method config ant exludes */
	@AConfigExposed(name = "Excludes for: Method declared more than once", description = "Ant pattern of files to be excluded, separated by comma or newline.", multilineText = true)
	private List<String> duplicateMethodExcludes = new ArrayList<>();

	/** not in load list desp */
	private final FindingDescriptor notInloadListFinding = new FindingDescriptor(
			"Magik file not contained in load list", EAnalysisTool.MELNEVO, EnumSet.of(ELanguage.MAGIK),
			EFindingEnablement.RED,
			"Magik files and load lists of directories should be listed in the corresponding parent load list.");

	/** module never loaded desc */
	private final FindingDescriptor unusedModuleFinding = new FindingDescriptor("Magik module never loaded",
			EAnalysisTool.MELNEVO, EnumSet.of(ELanguage.MAGIK), EFindingEnablement.RED,
			"Magik modules are expected to be loaded by another module.");

	/** duplicate module desc */
	private final FindingDescriptor duplicateModuleFinding = new FindingDescriptor("Duplicate magik module",
			EAnalysisTool.MELNEVO, EnumSet.of(ELanguage.MAGIK), EFindingEnablement.RED,
			"Magik modules are expected to be unique within a project.");

	/** Constructor */
	public MagikConfiguration() {
		// Runs after the field initializers have filled the exclude lists, including the two
		// default patterns for undefined types. registerQualityIndicators later fetches options by
		// field name with getOptionForField, so renaming an exposed field means updating those
		// name strings too.
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Trigger for the finding analysis; it carries the exclusion parameters, the merge setting
		// and the cost before it is handed to the proxy.
		TriggerBuilder trigger = new TriggerBuilder(MagikFindingAnalysis.class, ETriggerConcurrency.PARALLEL);
		// Each list goes in under a fixed key. With defaults, this key receives the two patterns
		// **_adds.magik and **_mods.magik, while the other two keys receive empty lists.
		trigger.addBlockParameters("method-for-undefined-type-exclusion.pattern", methodForUndefinedTypeExcludes);
		trigger.addBlockParameters("method-for-type-in-other-file-exclusion.pattern",
				methodForTypeInOtherFileExcludes);
		trigger.addBlockParameters("duplicate-method-exclusion.pattern", duplicateMethodExcludes);
		// Boolean.toString(true) yields the string "true", since scheduling parameters are passed
		// as strings.
		trigger.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true));
		// Only the finding analysis trigger is marked EXPENSIVE; the module trigger below keeps
		// whatever cost TriggerBuilder defaults to.
		trigger.setCost(ETriggerCost.EXPENSIVE);
		proxy.createTrigger(trigger);
		// The module analysis trigger gets the same merge setting but no exclusion parameters, so
		// the exclude options have no effect on the module and load list findings.
		proxy.createTrigger(new TriggerBuilder(MagikModuleAnalysis.class, ETriggerConcurrency.PARALLEL)
				.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)));

		// Schema registration happens after both triggers are created and reuses the descriptor
		// fields, so no separate descriptor instances exist.
		configureFindingsSchema(proxy);
	}

	/** Configure the findings by adding all findings to the groups in the schema */
	private void configureFindingsSchema(ProjectCreationProxy proxy) {
		// Each finding has its own group name. The group names for the three excludable findings
		// match the prefixes of the exclusion keys above, e.g. duplicate-method and
		// duplicate-method-exclusion.pattern.
		registerFinding(proxy, "method-for-type-in-other-file", methodForTypeInOtherFileFinding);
		registerFinding(proxy, "method-for-undefined-type", methodForUndefinedTypeFinding);
		registerFinding(proxy, "duplicate-type", duplicateTypeFinding);
		registerFinding(proxy, "multiple-types", multipleTypeFinding);
		registerFinding(proxy, "duplicate-method", duplicateMethodFinding);
		registerFinding(proxy, "not-in-load-list", notInloadListFinding);
		registerFinding(proxy, "unused-module", unusedModuleFinding);
		registerFinding(proxy, "duplicate-module", duplicateModuleFinding);
	}

	/** Registers a finding descriptor within the magik findings group schema */
	private static void registerFinding(ProjectCreationProxy proxy, String groupName,
			FindingDescriptor findingDescriptor) {
		// Every entry goes into the "magik" category; only the group name and descriptor vary.
		proxy.addFindingsSchemaEntry("magik", groupName, findingDescriptor);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The tools set is never consulted; the language check alone decides whether any group is
		// registered.
		if (!languages.contains(ELanguage.MAGIK)) {
			// Without Magik nothing is added to the template, not even the code anomalies
			// indicator.
			return;
		}
		// Each group gets a display name followed by its findings, and the exclude option for a
		// finding is listed right after that finding.
		registerCodeAnomaliesGroup(template,
				new AnalysisGroupDescriptor("Magik file organization", multipleTypeFinding));
		// Only duplicate methods have an exclude option here; duplicate types have none.
		registerCodeAnomaliesGroup(template, new AnalysisGroupDescriptor("Magik duplicate entities",
				duplicateTypeFinding, duplicateMethodFinding, getOptionForField("duplicateMethodExcludes")));
		// Both locality findings are paired with their own exclude options, looked up by the exact
		// field names declared above.
		registerCodeAnomaliesGroup(template,
				new AnalysisGroupDescriptor("Magik method locality", methodForTypeInOtherFileFinding,
						getOptionForField("methodForTypeInOtherFileExcludes"), methodForUndefinedTypeFinding,
						getOptionForField("methodForUndefinedTypeExcludes")));
		// Load list and module findings come from the module analysis trigger.
		registerCodeAnomaliesGroup(template,
				new AnalysisGroupDescriptor("Magik load lists", notInloadListFinding));
		registerCodeAnomaliesGroup(template, new AnalysisGroupDescriptor("Magik modules",
				unusedModuleFinding, duplicateModuleFinding));
	}

	/** Registers the group in the template and adds it to the code anomalies indicator */
	private static void registerCodeAnomaliesGroup(ConfigurationTemplate template, AnalysisGroupDescriptor group) {
		// The group is registered with the template before being attached to the indicator, so the
		// indicator refers to a group the template already knows.
		template.registerAnalysisGroup(group);
		// The indicator is fetched or created on each call, so all five groups end up in one code
		// anomalies indicator rather than five.
		AnalysisContributor.getOrCreateCodeAnomaliesIndicator(template).addGroup(group);
	}
}
