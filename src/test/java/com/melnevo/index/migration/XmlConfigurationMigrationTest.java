package com.melnevo.index.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melnevo.index.migration.finding.FindingRelocation;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;

import org.junit.Test;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Migrations of the XML form of project configurations and analysis profiles. */
public class XmlConfigurationMigrationTest {

	/** An analysis profile for Java and C++ whose indicator "Structure" has the finding "Old" in group "Comments". */
	private static final String PROFILE = "<profile><languages>JAVA,\n CPP</languages><qualityIndicators>"
			+ "<org.solmerio.engine.index.configuration.instance.QualityIndicator><name>Structure</name><groups>"
			+ "<org.solmerio.engine.index.configuration.instance.AnalysisGroup><options><entry><string>Old</string>"
			+ "<string>RED</string></entry></options><name>Comments</name>"
			+ "</org.solmerio.engine.index.configuration.instance.AnalysisGroup></groups>"
			+ "</org.solmerio.engine.index.configuration.instance.QualityIndicator>"
			+ "<org.solmerio.engine.index.configuration.instance.QualityIndicator><name>Documentation</name>"
			+ "</org.solmerio.engine.index.configuration.instance.QualityIndicator></qualityIndicators></profile>";

	/** The old entry of a Git connector's default branch gets the new name and keeps its value. */
	@Test
	public void testDefaultBranchEntryIsRenamed() throws Exception {
		Document document = XMLUtils.parse(XMLUtils.toInputSource("<connectors>"
				+ "<org.solmerio.engine.index.configuration.instance.ConnectorConfiguration><options><entry>"
				+ "<string>Branch Name</string><string>develop</string></entry></options><type>Git</type>"
				+ "</org.solmerio.engine.index.configuration.instance.ConnectorConfiguration></connectors>"));
		Element connector = (Element) document.getElementsByTagName(ConnectorConfiguration.class.getName()).item(0);

		new ProjectVersion7DefaultBranchMigration("Git", "Branch Name").migrate(document, connector);
		new ProjectVersion7DefaultBranchMigration("TFS", "Default branch name").migrate(document, connector);

		Element entry = (Element) document.getElementsByTagName("entry").item(0);
		assertEquals("Default branch name", entry.getElementsByTagName("string").item(0).getTextContent());
		assertEquals("develop", entry.getElementsByTagName("string").item(1).getTextContent());
	}

	/**
	 * A relocated finding leaves its group; its enablement moves to the named indicator, but only where all of the
	 * profile's languages are affected.
	 */
	@Test
	public void testFindingIsRelocated() throws Exception {
		Document document = XMLUtils.parse(XMLUtils.toInputSource(PROFILE));
		Pair<EFindingEnablement, Element> relocated = new FindingRelocation("Old", "Comments", "Docs", "Documentation",
				EnumSet.of(ELanguage.JAVA, ELanguage.CPP, ELanguage.CS)).removeOld(document);

		assertEquals(EFindingEnablement.RED, relocated.getFirst());
		assertEquals("Documentation", XMLUtils.getNamedChildContent(relocated.getSecond(), "name"));
		Element group = (Element) document.getElementsByTagName(AnalysisGroup.class.getName()).item(0);
		assertEquals(0, group.getElementsByTagName("entry").getLength());

		assertNull(new FindingRelocation("Old", "Comments", "Docs", "Documentation", EnumSet.of(ELanguage.JAVA))
				.removeOld(XMLUtils.parse(XMLUtils.toInputSource(PROFILE))));
	}
}
