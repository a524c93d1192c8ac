/*
 * Declares the line length and non-ASCII identifier findings for every language, plus two exposed
 * settings that tune the line length check, and passes them to a project. configureProject sends
 * the maximum length and the trailing whitespace flag as one pair to a parallel trigger for
 * FormattingFindingsSynchronizer. It then files the line length finding under "Formatting" and the
 * identifier finding under "Naming". registerQualityIndicators groups both findings as
 * "Formatting" under the code anomalies indicator.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.findings.FormattingFindingsSynchronizer;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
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
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/** Configuration of the formatting checks: line length, statements per line, declarations and identifiers. */
public class FormattingConfiguration extends AnalysisConfigurationBase {

	/** Finding for too long lines. */
	private final FindingDescriptor lineLengthFinding = new FindingDescriptor("Line length", EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class), EFindingEnablement.YELLOW,
			"Long lines are hard to read, in particular when they do not fit the screen.");

	/** Finding for identifiers with non-ASCII characters. */
	private final FindingDescriptor invalidCharactersFinding = new FindingDescriptor(
			FormattingFindingsSynchronizer.FINDING_GROUP_NAME, EAnalysisTool.MELNEVO, EnumSet.allOf(ELanguage.class),
			EFindingEnablement.YELLOW, "Identifiers with characters outside of ASCII cause problems with encodings.");

	/** The maximum length of a line. */
	@AConfigExposed(name = "Maximal line length", description = "Lines longer than this are reported.")
	private int maxLineLength = 120;

	/** Whether trailing whitespace counts for the line length. */
	@AConfigExposed(name = "Ignore trailing whitespace", description = "Whether trailing whitespace is ignored when measuring the line length.")
	private boolean ignoreTrailingWhitespace = true;

	/** Constructor. */
	public FormattingConfiguration() {
		// Runs after the field initializers, so the defaults of 120 characters and ignored
		// trailing whitespace are already set when autoExpose is called.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(FormattingFindingsSynchronizer.class, ETriggerConcurrency.PARALLEL);
		// The pair list holds exactly one pair: the maximum length and the whitespace flag, both
		// as strings. With the defaults that pair is ("120", "true").
		PairList<String, String> lineLength = new PairList<>();
		lineLength.add(String.valueOf(maxLineLength), String.valueOf(ignoreTrailingWhitespace));
		// The two keys name the two halves of each pair, so the first string goes to
		// line-length.max-length and the second to line-length.ignore-trailing-space.
		trigger.addPairListBlockParameter("line-length.max-length", "line-length.ignore-trailing-space", lineLength);
		proxy.createTrigger(trigger);
		proxy.addFindingsSchemaEntry("Formatting", "Line length", lineLengthFinding);
		// The identifier finding is filed under the "Naming" category here, although
		// registerQualityIndicators groups it with the line length finding as "Formatting".
		proxy.addFindingsSchemaEntry("Naming", FormattingFindingsSynchronizer.FINDING_GROUP_NAME,
				invalidCharactersFinding);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor("Formatting", lineLengthFinding);
		group.add(invalidCharactersFinding);
		template.registerAnalysisGroup(group);
		AnalysisContributor.getOrCreateCodeAnomaliesIndicator(template).addGroup(group);
	}
}
