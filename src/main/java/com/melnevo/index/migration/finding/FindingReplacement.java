package com.melnevo.index.migration.finding;

import com.melnevo.core.migration.MigrationException;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.List;

import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Replaces findings in the XML of an analysis profile: the old findings are removed from their analysis groups, the
 * new findings take their place.
 */
public abstract class FindingReplacement {

	/** The findings that are removed. */
	protected final List<FindingMigrationDescription> oldFindings;

	/** The findings that replace the old ones. */
	protected final List<FindingMigrationDescription> newFindings;

	/** Constructor. */
	protected FindingReplacement(List<FindingMigrationDescription> oldFindings,
			List<FindingMigrationDescription> newFindings) {
		this.oldFindings = oldFindings;
		this.newFindings = newFindings;
	}

	/**
	 * Removes the entries of the old findings from the options of their analysis groups. Returns the enablement of the
	 * first removed finding and the quality indicator element whose group held it, or <code>null</code> if the
	 * document holds none of the old findings.
	 */
	public Pair<EFindingEnablement, Element> removeOld(Document document) throws MigrationException {
		Pair<EFindingEnablement, Element> result = null;
		for (Element group : XMLUtils.elementNodes(document.getElementsByTagName(AnalysisGroup.class.getName()))) {
			for (FindingMigrationDescription oldFinding : oldFindings) {
				if (!oldFinding.getGroupName().equals(XMLUtils.getNamedChildContent(group, "name"))) {
					continue;
				}
				Element entry = findEntry(group, oldFinding.getFindingName());
				if (entry == null) {
					continue;
				}
				entry.getParentNode().removeChild(entry);
				if (result == null) {
					result = new Pair<>(parseEnablement(entry), (Element) group.getParentNode().getParentNode());
				}
			}
		}
		return result;
	}

	/** Returns the option entry of the group with the given key, or <code>null</code>. */
	private static Element findEntry(Element group, String key) {
		Element options = XMLUtils.getNamedChild(group, "options");
		if (options == null) {
			return null;
		}
		for (Element entry : XMLUtils.getNamedChildren(options, "entry")) {
			if (key.equals(XMLUtils.getNamedChildContent(entry, "string"))) {
				return entry;
			}
		}
		return null;
	}

	/** Returns the enablement stored as value of the option entry. */
	private static EFindingEnablement parseEnablement(Element entry) {
		return EFindingEnablement.valueOf(XMLUtils.getNamedChildren(entry, "string").get(1).getTextContent().trim());
	}
}
