package org.solmerio.engine.text.comments.analysis;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.engine.sourcecode.resource.TokenResourceSelector;

/**
 * Keeps the elements of the languages whose comments the comment classification supports: the
 * languages with C comments and a shallow parser.
 */
public class CommentClassificationSupportedLanguagesFilter implements ISolmeRioProcessor {

	/** The supported languages. */
	private static final Set<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.CPP,
			ELanguage.JAVASCRIPT, ELanguage.GROOVY, ELanguage.PHP);

	/** The selector doing the work. */
	private final TokenResourceSelector selector = new TokenResourceSelector();

	/** Constructor. */
	public CommentClassificationSupportedLanguagesFilter() {
		selector.allowEmpty = true;
		SUPPORTED_LANGUAGES.forEach(selector::addIncludedLanguage);
	}

	/** {@inheritDoc} */
	@Override
	public void init(ISolmeRioProcessorInfo processorInfo) {
		selector.init(processorInfo);
	}

	/** Sets the root of the tree to filter. */
	public void setRoot(ITokenResource root) {
		selector.addRoot(root);
	}

	/** {@inheritDoc} */
	@Override
	public ITokenResource process() throws SolmeRioException {
		return selector.process();
	}
}
