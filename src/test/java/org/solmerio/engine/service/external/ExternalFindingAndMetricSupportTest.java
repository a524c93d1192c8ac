package org.solmerio.engine.service.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.testutils.LoggerMock;
import org.solmerio.engine.resource.scope.memory.InMemoryContentAccessor;
import org.solmerio.engine.resource.text.TextElement;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;

/**
 * The infos that the publisher uploads for an element ({@link ExternalFindingAndMetricSupport}): its
 * findings and metrics under the path as uploaded.
 */
public class ExternalFindingAndMetricSupportTest {

	/**
	 * With the project prefix discarded, findings and metrics go under the stripped path, each finding
	 * relocated to it; a finding attached to the element but located in another file is left out with a
	 * warning.
	 */
	@Test
	public void testPathsAndForeignFindings() throws Exception {
		TextElement element = new TextElement(new InMemoryContentAccessor("proj/src/A.java",
				"class A {}".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		element.setValue("lint", List.of(
				new DetachedFinding("Calls", "Lint", "own", new TextRegionLocation("A", "proj/src/A.java", 0, 5, 1, 1)),
				new DetachedFinding("Calls", "Lint", "foreign", new TextRegionLocation("B", "proj/src/B.java", 0, 5, 1, 1))));
		element.setValue("loc", 1);
		ExternalFindingAndMetricSupport support = new ExternalFindingAndMetricSupport();
		support.setRoot(element);
		support.addFindingsKey("lint");
		support.addMetricKey("loc");
		support.discardProjectName = true;
		LoggerMock logger = new LoggerMock();

		List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();
		support.generateExternalAnalysisImportInfos(logger).forEach(infos::add);

		assertEquals(2, infos.size());
		assertTrue(infos.stream().allMatch(info -> info.getUniformPath().equals("src/A.java")));
		List<DetachedFinding> findings = ((ExternalAnalysisImportInfoFindings) infos.get(0)).getData();
		assertEquals(1, findings.size());
		assertEquals("own", findings.get(0).getMessage());
		assertEquals("src/A.java", findings.get(0).getLocation().getUniformPath());
		assertTrue(logger.getEvents().get(0).getMessage().contains("with location for proj/src/B.java"));
	}
}
