package eu.galriro.check.framework.util.javascript;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Util class for Closure Specific Patterns
 */
public class ClosurePatterns {

	/**
	 * This index is shared by the token patterns and the comment regex, so group 2 must hold the
	 * namespace in all of them.
	 */
	public static final int DEPENDENCY_NAMESPACE_GROUP_INDEX = 2;

	// Matches a dependency to another namespace (group 2) in a documentation
	// comment
	private static final Pattern DEPENDENCY_COMMENT_PATTERN = Pattern
			.compile("([\\|\\{\\:\\<\\s,])((\\w+\\.)+\\w+)(?=[\\|\\}\\>,])");

	// Annotations that can denote dependencies in documentation comments
	private static final Set<String> DEPENDENCY_ANNOTATIONS = CollectionUtils.asHashSet("@type", "@extends", "@param",
			"@return");

	/**
	 * Pattern to match namespaces, e.g. identifier1.identifier2
	 */
	public static final TokenPattern NAMESPACE_PATTERN = new TokenPattern().sequence(ETokenType.IDENTIFIER,
			new TokenPattern().repeatedAtLeastOnce(ETokenType.DOT, ETokenType.IDENTIFIER));

	/**
	 * Pattern to match a single namespace (in group 2) NOT followed by parenthesis
	 */
	public static final TokenPattern NAMESPACE_CONSTANT_PATTERN = new TokenPattern().sequence(NAMESPACE_PATTERN)
			.group(DEPENDENCY_NAMESPACE_GROUP_INDEX).notFollowedBy(ETokenType.LPAREN);

	/**
	 * Pattern to match a new namespace() call (the namespace itself is in group 2)
	 */
	public static final TokenPattern CONSTRUCTOR_PATTERN = new TokenPattern().sequence(ETokenType.NEW)
			.sequence(NAMESPACE_PATTERN).group(DEPENDENCY_NAMESPACE_GROUP_INDEX).sequence(ETokenType.LPAREN);

	/**
	 * Pattern to match a static method call namespace.method( (the namespace
	 * including the method is in group 2)
	 */
	public static final TokenPattern STATIC_METHOD_CALL_PATTERN = new TokenPattern().notPrecededBy(
			EnumSet.of(ETokenType.NEW, ETokenType.THIS, ETokenType.DOT)).sequence(NAMESPACE_PATTERN).group(2)
			.sequence(ETokenType.LPAREN);

	/**
	 * Pattern to match a closure constructor file start, which looks something
	 * like the following: [ /documentation comment/ ] namespace = function( or [
	 * /documentation comment/ ] namespace;
	 */
	public static final TokenPattern CLOSURE_CONSTRUCTOR_PATTERN = new TokenPattern().beginningOfStream()
			.optional(ETokenType.DOCUMENTATION_COMMENT).sequence(NAMESPACE_PATTERN).group(2)
			.alternative(ETokenType.SEMICOLON, new TokenPattern().sequence(ETokenType.EQ, ETokenType.FUNCTION,
					ETokenType.LPAREN));

	/**
	 * Pattern to match a call to goog.inherits (including the called methods -
	 * group 1)
	 */
	public static final TokenPattern GOOG_INHERITS_PATTERN = new TokenPattern().sequence(new TokenPattern().sequence(
			ETokenType.IDENTIFIER, ETokenType.DOT, ETokenType.IDENTIFIER).group(1), ETokenType.LPAREN,
			NAMESPACE_PATTERN, ETokenType.COMMA).sequence(NAMESPACE_PATTERN).group(2).sequence(ETokenType.RPAREN);

	/**
	 * Returns all Dependencies found in a token of type DOCUMENTATION_COMMENT,
	 * returns an empty list if no such comment token with a dependency annotation
	 * is passed
	 */
	public static List<String> getDependenciesFromComment(IToken commentToken) {
		// A plain substring test, so an annotation anywhere in the text enables the scan.
		if (commentToken.getType() != ETokenType.DOCUMENTATION_COMMENT
				|| !StringUtils.containsOneOf(commentToken.getText(), DEPENDENCY_ANNOTATIONS)) {
			return CollectionUtils.emptyList();
		}

		List<String> dependencies = new ArrayList<>();

		Matcher matcher = DEPENDENCY_COMMENT_PATTERN.matcher(commentToken.getText());
		while (matcher.find()) {
			dependencies.add(matcher.group(DEPENDENCY_NAMESPACE_GROUP_INDEX));
		}

		return dependencies;
	}

}
