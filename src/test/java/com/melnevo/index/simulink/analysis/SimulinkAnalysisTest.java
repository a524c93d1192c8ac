package com.melnevo.index.simulink.analysis;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.index.simulink.analysis.finding.NestingDepthFinding;

import eu.galriro.check.framework.scanner.ELanguage;

/** Analyses a project of a Simulink model with the Simulink profile, run by the scheduler and a worker. */
public class SimulinkAnalysisTest {

	/** The folder read by the connector. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A subsystem nested deeper than the yellow threshold of the nesting depth gives a finding; the model has metrics. */
	@Test
	public void testModelGetsFindingsAndMetrics() throws Exception {
		String model = "Model {\n Name \"deep\"\n System {\n Name \"deep\"\n"
				+ " Block {\n BlockType SubSystem\n Name \"S\"\n System {\n Block {\n BlockType SubSystem\n Name \"T\"\n"
				+ " System {\n Block {\n BlockType SubSystem\n Name \"U\"\n System {\n Block {\n BlockType Gain\n"
				+ " Name \"G\"\n }\n }\n }\n }\n }\n }\n }\n }\n}\n";
		AnalysisTestUtils.writeFile(folder.getRoot(), "deep.mdl", model);

		SchemaAwareStorageSystem project = AnalysisTestUtils.analyseProject(folder.getRoot(), ELanguage.SIMULINK,
				"**/*.mdl");
		HistoryAccessOption head = HistoryAccessOption.readHead("default");
		List<String> messages = new ArrayList<>();
		MetricDirectoryEntry metrics = null;
		for (int i = 0; i < 240 && (messages.isEmpty() || metrics == null); i++) {
			Thread.sleep(500);
			messages.clear();
			for (List<IndexFinding> findings : project.openIndex("findings", FindingsIndex.class, head)
					.getAllFindings().extractSecondList()) {
				findings.forEach(finding -> messages.add(finding.getMessage()));
			}
			metrics = project.openIndex("metrics-dir", MetricDirectoryIndex.class, head).getValue("deep.mdl");
		}
		assertTrue(messages.toString(), messages.contains("Violation of nesting depth threshold 3: 4"));
		assertNotNull(metrics);

		// as after a restart, the thresholds set at the project's creation are unset; the runner sets them from its trigger
		NestingDepthFinding.setThresholds(null);
		AnalysisTestUtils.writeFile(folder.getRoot(), "deep.mdl", model.replace("BlockType Gain\n Name \"G\"\n",
				"BlockType SubSystem\n Name \"V\"\n System {\n Block {\n BlockType Gain\n Name \"G\"\n }\n }\n"));
		for (int i = 0; i < 240 && !messages.contains("Violation of nesting depth threshold 5: 6"); i++) {
			Thread.sleep(500);
			messages.clear();
			for (List<IndexFinding> findings : project.openIndex("findings", FindingsIndex.class, head)
					.getAllFindings().extractSecondList()) {
				findings.forEach(finding -> messages.add(finding.getMessage()));
			}
		}
		assertTrue(messages.toString(), messages.contains("Violation of nesting depth threshold 5: 6"));
	}
}
