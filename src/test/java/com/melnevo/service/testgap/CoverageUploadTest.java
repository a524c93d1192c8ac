package com.melnevo.service.testgap;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.ClassRule;
import org.junit.Test;

import com.melnevo.service.AnalysedProjectRule;

/**
 * Coverage uploaded through {@code external-report} onto an analysed Java project, as the server joins it: the
 * report parsers map the covered files, and the test gap and test-wise coverage services answer from them.
 */
public class CoverageUploadTest {

	/** The server and the analysed project with one class of two methods, in a folder that is not its package's. */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.analysed("src/A.java",
			"package com.ex;\n\npublic class A {\n\tpublic int add(int a, int b) {\n\t\treturn a + b;\n\t}\n"
					+ "\tpublic int mul(int a, int b) {\n\t\treturn a * b;\n\t}\n}\n");

	/**
	 * A standard JaCoCo report names the class by package and source file, which the type index maps to the file; the
	 * method it covers is tested churn in the uploaded partition, the other one a test gap.
	 */
	@Test
	public void testJaCoCoUploadClosesTestGap() throws Exception {
		upload("JACOCO", "Unit", "<report name=\"r\"><package name=\"com/ex\"><sourcefile name=\"A.java\">"
				+ "<line nr=\"5\" mi=\"0\" ci=\"3\" mb=\"0\" cb=\"0\"/><line nr=\"8\" mi=\"3\" ci=\"0\" mb=\"0\" cb=\"0\"/>"
				+ "</sourcefile></package></report>");
		assertEquals("Uniform Path;Method Name;Method Region;Test State\nsrc/A.java;add;[35-83];Tested churn\n"
				+ "src/A.java;mul;[86-134];Untested addition\n", await("tga-csv?baseline=0&partitions=Unit",
						"Tested churn"));
		assertEquals("0.5", call("tga-percentage?baseline=0&partitions=Unit"));
	}

	/** After the test list of a partition, its test-wise coverage maps the covered lines to the tests covering them. */
	@Test
	public void testTestwiseCoverage() throws Exception {
		upload("TEST_LIST", "TIA", "[{\"externalId\": \"t1\", \"internalId\": \"com/ex/CalcTest/testAdd\", "
				+ "\"displayName\": \"testAdd\"}, {\"externalId\": \"t2\", \"internalId\": \"com/ex/CalcTest/testMul\", "
				+ "\"displayName\": \"testMul\"}]");
		upload("TESTWISE_COVERAGE", "TIA", "<report><test externalId=\"t1\"><path name=\"src\"><file "
				+ "name=\"A.java\"><lines nr=\"5\"/></file></path></test><test externalId=\"t2\"><path name=\"src\">"
				+ "<file name=\"A.java\"><lines nr=\"8\"/></file></path></test></report>");
		assertEquals("{\"4\":{\"map\":{\"TIA\":[\"com/ex/CalcTest/testAdd\"]}},\"7\":{\"map\":{\"TIA\":"
				+ "[\"com/ex/CalcTest/testMul\"]}}}", await("testwise-coverage/src/A.java", "testMul"));
	}

	/** Uploads the report in the format to the partition. */
	private static void upload(String format, String partition, String report) throws Exception {
		assertEquals(200, project.getServer().upload("POST", "p/p/external-report?format=" + format
				+ "&message=upload&partition=" + partition, "admin:admin", "report", "report",
				report.getBytes(StandardCharsets.UTF_8)).status);
	}

	/** Calls the project service path until its answer contains the text, and returns the answer. */
	private static String await(String path, String text) throws Exception {
		String answer = call(path);
		for (int i = 0; i < 240 && !answer.contains(text); i++) {
			Thread.sleep(500);
			answer = call(path);
		}
		return answer;
	}

	/** Calls the project service path as the administrator. */
	private static String call(String path) throws Exception {
		return project.getServer().call("GET", "p/p/" + path, "admin:admin", null).body;
	}
}
