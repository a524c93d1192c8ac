package org.solmerio.engine.sourcecode.resource;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.lib.commons.clone.DeepCloneException;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A source code file: a text element of a language, with the tokens and shallow entities of its
 * filtered content.
 */
public interface ITokenElement extends ITokenResource, ITextElement {

	/** Returns the language. */
	ELanguage getLanguage();

	/** Returns the tokens of the filtered content. */
	UnmodifiableList<IToken> getTokens(ISolmeRioLogger logger) throws SolmeRioException;

	/**
	 * Returns the shallow entities of the filtered content, or <code>null</code> if the language
	 * has no shallow parser.
	 */
	UnmodifiableList<ShallowEntity> getShallowEntities(ISolmeRioLogger logger) throws SolmeRioException;

	/** {@inheritDoc} */
	@Override
	ITokenElement[] getChildren();

	/** {@inheritDoc} */
	@Override
	ITokenElement deepClone() throws DeepCloneException;
}
