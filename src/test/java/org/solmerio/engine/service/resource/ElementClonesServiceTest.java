package org.solmerio.engine.service.resource;

import static org.junit.Assert.assertEquals;

import org.junit.ClassRule;
import org.junit.Test;

import com.melnevo.service.AnalysedProjectRule;

/**
 * {@code clones/} answers the clone instances located at a file, or recursively within a folder, from the clone
 * classes of the analysed project.
 */
public class ElementClonesServiceTest {

	/** The method cloned into both files. */
	private static final String METHOD = "\tpublic int sum(int[] values) {\n\t\tint sum = 0;\n"
			+ "\t\tfor (int value : values) {\n\t\t\tif (value > 0) {\n\t\t\t\tsum += value;\n\t\t\t} else {\n"
			+ "\t\t\t\tsum -= value;\n\t\t\t}\n\t\t}\n\t\treturn sum;\n\t}\n";

	/** The server with the project "p" on two files sharing the method. */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.analysed("src/A.java",
			"public class A {\n" + METHOD + "}\n", "src/B.java", "public class B {\n" + METHOD + "}\n");

	/** The instance in A, and with recursive those in A and B. */
	@Test
	public void testClonesOfFileAndFolder() throws Exception {
		String clones = call("clones/src/A.java");
		for (int i = 0; i < 240 && clones.equals("[]"); i++) {
			Thread.sleep(500);
			clones = call("clones/src/A.java");
		}
		assertEquals("[{\"uniformPath\":\"src/A.java\",\"startLine\":1,\"endLine\":11,\"startOffset\":0,"
				+ "\"endOffset\":183}]", clones);
		assertEquals("[]", call("clones/src"));
		assertEquals("[src/A.java, src/B.java]",
				call("clones/src?recursive=true").replaceAll("\\{\"uniformPath\":\"([^\"]*)\"[^}]*\\}", "$1")
						.replace(",", ", ").replace("\"", ""));
	}

	/** Calls the project service path as the administrator. */
	private static String call(String path) throws Exception {
		return project.getServer().call("GET", "p/p/" + path, "admin:admin", null).body;
	}
}
