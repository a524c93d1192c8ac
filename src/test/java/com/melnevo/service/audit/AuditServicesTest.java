package com.melnevo.service.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.ServiceTestServer;

import com.melnevo.service.AnalysedProjectRule;
import com.melnevo.service.audit.latex.ProjectDataAccessor;

/**
 * The audit services on an analysed project: without an audit licence the exports answer 404;
 * behind that check, the LaTeX table holds the project's figures; the exception hierarchy is a DOT
 * graph per language.
 */
public class AuditServicesTest {

	/** The server and the analysed project of two files. */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.analysed("src/A.java", clonedClass("A"),
			"src/B.java", clonedClass("B"));

	/** Returns the class of the name with the same method as the other file: one clone in each. */
	private static String clonedClass(String name) {
		return "public class " + name + " {\n\tpublic int f(int x) {\n\t\tint y = x * 2;\n"
				+ "\t\tif (y > 3) {\n\t\t\ty++;\n\t\t}\n\t\tfor (int i = 0; i < y; i++) {\n\t\t\tx += i;\n\t\t}\n"
				+ "\t\treturn x - y;\n\t}\n}\n";
	}

	/** Without a licence the LaTeX and CSV exports answer as if they did not exist. */
	@Test
	public void testExportsNeedAuditLicence() throws Exception {
		assertEquals(404, project.getServer().call("GET",
				"p/p/latex-table-single-export?tableTypes=CLONING&language=ENGLISH",
				"admin:admin", null).status);
		assertEquals(404, project.getServer().call("GET", "p/p/audit-data-export", "admin:admin", null).status);
	}

	/**
	 * The exception hierarchy of the project's one language (Java) as DOT graph: no custom exception
	 * is defined, so the graph has no node.
	 */
	@Test
	public void testExceptionsHierarchy() throws Exception {
		ServiceTestServer.Response hierarchy = project.getServer().call("GET", "p/p/exceptions-hierarchy?isdot=true",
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
		SchemaAwareStorageSystem storageSystem = new SchemaAwareStorageSystem(project.getServer().storage.openStorageSystem("p"));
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
}
