/*
 * Reports thrown exceptions whose class the Java language feature parser treats as generic, unless
 * the method carries a filtered annotation. initialize normalises the configurable annotation
 * option by trimming entries and stripping a leading @. skipMethod tests the names of the method's
 * annotation entities against that normalised set. createFindingForException delegates the
 * generic-class decision. initialize has to run before skipMethod, so that entries written as
 * @Override are already stripped.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.ThrowExceptionCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.ACheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Ensures that java methods do not throw generic exceptions.
 */
@ACheck(name = "Throw of generic exception in Java", description = "Generic exceptions should not be thrown by methods. Appropriate subclasses should be used instead."
		+ "In Java, generic exceptions comprise "
		+ "`Throwable`, `Error`, `RuntimeException` and `Exception` of the `java.lang` package.", groupName = "Exception Handling", defaultEnablement = EFindingEnablement.RED, languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ThrowHighlevelJavaExceptionsCheck extends ThrowExceptionCheckBase {

	/** Description for the check documentation. */
	protected static final String DESCRIPTION = "Generic exceptions should not be thrown by methods. Appropriate subclasses should be used instead."
			+ "In Java, generic exceptions comprise "
			+ "`Throwable`, `Error`, `RuntimeException` and `Exception` of the `java.lang` package.";

	/** Annotations which disable this check for the annotated method. */
	@ACheckOption(name = "Throw of generic exception: Method annotation filter", description = "The check will be disabled if the method is annotated with one of these annotations (comma-separated list).")
	private Set<String> filteredMethodAnnotations = CollectionUtils.asHashSet("@Override", "@Test");

	/**{@inheritDoc} */
	@Override
	public void initialize() {
		// Trimming comes before prefix stripping, so an option entry " @Test" becomes "Test". The
		// defaults become Override and Test. Collecting into a set merges duplicates such as
		// "Test" and "@Test", and the new set replaces the field.
		filteredMethodAnnotations = filteredMethodAnnotations.stream().map(annotationName -> annotationName.trim())
				.map(annotationName -> StringUtils.stripPrefix(annotationName, "@")).collect(Collectors.toSet());
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// The token list is ignored, and the text keeps its trailing space as returned.
		return "Throw of generic exception ";
	}

	/** {@inheritDoc} */
	@Override
	public boolean skipMethod(ShallowEntity entity) {
		List<ShallowEntity> annotations = LanguageFeatureParser.JAVA.getAnnotations(entity);
		// A single annotation whose name is in the set is enough to skip the whole method. Set
		// membership is exact string equality, so case and spelling must match the stripped option
		// entries.
		if (annotations.stream().map(ShallowEntity::getName).anyMatch(filteredMethodAnnotations::contains)) {
			return true;
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean createFindingForException(String className) {
		// The class name is passed unchanged. Which names count as generic, and whether qualified
		// names like java.lang.Exception are recognised, is left to LanguageFeatureParser.JAVA.
		return LanguageFeatureParser.JAVA.isGenericExceptionClass(className);
	}
}
