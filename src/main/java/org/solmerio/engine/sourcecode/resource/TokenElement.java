/*
 * Scans the filtered text content of one file into tokens once and caches them, then
 * shallow-parses those tokens anew on each request for entities. The element is a leaf of the
 * resource tree, and subclasses supply the content accessor, filter and deep clone.
 */
package org.solmerio.engine.sourcecode.resource;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.nio.charset.Charset;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.resource.IContentAccessor;
import org.solmerio.engine.resource.text.TextElement;
import org.solmerio.engine.resource.text.filter.base.ITextFilter;
import org.solmerio.lib.commons.clone.DeepCloneException;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Base class of source code elements: scans and shallow-parses the filtered text content.
 */
public abstract class TokenElement extends TextElement implements ITokenElement {

	/** The language. */
	private final ELanguage language;

	/** The tokens, created on first use. */
	private UnmodifiableList<IToken> tokens;

	/** Constructor. */
	public TokenElement(IContentAccessor accessor, Charset encoding, ELanguage language, ITextFilter filter) {
		super(accessor, encoding, filter);
		this.language = language;
	}

	/** Copy constructor for cloning. */
	protected TokenElement(TokenElement other) throws DeepCloneException {
		super(other);
		// Only the language is copied here, not the cached tokens, so a clone scans its content
		// again on its first getTokens call.
		this.language = other.language;
	}

	/** {@inheritDoc} */
	@Override
	public ELanguage getLanguage() {
		return language;
	}

	/** {@inheritDoc} */
	@Override
	public ITokenElement[] getChildren() {
		// A file has no children, so callers walking the tree stop here.
		return new ITokenElement[0];
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableList<IToken> getTokens(ISolmeRioLogger logger) throws SolmeRioException {
		// Scans only on the first call; later calls return the same list, so content changes made
		// after that call do not show in the tokens.
		if (tokens == null) {
			tokens = new UnmodifiableList<>(ScannerUtils.getTokens(getTextContent(), language, getUniformPath()));
		}
		return tokens;
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableList<ShallowEntity> getShallowEntities(ISolmeRioLogger logger) throws SolmeRioException {
		// Languages without a shallow parser give null rather than an empty list, so callers such
		// as the comment analysis must check for null.
		if (!ShallowParserFactory.supportsLanguage(language)) {
			return null;
		}
		try {
			// Builds a new parser and a new entity list on every call from the cached tokens; the
			// entities are not cached.
			return new UnmodifiableList<>(ShallowParserFactory.createParser(language).parseTopLevel(getTokens(logger)));
		} catch (ShallowParserException e) {
			// Parser failures reach callers as the engine's own exception type.
			throw new SolmeRioException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public abstract TokenElement deepClone() throws DeepCloneException;
}
