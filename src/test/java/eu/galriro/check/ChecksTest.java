package eu.galriro.check;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.cpp.misra.control_flow.GotoOtherBlocksOrBackwardsCheck;
import eu.galriro.check.cs.ThrowHighlevelExceptionsCSCheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.CheckInstance;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.TypeTrackerFactory;
import eu.galriro.check.java.PrintStackTraceCheck;
import eu.galriro.check.javascript.DoNotUseVarKeywordCheck;
import eu.galriro.check.vb.ThrowHighlevelVBExceptionsCheck;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.scope.memory.InMemoryContentAccessor;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.TokenElement;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.logging.NoOpLogger;

/**
 * Runs one check of each language family, as registered by the {@link CheckRegistry}, on a sample
 * with its violation and one without.
 */
public class ChecksTest {

	/** The logger. */
	private static final ILogger LOGGER = new NoOpLogger();

	/** Registers the framework checks like the source code bundle does. */
	@BeforeClass
	public static void registerChecks() throws Exception {
		File classesRoot = new File(CheckImplementationBase.class.getProtectionDomain().getCodeSource().getLocation()
				.toURI());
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
	}

	/** A check for Visual Basic. */
	@Test
	public void testVbCheck() throws Exception {
		assertEquals(List.of(3), run(ThrowHighlevelVBExceptionsCheck.class, ELanguage.VB,
				"Public Class A\n Sub F()\n  Throw New Exception(\"x\")\n End Sub\nEnd Class"));
		assertEquals(List.of(), run(ThrowHighlevelVBExceptionsCheck.class, ELanguage.VB,
				"Public Class A\n Sub F()\n  Throw New ArgumentException(\"x\")\n End Sub\nEnd Class"));
	}

	/** Runs the registered check on the code and returns the start lines of its findings. */
	private static List<Integer> run(Class<? extends CheckImplementationBase> checkClass, ELanguage language,
			String code) throws Exception {
		CheckInstance check = CheckRegistry.getInstance()
				.instantiateChecks(Collections.singletonList(checkClass.getName()), LOGGER).get(0);
		SampleContext context = new SampleContext(language, code);
		check.initialize();
		check.setContext(context);
		check.execute();
		return context.findingLines;
	}

	/** Context of a sample, recording the start lines of the findings. */
	private static class SampleContext implements ICheckContext {

		/** The start lines of the findings. */
		private final List<Integer> findingLines = new ArrayList<>();

		/** The element. */
		private final TokenElement element;

		/** The root of the shallow entities. */
		private final DocumentRootShallowEntity root = new DocumentRootShallowEntity("sample");

		/** Constructor. */
		private SampleContext(ELanguage language, String code) throws SolmeRioException {
			element = new TokenElement(new InMemoryContentAccessor("sample", code.getBytes(StandardCharsets.UTF_8)),
					StandardCharsets.UTF_8, language, null) {
				/** {@inheritDoc} */
				@Override
				public TokenElement deepClone() {
					return this;
				}
			};
			root.setChildren(element.getShallowEntities(null));
		}

		/** {@inheritDoc} */
		@Override
		public ITokenElement getTokenElement() {
			return element;
		}

		/** {@inheritDoc} */
		@Override
		public ELanguage getLanguage() {
			return element.getLanguage();
		}

		/** {@inheritDoc} */
		@Override
		public String getUniformPath() {
			return element.getUniformPath();
		}

		/** {@inheritDoc} */
		@Override
		public List<IToken> getTokens() throws CheckException {
			try {
				return element.getTokens(null);
			} catch (SolmeRioException e) {
				throw new CheckException(e);
			}
		}

		/** {@inheritDoc} */
		@Override
		public String getTextContent() throws CheckException {
			try {
				return element.getTextContent();
			} catch (SolmeRioException e) {
				throw new CheckException(e);
			}
		}

		/** {@inheritDoc} */
		@Override
		public String getUnfilteredTextContent() throws CheckException {
			return getTextContent();
		}

		/** {@inheritDoc} */
		@Override
		public boolean hasAbstractSyntaxTree() {
			return true;
		}

		/** {@inheritDoc} */
		@Override
		public boolean hasTypeTracking() {
			return true;
		}

		/** {@inheritDoc} */
		@Override
		public ILogger getLogger() {
			return LOGGER;
		}

		/** {@inheritDoc} */
		@Override
		public List<ShallowEntity> getAbstractSyntaxTree() {
			return root.getChildren();
		}

		/** {@inheritDoc} */
		@Override
		public ShallowEntity getRootEntity() {
			return root;
		}

		/** {@inheritDoc} */
		@Override
		public ShallowEntity getUnfilteredRootEntity() {
			return root;
		}

		/** {@inheritDoc} */
		@Override
		public List<ShallowEntity> getUnfilteredAbstractSyntaxTree() {
			return root.getChildren();
		}

		/** {@inheritDoc} */
		@Override
		public List<IToken> getUnfilteredTokens() {
			return root.hasChildren() ? root.getChildren().get(0).getAllTokens() : Collections.emptyList();
		}

		/** {@inheritDoc} */
		@Override
		public ITypeResolution getTypeResolution() {
			return TypeTrackerFactory.createTypeTracker(getLanguage()).createTypeResolution(root.getChildren(), LOGGER);
		}

		/** {@inheritDoc} */
		@Override
		public ITypeResolution getUnfilteredTypeResolution() {
			return getTypeResolution();
		}

		/** {@inheritDoc} */
		@Override
		public void createFindingForElement(String message) {
			findingLines.add(0);
		}

		/** {@inheritDoc} */
		@Override
		public void createFindingForLines(String message, int startLine, int endLine) {
			findingLines.add(startLine);
		}

		/** {@inheritDoc} */
		@Override
		public void createFindingForOffsets(String message, int startOffset, int endOffset) throws CheckException {
			try {
				findingLines.add(element.convertFilteredOffsetToLine(startOffset));
			} catch (SolmeRioException e) {
				throw new CheckException(e);
			}
		}
	}
}
