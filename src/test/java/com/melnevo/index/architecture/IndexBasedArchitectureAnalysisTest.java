/*
 * Checks the architecture analysis in two ways. The first test runs it end to end: it writes two
 * Java files and an architecture file to a folder, creates project "p" in an in-memory storage
 * with an embedded Java profile, starts a worker and the scheduler in this process, and polls the
 * assessment and findings indexes at the head of branch "default". The second test calls
 * ArchitectureFindingCreator directly on a definition built by hand, with a stubbed lookup from
 * type to files.
 */
package com.melnevo.index.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;
import java.util.Map;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.Constraint;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;

import com.google.gson.Gson;
import com.melnevo.index.configuration.AnalysisTestUtils;

/** Tests the architecture analysis of a Java project with an architecture file, as the workers run it. */
public class IndexBasedArchitectureAnalysisTest {

	/** The folder read by the connector. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The assessment of an architecture file in the repository is stored under its path, and a dependency that
	 * the architecture denies becomes a violation finding of the depending file.
	 */
	@Test
	public void testArchitectureIsAssessed() throws Exception {
		// ui.A imports and holds a data.X, so its one type dependency runs from the ui mapping to
		// the data mapping.
		AnalysisTestUtils.writeFile(folder.getRoot(), "src/ui/A.java",
				"package ui;\n\nimport data.X;\n\npublic class A {\n\tX x;\n}\n");
		AnalysisTestUtils.writeFile(folder.getRoot(), "src/data/X.java", "package data;\n\npublic class X {\n}\n");
		// The policy is deny and only data to ui is allowed, so A's dependency from ui to data is
		// the single violation asserted below.
		AnalysisTestUtils.writeFile(folder.getRoot(), "layers.architecture",
				"<solmerio-architecture policy=\"deny\" file-based=\"false\">"
						+ "<component name=\"ui\"><code-mapping type=\"include\" regex=\"ui\\..*\"/></component>"
						+ "<component name=\"data\"><code-mapping type=\"include\" regex=\"data\\..*\"/></component>"
						+ "<allow source=\"data\" target=\"ui\"/></solmerio-architecture>");

		LocalLockProvider lockProvider = new LocalLockProvider();
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		IStorageSystemProvider storage = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(lockProvider));
		// Called before the project is created; the returned global storage system is not kept.
		IndexUtils.getGlobalStorageSystemFromProvider(storage);
		AnalysisTestUtils.registerAnalyses();
		ProjectConfiguration configuration = new Gson().fromJson(AnalysisTestUtils.projectJson(folder.getRoot(), "Java")
				.replace("**/*.java", "**/*.java, **/*.architecture"), ProjectConfiguration.class);
		configuration.setEmbeddedProfile(AnalysisTestUtils.createJavaProfile("Java"));
		new ProjectCreator(storage, new SpecificationLoader(), Optional.empty(), EInitializationReason.PROJECT_CREATION)
				.createProject(configuration);
		// The workers start only after the project exists, so their first run already sees its
		// configuration.
		AnalysisTestUtils.startWorkers(storage, lockProvider, messageBroker);

		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(storage.openStorageSystem("p"));
		HistoryAccessOption head = HistoryAccessOption.readHead("default");
		ArchitectureAssessmentInfo assessment = null;
		// The loop polls up to 240 times at 500 ms, about two minutes, and stops at the first
		// non-null value. If it is still null afterwards, the assertNotNull fails.
		for (int i = 0; i < 240 && assessment == null; i++) {
			Thread.sleep(500);
			assessment = project.openIndex(ArchitectureAssessmentIndex.INDEX_NAME, ArchitectureAssessmentIndex.class,
					head).getValue("layers.architecture");
		}
		assertNotNull(assessment);
		assertEquals(1, assessment.violationCount());
		// The findings are asked for with the architecture file's path and a list holding only
		// A.java; get(0) takes the entry for that single file.
		List<IndexFinding> findings = project.openIndex("findings", FindingsIndex.class, head)
				.getFindings("layers.architecture", Arrays.asList("src/ui/A.java")).get(0);
		assertEquals(1, findings.size());
		assertEquals("Architecture violation", findings.get(0).getGroupName());
	}

	/** In an architecture that is not file based, each file of a violating type gets a finding located there. */
	@Test
	public void testViolationOfTypeInSeveralFiles() {
		ArchitectureDefinition architecture = new ArchitectureDefinition("layers.architecture", false,
				EFindingCreationType.VIOLATIONS, null, null);
		Constraint constraint = new Constraint("ui\\..*", "data\\..*");
		// A single violating dependency, ui.A on data.X, stands for the whole constraint.
		constraint.addViolatingDependency(new TypeDependency("ui.A", "data.X"));
		architecture.addConstraints(Set.of(constraint));
		ListMap<String, TextRegionLocation> uses = new ListMap<>();
		// Only A1 has a recorded location where data.X is used; A2 has none.
		uses.add("data.X", new TextRegionLocation("src/ui/A1.cs", "src/ui/A1.cs", 0, 5, 1, 1));

		// The lambda maps every type to both files, so ui.A lives in A1 and A2.
		SetMap<String, IndexFinding> findings = new ArchitectureFindingCreator(architecture,
				type -> Arrays.asList("src/ui/A1.cs", "src/ui/A2.cs"), Map.of("ui.A", uses)).createFindings();
		// Each file, A2 included although it has no recorded use, must get a finding located in
		// itself.
		for (String file : Arrays.asList("src/ui/A1.cs", "src/ui/A2.cs")) {
			assertEquals(file, findings.getCollection(file).iterator().next().getLocation().getUniformPath());
		}
	}
}
