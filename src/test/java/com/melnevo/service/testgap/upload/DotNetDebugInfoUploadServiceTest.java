package com.melnevo.service.testgap.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;
import org.solmerio.engine.core.bundle.BundleInfo;

import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.service.AnalysedProjectRule;

import eu.galriro.solmerio.engine.testgap.BundleContext;

/**
 * The method mappings of a .NET debug-info upload (the Mono debug information that Debian's mono compiler writes, read
 * by the method mapping analyzer through mono) map the methods of an ephemeral trace to the code they cover.
 */
public class DotNetDebugInfoUploadServiceTest {

	/** The C# file. */
	private static final String CALC = "namespace Ex {\n\tpublic class Calc {\n\t\tpublic int Add(int a, int b) {\n"
			+ "\t\t\tint c = a + b;\n\t\t\treturn c;\n\t\t}\n\n\t\tpublic int Sub(int a, int b) {\n\t\t\treturn a - b;\n"
			+ "\t\t}\n\t}\n}\n";

	/** The server with the Java project "p", on a folder that also holds the C# file. */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.analysed("src/A.java",
			AnalysisTestUtils.DEAD_STORE_CLASS, "Ex/Calc.cs", CALC);

	/** The traced method Add is covered, Sub is not; the debug info uploaded at HEAD counts from its upload on. */
	@Test
	public void testDebugInfoAndTraceUpload() throws Exception {
		assumeTrue("Debian's mono compiler and its debug-info library are installed", new File("/usr/bin/mcs").exists()
				&& new File("/usr/lib/mono/4.5/Mono.CompilerServices.SymbolWriter.dll").exists());
		// the bundle whose resources hold the analyzer, as the server creates it
		new BundleContext(new BundleInfo("eu.galriro.solmerio.engine.testgap",
				new File(BundleContext.class.getResource("BundleContext.class").toURI()).getParentFile()));
		File build = Files.createTempDirectory("calc").toFile();
		Process mcs = new ProcessBuilder("mcs", "-debug", "-target:library", "-out:" + build + "/Calc.dll",
				new File(project.getFolder(), "Ex/Calc.cs").getAbsolutePath()).inheritIO().start();
		assertEquals(0, mcs.waitFor());
		String profile = project.getServer().call("GET", "analysis-profiles/Java", "admin:admin", null).body
				.replace("\"languages\":[\"JAVA\"]", "\"languages\":[\"CS\"]").replace("\"name\":\"Java\"", "\"name\":\"CS\"");
		project.getServer().call("PUT", "analysis-profiles/CS", "admin:admin", profile);
		project.getServer().call("PUT", "create-project", "admin:admin", AnalysisTestUtils
				.projectJson(project.getFolder(), "CS").replace("\"p\"", "\"cs\"").replace("**/*.java", "**/*.cs"));
		for (int i = 0; i < 240 && project.getServer().call("GET", "p/cs/metrics/Ex/Calc.cs", "admin:admin", null).status != 200; i++) {
			Thread.sleep(500);
		}

		assertEquals(200, project.getServer().upload("POST", "p/cs/dotnet-debug-info-upload?version=1&t=default:HEAD",
				"admin:admin", "file", "Calc.dll.mdb",
				Files.readAllBytes(new File(build, "Calc.dll.mdb").toPath())).status);
		String trace = "Assembly=Calc:2 Version:1.0.0.0\nJitted=2:" + 0x06000002 + "\n";
		assertEquals(200, project.getServer().upload("POST", "p/cs/dotnet-ephemeral-trace-upload?version=1&message=m&partition=t",
				"admin:admin", "report", "trace.txt", trace.getBytes(StandardCharsets.UTF_8)).status);
		String coverage = "";
		for (int i = 0; i < 240 && !coverage.contains("FULLY_COVERED"); i++) {
			Thread.sleep(500);
			coverage = project.getServer().call("GET", "p/cs/test-coverage/Ex/Calc.cs?include-method-coverage=true",
					"admin:admin", null).body;
		}
		assertTrue(coverage, coverage.contains("\"4\":\"FULLY_COVERED\"") && coverage.contains("\"9\":\"NOT_COVERED\""));
	}
}
