package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Knowledge about the constructs of one language, read off its tokens and shallow entities.
 */
public enum LanguageFeatureParser {

	/** C/C++. */
	CPP(),

	/** C#. */
	CS("Exception", "System.Exception", "SystemException", "System.SystemException", "ApplicationException",
			"System.ApplicationException"),

	/** Java. */
	JAVA("Throwable", "Error", "RuntimeException", "Exception", "java.lang.Throwable", "java.lang.Error",
			"java.lang.RuntimeException", "java.lang.Exception");

	/** The token types of statements that leave a case clause. */
	private static final Set<ETokenType> EXIT_TYPES = new HashSet<>(
			Arrays.asList(ETokenType.BREAK, ETokenType.RETURN, ETokenType.THROW, ETokenType.CONTINUE, ETokenType.GOTO));

	/** The names of the generic exception classes. */
	private final Set<String> genericExceptionClasses;

	/** Constructor. */
	private LanguageFeatureParser(String... genericExceptionClasses) {
		this.genericExceptionClasses = new HashSet<>(Arrays.asList(genericExceptionClasses));
	}

	/** Returns whether the class name is one of the language's generic exception classes. */
	public boolean isGenericExceptionClass(String className) {
		return genericExceptionClasses.contains(className);
	}

	/** Returns whether the entity is a case or default label. */
	public boolean isCaseOrDefault(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.META
				&& (entity.getSubtype().equals("case") || entity.getSubtype().equals("default"));
	}

	/** Returns whether the entity is a statement leaving a case clause (break, return, throw ...). */
	public boolean isCaseOrDefaultExitStatement(ShallowEntity entity) {
		return entity != null && entity.getType() == EShallowEntityType.STATEMENT
				&& !entity.includedTokens().isEmpty() && EXIT_TYPES.contains(entity.includedTokens().get(0).getType());
	}

	/** Returns whether the entity declares a function without defining its body. */
	public boolean isFunctionDeclaration(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.METHOD && entity.getSubtype().endsWith("declaration");
	}

	/** Returns whether the method is declared virtual. */
	public boolean isVirtual(ShallowEntity entity) {
		return headTokens(entity).stream().anyMatch(token -> token.getType() == ETokenType.VIRTUAL);
	}

	/** Returns whether the method's return type is <code>void</code> (not a pointer to void). */
	public boolean hasVoidReturnType(ShallowEntity entity) {
		List<IToken> head = headTokens(entity);
		for (int i = 0; i < head.size(); i++) {
			if (head.get(i).getType() == ETokenType.VOID) {
				return i + 1 >= head.size() || head.get(i + 1).getType() != ETokenType.MULT;
			}
		}
		return false;
	}

	/** Returns the tokens of a method before its parameter list. */
	private static List<IToken> headTokens(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.LPAREN) {
				return tokens.subList(0, i);
			}
		}
		return tokens;
	}

	/**
	 * Returns the name tokens of the variables a declaration declares, as in
	 * <code>int a, b = 1;</code>: the identifiers before '=', ',' or ';' outside initializers.
	 */
	public List<IToken> getVariableNamesFromTokens(List<IToken> tokens) {
		List<IToken> names = new ArrayList<>();
		int depth = 0;
		boolean inInitializer = false;
		IToken previous = null;
		for (IToken token : tokens) {
			ETokenType type = token.getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACE || type == ETokenType.LBRACK
					|| type == ETokenType.LT) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACE || type == ETokenType.RBRACK
					|| type == ETokenType.GT) {
				depth = Math.max(0, depth - 1);
			} else if (depth == 0 && (type == ETokenType.EQ || type == ETokenType.COMMA
					|| type == ETokenType.SEMICOLON)) {
				if (!inInitializer && previous != null && previous.getType().isIdentifier()) {
					names.add(previous);
				}
				inInitializer = type == ETokenType.EQ;
			}
			previous = token;
		}
		if (!inInitializer && previous != null && previous.getType().isIdentifier() && !names.contains(previous)) {
			names.add(previous);
		}
		return names;
	}

	/**
	 * Returns the argument tokens of the base or this call of a constructor
	 * (<code>: base(a, b)</code>), or an empty list if it has none.
	 */
	public List<IToken> getBaseCallParameterTokens(ShallowEntity constructor) {
		List<IToken> head = constructor.ownStartTokens();
		for (int i = 0; i + 2 < head.size(); i++) {
			if (head.get(i).getType() == ETokenType.RPAREN && head.get(i + 1).getType() == ETokenType.COLON
					&& head.get(i + 2).getType() != ETokenType.COLON && i + 3 < head.size()
					&& head.get(i + 3).getType() == ETokenType.LPAREN) {
				int close = TokenStreamUtils.findMatchingClosingToken(head, i + 4, ETokenType.LPAREN,
						ETokenType.RPAREN);
				if (close > 0) {
					return head.subList(i + 4, close);
				}
			}
		}
		return Collections.emptyList();
	}

	/** Returns the annotations directly preceding the entity among its siblings. */
	public List<ShallowEntity> getAnnotations(ShallowEntity entity) {
		if (entity.getParent() == null) {
			return Collections.emptyList();
		}
		List<ShallowEntity> siblings = entity.getParent().getChildren();
		List<ShallowEntity> annotations = new ArrayList<>();
		for (int i = siblings.indexOf(entity) - 1; i >= 0; i--) {
			ShallowEntity sibling = siblings.get(i);
			if (sibling.getType() != EShallowEntityType.META || !sibling.getSubtype().equals("annotation")) {
				break;
			}
			annotations.add(0, sibling);
		}
		return annotations;
	}
}
