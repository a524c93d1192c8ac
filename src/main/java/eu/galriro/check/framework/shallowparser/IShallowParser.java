package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * A shallow parser: finds the modules, types, methods, attributes and statements of a token list.
 */
public interface IShallowParser {

	/**
	 * Parses the tokens of a whole file. The entities share one token list: the given tokens
	 * without comments.
	 */
	List<ShallowEntity> parseTopLevel(List<IToken> tokens);
}
