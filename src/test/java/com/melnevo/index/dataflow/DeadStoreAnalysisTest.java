package com.melnevo.index.dataflow;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** Runs the dead store analysis on a small method. */
public class DeadStoreAnalysisTest {

	/** A value that is overwritten before it is read is a dead store; the read value is none. */
	@Test
	public void testOverwrittenValueIsDeadStore() throws Exception {
		List<Finding> findings = DataflowAnalysisTestUtils.analyze(
				"class A {\n int m(int a) {\n int x = a;\n x = 2;\n return x;\n }\n}", EDataflowAnalysis.DEAD_STORE,
				Collections.emptyList());
		assertEquals(1, findings.size());
		assertEquals(3, ((TextRegionLocation) findings.get(0).getLocation()).getRawStartLine());
	}

	/** A value whose variable is the receiver of a call is read. */
	@Test
	public void testReceiverOfCallIsRead() throws Exception {
		assertEquals(Collections.emptyList(), DataflowAnalysisTestUtils.analyze(
				"class A {\n int m() {\n String t = f();\n return t.length();\n }\n}", EDataflowAnalysis.DEAD_STORE,
				Collections.emptyList()));
	}

	/**
	 * In an ABAP report, a dead store of the main program is reported, unless the report has FORM routines (which may
	 * read its variables); a dead store in a FORM is reported.
	 */
	@Test
	public void testAbapReportMainProgramAndForms() throws Exception {
		String report = "REPORT z.\nDATA lv TYPE i.\nSTART-OF-SELECTION.\n  lv = 5.\n  lv = 6.\n  WRITE lv.\n";
		List<Finding> findings = DataflowAnalysisTestUtils.analyzeFile("z.abap", ELanguage.ABAP, report,
				EDataflowAnalysis.DEAD_STORE);
		assertEquals(1, findings.size());
		assertEquals(4, ((TextRegionLocation) findings.get(0).getLocation()).getRawStartLine());

		findings = DataflowAnalysisTestUtils.analyzeFile("z.abap", ELanguage.ABAP,
				report + "FORM f.\n  DATA lx TYPE i.\n  lx = 1.\nENDFORM.\n", EDataflowAnalysis.DEAD_STORE);
		assertEquals(1, findings.size());
		assertEquals(9, ((TextRegionLocation) findings.get(0).getLocation()).getRawStartLine());
	}
}
