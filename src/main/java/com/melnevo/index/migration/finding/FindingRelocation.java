/*
 * Restricts a finding replacement to documents whose listed languages all lie inside a configured
 * set, and can redirect the result to a named quality indicator. The inherited removeOld runs
 * first, and a null from it is passed on. A document naming any language outside the set also
 * yields null. Otherwise, when an indicator name was given, the pair's element is swapped for the
 * matching QualityIndicator element of the same document.
 */
package com.melnevo.index.migration.finding;

import com.melnevo.core.migration.MigrationException;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Removes findings based on their name and {@linkplain ELanguage language}. Relocates to
 * a manually specified <code>qualityIndicator</code>.
 */
public class FindingRelocation extends FindingReplacement {

	/** The name of new quality group. */
	private final String newGroupQualityIndicator;

	/** The languages this relocation applies to. */
	private final EnumSet<ELanguage> affectedLanguages;

	/** Creates a new replacement with one old and one new finding accordingly */
	public FindingRelocation(String oldFindingName, String oldFindingGroup, String newFindingGroup,
			String newGroupQualityIndicator, EnumSet<ELanguage> languages) {
		// Old and new descriptions share the finding name, so only the group changes, and each
		// list holds one entry.
		this(Arrays.asList(new FindingMigrationDescription(oldFindingName, oldFindingGroup)),
				Arrays.asList(new FindingMigrationDescription(oldFindingName, newFindingGroup)),
				newGroupQualityIndicator, languages);
	}

	/**
	 * @param newGroupQualityIndicator
	 *            if null, no quality indicator will be migrated.
	 *
	 */
	public FindingRelocation(List<FindingMigrationDescription> oldFindings,
			List<FindingMigrationDescription> newFindings, String newGroupQualityIndicator,
			EnumSet<ELanguage> languages) {
		super(oldFindings, newFindings);
		this.newGroupQualityIndicator = newGroupQualityIndicator;
		this.affectedLanguages = languages;
	}

	@Override
	public Pair<EFindingEnablement, Element> removeOld(Document document) throws MigrationException {
		Pair<EFindingEnablement, Element> pair = super.removeOld(document);
		if (pair == null) {
			return null;
		}
		// Splits the text of the first languages element at commas and newlines, then trims the
		// tokens and drops blank ones. For example, "A, B\n" yields A and B. Any name that is not
		// an ELanguage constant makes valueOf throw.
		EnumSet<ELanguage> languages = Arrays
				.asList(document.getElementsByTagName("languages").item(0).getTextContent().split(",|\\n")).stream()
				.map(String::trim).filter(language -> !(language == null || language.isEmpty())).map(ELanguage::valueOf)
				.collect(Collectors.toCollection(() -> EnumSet.noneOf(ELanguage.class)));
		// The document's languages must be a subset of the affected ones. A document with no
		// languages gives an empty set, which passes.
		if (!affectedLanguages.containsAll(languages)) {
			return null;
		}
		if (newGroupQualityIndicator != null) {
			NodeList indicators = document.getElementsByTagName(QualityIndicator.class.getName());
			// Each matching indicator overwrites the element in turn, so the last match in
			// document order wins. With no match, the element from the parent is kept.
			for (int i = 0; i < indicators.getLength(); i++) {
				Element indicator = (Element) indicators.item(i);
				String name = XMLUtils.getNamedChildContent(indicator, "name");
				if (name.equals(newGroupQualityIndicator)) {
					pair.setSecond(indicator);
				}
			}
		}
		return pair;
	}
}
