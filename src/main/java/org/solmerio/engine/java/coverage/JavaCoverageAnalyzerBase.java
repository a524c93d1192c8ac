package org.solmerio.engine.java.coverage;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.java.library.JavaLibrary;
import org.solmerio.engine.sourcecode.coverage.LineCoverageAnalyzerBase;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Base class for line coverage analysis of Java and Groovy code. This has to
 * be used together with processing coverage report XML files that contain
 * source file names and the actually covered lines.
 */
public abstract class JavaCoverageAnalyzerBase extends
		LineCoverageAnalyzerBase {

	/** Creates a new analyzer. */
	public JavaCoverageAnalyzerBase() {
		// Subclasses handle only Java and Groovy elements.
		super(EnumSet.of(ELanguage.JAVA, ELanguage.GROOVY));
	}

	/**
	 * Returns the path of the element's class with its first file extension.
	 */
	protected String getQualifiedSourceFileName(ITokenElement element)
			throws SolmeRioException {
		String className = JavaLibrary.getFQClassName(
				element.getUniformPath(), element.getTextContent());
		// Dots become slashes and only the first registered extension of the element's language is
		// appended. For example, class a.b.C yields "a/b/C." plus that extension.
		return className.replace('.', '/') + "."
				+ element.getLanguage().getFileExtensions()[0];
	}

	/** Adjusts the coverage to the statements of the element. */
	protected void adjustCoverageToEntity(ITokenElement element,
			LineCoverageInfo coverage) throws SolmeRioException {
		// Coverage is narrowed to the statements found by the shallow parser for this element.
		List<ShallowEntity> entities = element
				.getShallowEntities(getLogger());
		TestCoverageUtils.adjustCoverageToStatements(coverage, entities);
	}
}
