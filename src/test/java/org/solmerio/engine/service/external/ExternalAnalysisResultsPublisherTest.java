package org.solmerio.engine.service.external;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.ClassRule;
import org.junit.Test;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.node.StringSetNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.core.logging.testutils.LoggerMock;
import org.solmerio.engine.core.logging.testutils.ProcessorInfoMock;
import org.solmerio.engine.resource.scope.memory.InMemoryContentAccessor;
import org.solmerio.engine.resource.text.TextElement;

import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.service.AnalysedProjectRule;

/**
 * The publisher of external analysis results ({@link ExternalAnalysisResultsPublisher}) pushes the findings of
 * an external build through the service client into a project of a running server.
 */
public class ExternalAnalysisResultsPublisherTest {

	/** The server and its project. */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.analysed("src/A.java",
			AnalysisTestUtils.DEAD_STORE_CLASS);

	/** The finding attached to the file is uploaded and integrated as an upload of the analysis "ext-lint". */
	@Test
	public void testPublishFindings() throws Exception {
		ExternalAnalysisResultsPublisher publisher = createPublisher("p", new LoggerMock());
		TextElement element = new TextElement(new InMemoryContentAccessor("src/A.java",
				AnalysisTestUtils.DEAD_STORE_CLASS.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		element.setValue("lint", List.of(new DetachedFinding("Calls", "Lint", "Avoid the call",
				new TextRegionLocation("src/A.java", "src/A.java", 0, 5, 1, 1))));
		publisher.externalFindingAndMetricSupport.setRoot(element);
		publisher.externalFindingAndMetricSupport.addFindingsKey("lint");

		assertSame(element, publisher.process());

		String uploads = "";
		for (int i = 0; i < 240 && !uploads.contains("ext-lint"); i++) {
			Thread.sleep(500);
			uploads = project.getServer().call("GET", "p/p/external-result-upload", "admin:admin", null).body;
		}
		assertTrue(uploads, uploads.contains("ext-lint") && uploads.contains("External analysis (ext-lint)"));
	}

	/**
	 * Infos go out in batches of 50 and all reach the server; a second info for a path already
	 * reported is dropped.
	 */
	@Test
	public void testBatchesAndDuplicatePaths() throws Exception {
		LoggerMock logger = new LoggerMock();
		ExternalAnalysisResultsPublisher publisher = createPublisher("p", logger);
		StringSetNode steps = new StringSetNode("steps");
		for (int i = 0; i < 51; i++) {
			steps.addChild(new StringSetNode("step" + i));
		}
		steps.addChild(new StringSetNode("step0"));
		publisher.processStepSupport.addProcessSteps(steps);

		publisher.process();

		String log = logger.getEvents().stream().map(LoggingEventTransport::getMessage).collect(Collectors.joining("\n"));
		assertTrue(log, log.contains("Duplicate information for path -non-code-/step0"));
		assertTrue(log, log.contains("Uploaded findings and/or coverage for 51 elements!"));
	}

	/** A project the server doesn't know stops the run before anything is uploaded. */
	@Test
	public void testUnknownProject() throws Exception {
		try {
			createPublisher("unknown", new LoggerMock()).process();
			fail("expected a failure");
		} catch (SolmeRioException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("No session ID"));
		}
	}

	/**
	 * Returns a publisher of the analysis "ext-lint" to the project on the server, as the administrator, logging
	 * to the logger.
	 */
	private static ExternalAnalysisResultsPublisher createPublisher(String projectName, LoggerMock logger)
			throws Exception {
		ExternalAnalysisResultsPublisher publisher = new ExternalAnalysisResultsPublisher();
		publisher.init(new ProcessorInfoMock(logger));
		publisher.projectName = projectName;
		publisher.analysisIdentifier = "ext-lint";
		publisher.setServer(project.getServer().getBaseUrl(), "admin", "admin");
		return publisher;
	}
}
