package com.melnevo.service.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.OptionalInt;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnectorDescriptor;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.Scheduler;
import org.solmerio.engine.index.run.Worker;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.ServiceTestServer;

import com.melnevo.index.configuration.AnalysisContributor;
import com.melnevo.service.BundleContext;
import com.melnevo.service.audit.latex.ProjectDataAccessor;
import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The audit services on an analysed project: without an audit licence the exports answer 404;
 * behind that check, the LaTeX table holds the project's figures; the exception hierarchy is a DOT
 * graph per language.
 */
public class AuditServicesTest {

	/** The folder read by the connector. */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** The storage of the server. */
	private static IStorageSystemProvider storage;

	/** The server. */
	private static ServiceTestServer server;

	/** Starts the server and the workers and waits until the files are analysed. */
	@BeforeClass
	public static void analyseProject() throws Exception {
		new File(folder.getRoot(), "src").mkdirs();
		for (String name : new String[] { "A", "B" }) {
			// the same method in both files: one clone in each
			Files.write(new File(folder.getRoot(), "src/" + name + ".java").toPath(), ("public class " + name
					+ " {\n\tpublic int f(int x) {\n\t\tint y = x * 2;\n\t\tif (y > 3) {\n\t\t\ty++;\n\t\t}\n"
					+ "\t\tfor (int i = 0; i < y; i++) {\n\t\t\tx += i;\n\t\t}\n\t\treturn x - y;\n\t}\n}\n").getBytes(StandardCharsets.UTF_8));
		}

		LocalLockProvider lockProvider = new LocalLockProvider();
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		storage = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(lockProvider));
		server = new ServiceTestServer(storage, lockProvider, messageBroker);
		File bundleClasses = new File(BundleContext.class.getResource("BundleContext.class").toURI()).getParentFile();
		new BundleContext(new BundleInfo("com.melnevo.service", bundleClasses));
		// registered once per process, as the index bundle does (another test may have done it)
		if (ConfigRegistry.getInstance().createAllDescriptors().stream()
				.noneMatch(FileSystemRepositoryConnectorDescriptor.class::isInstance)) {
			ConfigRegistry.getInstance().addContributor(new AnalysisContributor());
			ConfigRegistry.getInstance().addConnectorDescriptor(FileSystemRepositoryConnectorDescriptor.class);
		}
		createProject(storage);
		new Worker(new InstanceConfiguration(OptionalInt.empty(), OptionalInt.empty(), "test", ""))
				.runEmbedded(new SpecificationLoader(), storage, lockProvider, messageBroker);
		new Scheduler().runEmbedded(new SpecificationLoader(), storage, lockProvider, messageBroker);

		for (int i = 0; i < 240 && server.call("GET", "p/p/metrics/src/A.java", "admin:admin", null).status != 200; i++) {
			Thread.sleep(500);
		}
	}

	/** Stops the server. */
	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** Without a licence the LaTeX and CSV exports answer as if they did not exist. */
	@Test
	public void testExportsNeedAuditLicence() throws Exception {
		assertEquals(404, server.call("GET", "p/p/latex-table-single-export?tableTypes=CLONING&language=ENGLISH",
				"admin:admin", null).status);
		assertEquals(404, server.call("GET", "p/p/audit-data-export", "admin:admin", null).status);
	}

	/**
	 * The exception hierarchy of the project's one language (Java) as DOT graph: no custom exception
	 * is defined, so the graph has no node.
	 */
	@Test
	public void testExceptionsHierarchy() throws Exception {
		ServiceTestServer.Response hierarchy = server.call("GET", "p/p/exceptions-hierarchy?isdot=true",
				"admin:admin", null);
		assertEquals(200, hierarchy.status);
		assertEquals("[\"digraph exceptions {\\n  rankdir=BT;\\n  node [shape=box];\\n}\\n\"]", hierarchy.body);
	}

	/**
	 * Behind the check: the cloning table of the analysed project, labelled with its alias, counts the
	 * method that stands in both files as one clone in each, over the lines it spans.
	 */
	@Test
	public void testLatexTable() throws Exception {
		SchemaAwareStorageSystem storageSystem = new SchemaAwareStorageSystem(storage.openStorageSystem("p"));
		ProjectDataAccessor accessor = new ProjectDataAccessor(storageSystem,
				HistoryAccessOption.readHead(SolmeRioServiceBase.getDefaultBranchName(storageSystem)), "p",
				EAuditExportLanguage.GERMAN.getMessage(EAuditMessageKey.APPLICATION_PROJECT));
		for (int i = 0; i < 120 && accessor.getNumberOfClones() == 0; i++) {
			Thread.sleep(500);
		}
		String table = new LatexTableSingleProjectExportService().getLatexTable(EAuditExportTable.CLONING,
				EAuditExportLanguage.GERMAN, accessor);
		assertTrue(table, table.startsWith("\\begin{table}[h]\n\\centering\n\\begin{tabular}{l l r}"));
		assertTrue(table, table.contains("Metrik & Schwellwert & Anwendung \\\\\n"));
		assertTrue(table, table.contains("Clones & -- & 2 \\\\\nLongest Clone & -- & 11 \\\\\n"
				+ "Most Clone Instances & -- & 2 \\\\\n"));
		assertTrue(table, table.endsWith("\\caption{Cloning}\n\\end{table}"));
	}

	/**
	 * Stores a Java profile of the default tools and creates the project "p" with a file-system
	 * connector on the folder through the {@code create-project} service.
	 */
	private static void createProject(IStorageSystemProvider storage) throws Exception {
		Set<ELanguage> languages = EnumSet.of(ELanguage.JAVA);
		Set<EAnalysisTool> tools = EnumSet.noneOf(EAnalysisTool.class);
		for (EAnalysisTool tool : EAnalysisTool.getAllToolsFor(ELanguage.JAVA)) {
			if (tool.isEnabledByDefault()) {
				tools.add(tool);
			}
		}
		AnalysisProfile profile = new AnalysisProfile("Java", languages, tools);
		ConfigurationTemplate template = ConfigRegistry.getInstance().createConfigurationTemplate(languages, tools);
		AnalysisProfileUtils.createQualityIndicators(profile, template);
		AnalysisProfileUtils.createGlobalOptions(profile, template);
		IndexUtils.openAnalysisProfileIndex(storage).setValue(profile.getName(), profile);

		String configuration = "{\"name\": \"Project\", \"id\": \"p\", \"analysisProfileName\": \"Java\", "
				+ "\"connectors\": [{\"type\": \"File System\", \"options\": {\"Input directory\": \""
				+ folder.getRoot().getAbsolutePath().replace("\\", "/") + "\", \"Included file names\": \"**/*.java\"}}]}";
		ServiceTestServer.Response created = server.call("PUT", "create-project", "admin:admin", configuration);
		assertEquals(200, created.status);
		assertTrue(created.body, created.body.contains("success"));
	}
}
