/*
 * Collects the variables that shallow entities of C-style languages declare. For a method, the
 * tokens between its first parentheses are split into parameters, and each is read as its own
 * declaration; an attribute or local variable is read as a whole. Each part of a declaration
 * yields a name, and the type text built from the first named part is shared by the later names.
 */
package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extracts declared variables from entities of languages with C syntax, where a declaration is a
 * type followed by names (<code>final Map&lt;K, V&gt; a = x, b;</code>).
 */
public class CLikeTypeInfoExtractor implements ITypeInfoExtractor {

	/** {@inheritDoc} */
	@Override
	public List<TypedVariable> extract(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		if (entity.getType() == EShallowEntityType.METHOD) {
			int open = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LPAREN);
			int close = open < 0 ? -1
					: TokenStreamUtils.findMatchingClosingToken(tokens, open + 1, ETokenType.LPAREN, ETokenType.RPAREN);
			// With no parenthesis, open and close are both -1; for "()", close is open + 1; either
			// way no parameters are returned.
			if (close <= open + 1) {
				return Collections.emptyList();
			}
			List<TypedVariable> parameters = new ArrayList<>();
			// Using LT and GT as nesting keeps "Map<K, V> m" as one parameter instead of splitting
			// at its inner comma.
			for (List<IToken> parameter : TokenStreamUtils.splitWithNesting(tokens.subList(open + 1, close),
					ETokenType.COMMA, ETokenType.LT, ETokenType.GT)) {
				parameters.addAll(declaration(parameter));
			}
			return parameters;
		}
		if (entity.getType() == EShallowEntityType.ATTRIBUTE || entity.getSubtype().equals("local variable")) {
			return declaration(tokens);
		}
		return Collections.emptyList();
	}

	/** Returns the variables of a declaration: its type is the text before the first name. */
	private static List<TypedVariable> declaration(List<IToken> tokens) {
		List<TypedVariable> variables = new ArrayList<>();
		int end = tokens.size();
		while (end > 0 && tokens.get(end - 1).getType() == ETokenType.SEMICOLON) {
			end--;
		}
		List<List<IToken>> parts = TokenStreamUtils.splitWithNesting(tokens.subList(0, end), ETokenType.COMMA,
				ETokenType.LT, ETokenType.GT);
		String typeName = null;
		for (List<IToken> part : parts) {
			int assignment = TokenStreamUtils.firstTokenOfType(part, ETokenType.EQ);
			List<IToken> head = assignment < 0 ? part : part.subList(0, assignment);
			// Only the head before '=' is searched, so in "a = x" the name is a, not x.
			int nameIndex = TokenStreamUtils.lastTokenOfType(head, ETokenType.IDENTIFIER);
			if (nameIndex < 0) {
				continue;
			}
			if (typeName == null) {
				StringBuilder type = new StringBuilder();
				for (IToken token : head.subList(0, nameIndex)) {
					// Modifier keywords are dropped and type keywords kept, with texts joined
					// without spaces: "final Map<K, V> a" gives "Map<K,V>".
					if (!token.getType().isKeyword() || isTypeKeyword(token.getType())) {
						type.append(token.getText());
					}
				}
				// A first named part with no type text, such as "x = 1", is not a declaration;
				// variables is still empty here.
				if (type.length() == 0) {
					return variables;
				}
				typeName = type.toString();
			}
			// Later parts reuse the type, so "int a = 1, b" gives a and b, both int.
			variables.add(new TypedVariable(head.get(nameIndex).getText(), typeName));
		}
		return variables;
	}

	/** Returns whether the keyword names a type (primitive types) rather than a modifier. */
	private static boolean isTypeKeyword(ETokenType type) {
		switch (type) {
		case INT:
		case LONG:
		case SHORT:
		case BYTE:
		case CHAR:
		case BOOL:
		case BOOLEAN:
		case FLOAT:
		case DOUBLE:
		case DECIMAL:
		case STRING:
		case OBJECT:
		case VOID:
		case UINT:
		case ULONG:
		case USHORT:
		case SBYTE:
		case VAR:
		case UNSIGNED:
		case SIGNED:
			return true;
		default:
			return false;
		}
	}
}
