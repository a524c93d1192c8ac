package org.solmerio.engine.index.configuration.instance;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/** A named analysis profile with its languages, tools and quality indicators. */
@ExportToJavaScript
public class AnalysisProfile extends NamedConfigurableObjectBase implements Serializable {

	/** Serial version */
	private static final long serialVersionUID = 1L;

	/**
	 * EnumSet drops duplicates and iterates in enum declaration order, not in the order the
	 * entries were added.
	 */
	private final Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

	private final Set<EAnalysisTool> tools = EnumSet.noneOf(EAnalysisTool.class);

	/**
	 * Keeps insertion order and allows duplicate indicators.
	 */
	private final List<QualityIndicator> qualityIndicators = new ArrayList<QualityIndicator>();

	/** Constructor */
	public AnalysisProfile(String name, Set<ELanguage> languages, Set<EAnalysisTool> tools) {
		super(name);
		// The given sets are copied, so later changes to them do not affect the profile; a null
		// set fails here.
		this.languages.addAll(languages);
		this.tools.addAll(tools);

		// Added after the copy so MELNEVO is present even when the given tool set is empty, as
		// getTools promises.
		this.tools.add(EAnalysisTool.MELNEVO);
	}

	/**
	 * Returns the {@link EAnalysisTool}s to be used for the {@link AnalysisProfile}. Will always return at least
	 * {@link EAnalysisTool#MELNEVO}.
	 */
	public UnmodifiableSet<EAnalysisTool> getTools() {
		return CollectionUtils.asUnmodifiable(tools);
	}

	/** Add an {@link EAnalysisTool} to the set of used tools. */
	public void addTool(EAnalysisTool tool) {
		tools.add(tool);
	}

	/** Returns the {@link ELanguage}s to be used for the {@link AnalysisProfile}. */
	public UnmodifiableSet<ELanguage> getLanguages() {
		return CollectionUtils.asUnmodifiable(languages);
	}

	/** Return the quality indicators for the current profile. */
	public UnmodifiableList<QualityIndicator> getQualityIndicators() {
		return CollectionUtils.asUnmodifiable(qualityIndicators);
	}

	/** Add a new quality indicator to the current profile. */
	public void addQualityIndicator(QualityIndicator qualityIndicator) {
		qualityIndicators.add(qualityIndicator);
	}
}
