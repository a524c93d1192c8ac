/*
 * Checks how a token element maps filtered text back to raw offsets and lines, and what metric
 * analyzers write onto it. A helper builds an in-memory element whose filter always yields the
 * given deletions. One test traces offsets, lines and a finding location through the deleted
 * region. The other runs the nesting and complexity analyzers over a root container and reads
 * their values and findings off the element.
 */
package org.solmerio.engine.sourcecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.galriro.check.framework.scanner.ELanguage;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.junit.Test;
import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.core.logging.Log4jLoggerBridge;
import org.solmerio.engine.core.logging.testutils.ProcessorInfoMock;
import org.solmerio.engine.resource.scope.memory.InMemoryContentAccessor;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.util.ResourceUtils;
import org.solmerio.engine.sourcecode.analysis.shallowparsed.CyclomaticComplexityAnalyzer;
import org.solmerio.engine.sourcecode.analysis.shallowparsed.ShallowParsedStatementNestingDepthAnalyzer;
import org.solmerio.engine.sourcecode.resource.TokenContainer;
import org.solmerio.engine.sourcecode.resource.TokenElement;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Tests filtered source code elements and the metric analyzers working on them. */
public class CodeModelTest {

	/** Creates an element of the code with the deletions filtered out. */
	private static TokenElement element(String code, ELanguage language, Deletion... deletions) {
		// The filter ignores the text and path and returns the same deletions on every call.
		return new TokenElement(new InMemoryContentAccessor("a/B.java", code.getBytes(StandardCharsets.UTF_8)),
				StandardCharsets.UTF_8, language, (text, path) -> List.of(deletions)) {
			/** {@inheritDoc} */
			@Override
			public TokenElement deepClone() {
				// Returning this makes every clone the same object, so anything set on a clone is
				// read from this element.
				return this;
			}
		};
	}

	/** Filtered text, offset and line conversions, and finding locations in raw coordinates. */
	@Test
	public void testFilteredElement() throws Exception {
		String code = "a\n/*gen*/\nint x;\nint y;\n";
		TokenElement element = element(code, ELanguage.JAVA, new Deletion(6, 10, true), new Deletion(2, 8, true));
		assertEquals("a\nint x;\nint y;\n", element.getTextContent());
		// Filtered offset 2 is the 'i' of "int x;", shifted by the 8 removed characters.
		assertEquals(10, element.getUnfilteredOffset(2));
		assertTrue(element.isFilteredOffset(9));
		assertEquals(3, element.convertUnfilteredOffsetToLine(element.getUnfilteredOffset(2)));
		TextRegionLocation location = ResourceUtils.createTextRegionLocationForFilteredLines(element, 3, 3);
		assertEquals(4, location.getRawStartLine());
		// The raw end offset is inclusive, hence the +1: "int y;" spans raw 17 to 22.
		assertEquals("int y;", code.substring(location.getRawStartOffset(), location.getRawEndOffset() + 1));
	}

	/** Method metrics with thresholds: values and findings at the methods. */
	@Test
	public void testMethodMetrics() throws Exception {
		TokenElement element = element("class A {\n void f(int a) {\n  if (a > 0 && a < 9) {\n   while (a > 1) { a--; }\n"
				+ "  }\n }\n void g() { }\n}", ELanguage.JAVA);
		TokenContainer root = new TokenContainer("root");
		root.addChild(element);
		ShallowParsedStatementNestingDepthAnalyzer nesting = new ShallowParsedStatementNestingDepthAnalyzer();
		// Each analyzer is initialised before its root is set and it is processed.
		nesting.init(new ProcessorInfoMock(new Log4jLoggerBridge(Logger.getLogger(CodeModelTest.class))));
		nesting.setRoot(root);
		// Only f passes depth 1, where its while sits inside the if. The message template fills %v
		// with the value and %t with the threshold.
		nesting.setFindingThreshold(1, "findings", ETrafficLightColor.RED, "Nesting %v exceeds %t");
		nesting.process();
		CyclomaticComplexityAnalyzer complexity = new CyclomaticComplexityAnalyzer();
		complexity.init(new ProcessorInfoMock(new Log4jLoggerBridge(Logger.getLogger(CodeModelTest.class))));
		complexity.setRoot(root);
		complexity.process();
		assertEquals(2.0, element.getValue("nesting"));
		// This is f's count: 1, plus the if, the && and the while. A sum over both methods would
		// give 5, since g adds 1.
		assertEquals(4.0, element.getValue("complexity"));
		List<Finding> findings = NodeUtils.getTypedList(element, "findings", Finding.class);
		assertEquals(List.of("Nesting 2 exceeds 1"), findings.stream().map(Finding::getMessage).collect(Collectors.toList()));
		assertEquals(2, ((TextRegionLocation) findings.get(0).getLocation()).getRawStartLine());
	}
}
