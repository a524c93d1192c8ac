package com.melnevo.index.dataflow;

import static org.junit.Assert.assertEquals;

import com.melnevo.index.dataflow.filters.DataflowFalsePositiveFilterFactory;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.junit.Test;
import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.DataflowConfiguration;

/** Runs the null pointer analysis, with the filters the runner gives it, on small methods. */
public class NullPointerAnalysisTest {

	/** A variable assigned null and then dereferenced gives one finding at the dereference. */
	@Test
	public void testDereferenceOfNullIsFound() throws Exception {
		List<Finding> findings = analyze("String s = null;\n s.length();");
		assertEquals(1, findings.size());
		assertEquals(4, ((TextRegionLocation) findings.get(0).getLocation()).getRawStartLine());
	}

	/**
	 * A null check or a reassignment before the dereference leaves no finding, nor does a dereference guarded by a null
	 * check in the same condition (the runner's false-positive filters).
	 */
	@Test
	public void testCheckedOrReassignedVariableIsNotFound() throws Exception {
		assertEquals(0, analyze("String s = null;\n if (s != null) {\n s.length();\n }").size());
		assertEquals(0, analyze("String s = null;\n s = new String();\n s.length();").size());
		assertEquals(0, analyze("String s = null;\n if (s != null && s.isEmpty()) {\n }").size());
	}

	/** A variable that is null on one branch only may be null at the dereference after the branches merge. */
	@Test
	public void testNullOnOneBranchIsFound() throws Exception {
		assertEquals(1, analyze("String s = null;\n if (a) {\n s = \"x\";\n }\n s.length();").size());
		assertEquals(1, analyze("String s = p.trim();\n if (s == null) {\n s.length();\n }").size());
	}

	/** Analyses a method with the given body and returns the findings. */
	private static List<Finding> analyze(String body) throws Exception {
		return DataflowAnalysisTestUtils.analyze("class A {\n void m(boolean a, String p) {\n " + body + "\n }\n}",
				EDataflowAnalysis.NULL_POINTER, DataflowFalsePositiveFilterFactory.createFilters(
						EDataflowAnalysis.NULL_POINTER, ELanguage.JAVA, new DataflowConfiguration()));
	}
}
