/*
 * Runs single checks through the check processor on small in-memory samples and asserts the lines
 * of their findings. Before the tests, registerChecks scans the compiled check classes once so the
 * registry knows them. For each sample, run wraps the code in a token element under a container
 * root, enables only the given check and processes the tree. It then reads back the findings
 * stored on the element. Most violating samples are paired with a clean one that expects an empty
 * list.
 */
package eu.galriro.check;

import static org.junit.Assert.assertEquals;

import com.melnevo.index.check.CheckProcessor;

import eu.galriro.check.comment.JavaDocTagCompletenessCheck;
import eu.galriro.check.cpp.misra.TerminatedEscapeSequencesCheck;
import eu.galriro.check.cpp.misra.control_flow.GotoOtherBlocksOrBackwardsCheck;
import eu.galriro.check.cpp.misra.preprocessor.PreprocessorDirectiveLineStartCheck;
import eu.galriro.check.cs.ThrowHighlevelExceptionsCSCheck;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.java.PrintStackTraceCheck;
import eu.galriro.check.javascript.DoNotUseVarKeywordCheck;
import eu.galriro.check.vb.ThrowHighlevelVBExceptionsCheck;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;
import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.core.logging.Log4jLoggerBridge;
import org.solmerio.engine.core.logging.testutils.ProcessorInfoMock;
import org.solmerio.engine.resource.scope.memory.InMemoryContentAccessor;
import org.solmerio.engine.sourcecode.resource.TokenContainer;
import org.solmerio.engine.sourcecode.resource.TokenElement;

/**
 * Runs one check of each language family, as registered by the {@link CheckRegistry} and run by the
 * {@link CheckProcessor}, on a sample with its violation and one without.
 */
public class ChecksTest {

	/** Registers the framework checks like the source code bundle does. */
	@BeforeClass
	public static void registerChecks() throws Exception {
		// Resolves the classpath root that CheckImplementationBase was loaded from; going through
		// toURI decodes escaped characters such as spaces in the path.
		File classesRoot = new File(CheckImplementationBase.class.getProtectionDomain().getCodeSource().getLocation()
				.toURI());
		// Only the eu/galriro/check subtree below that root is registered.
		CheckRegistry.getInstance().registerCheckClassDirectory(new File(classesRoot, "eu/galriro/check"));
	}

	/** Checks for C-like languages (Java, C#, JavaScript) and C/C++ (MISRA). */
	@Test
	public void testCLikeChecks() throws Exception {
		assertEquals(List.of(3), run(PrintStackTraceCheck.class, ELanguage.JAVA,
				"class A {\n void f() {\n  try { g(); } catch (Exception e) { e.printStackTrace(); }\n }\n}"));
		assertEquals(List.of(), run(PrintStackTraceCheck.class, ELanguage.JAVA,
				"class A {\n void f() {\n  try { g(); } catch (Exception e) { log(e.getMessage()); }\n }\n}"));
		assertEquals(List.of(2), run(ThrowHighlevelExceptionsCSCheck.class, ELanguage.CS,
				"class A {\n void F() { throw new Exception(\"x\"); }\n}"));
		assertEquals(List.of(), run(ThrowHighlevelExceptionsCSCheck.class, ELanguage.CS,
				"class A {\n void F() { throw new ArgumentException(\"x\"); }\n}"));
		assertEquals(List.of(2), run(DoNotUseVarKeywordCheck.class, ELanguage.JAVASCRIPT, "let a = 1;\nvar b = 2;"));
		assertEquals(List.of(), run(DoNotUseVarKeywordCheck.class, ELanguage.JAVASCRIPT, "let a = 1;\nconst b = 2;"));
		assertEquals(List.of(4), run(GotoOtherBlocksOrBackwardsCheck.class, ELanguage.CPP,
				"void f() {\nretry: ;\n x++;\n goto retry;\n}"));
		assertEquals(List.of(), run(GotoOtherBlocksOrBackwardsCheck.class, ELanguage.CPP,
				"void f() {\n goto done;\n x++;\ndone: ;\n}"));
		assertEquals(List.of(1), run(TerminatedEscapeSequencesCheck.class, ELanguage.CPP, "char a[] = \"\\0001\";"));
		assertEquals(List.of(), run(TerminatedEscapeSequencesCheck.class, ELanguage.CPP, "char a[] = \"\\000\\n\";"));
		assertEquals(List.of(2), run(PreprocessorDirectiveLineStartCheck.class, ELanguage.CPP,
				"#ifdef\tA\n#warning a\n#endif"));
		assertEquals(List.of(2), run(JavaDocTagCompletenessCheck.class, ELanguage.JAVA,
				"class A {\n /** Returns {@link B the value. */\n int f() { return 1; }\n}"));
	}

	/** A check for Visual Basic. */
	@Test
	public void testVbCheck() throws Exception {
		assertEquals(List.of(3), run(ThrowHighlevelVBExceptionsCheck.class, ELanguage.VB,
				"Public Class A\n Sub F()\n  Throw New Exception(\"x\")\n End Sub\nEnd Class"));
		assertEquals(List.of(), run(ThrowHighlevelVBExceptionsCheck.class, ELanguage.VB,
				"Public Class A\n Sub F()\n  Throw New ArgumentException(\"x\")\n End Sub\nEnd Class"));
	}

	/**
	 * Runs the check with the check processor on the code and returns the start lines of its
	 * findings.
	 */
	private static List<Integer> run(Class<? extends CheckImplementationBase> checkClass, ELanguage language,
			String code) throws Exception {
		// deepClone returns this same instance, so any clone taken of the element during
		// processing is the object whose findings are read below.
		TokenElement element = new TokenElement(
				new InMemoryContentAccessor("sample", code.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8,
				language, null) {
			/** {@inheritDoc} */
			@Override
			public TokenElement deepClone() {
				return this;
			}
		};
		// The container root holds the single element, and the processor walks it from there.
		TokenContainer root = new TokenContainer("root");
		root.addChild(element);
		CheckProcessor processor = new CheckProcessor();
		// The processor is initialized with a mock processor info that logs through log4j before
		// its checks are configured.
		processor.init(new ProcessorInfoMock(new Log4jLoggerBridge(Logger.getLogger(ChecksTest.class))));
		// Only the given check class, named by its fully qualified name, is enabled, so every
		// finding comes from it.
		processor.addEnabledCheck(checkClass.getName());
		processor.setRoot(root);
		processor.process();
		List<Integer> lines = new ArrayList<>();
		// Findings are read from the element itself under FINDINGS_KEY, in the order they are
		// stored there.
		for (Finding finding : NodeUtils.getTypedList(element, CheckProcessor.FINDINGS_KEY, Finding.class)) {
			// The cast expects each finding to carry a text region location; any other location
			// type throws a ClassCastException.
			lines.add(((TextRegionLocation) finding.getLocation()).getRawStartLine());
		}
		return lines;
	}
}
