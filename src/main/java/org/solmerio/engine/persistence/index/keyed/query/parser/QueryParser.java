package org.solmerio.engine.persistence.index.keyed.query.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.engine.CompilationContextBase;
import org.solmerio.engine.persistence.index.keyed.query.error.ExpectedTypeNotFoundException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryLexer;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.keyed.query.tree.IQuery;

/**
 * Parser of the query language. Grammar (keywords case-insensitive, NOT
 * binds tighter than AND, AND tighter than OR):
 * 
 * <pre>
 * or         := and ("or" and)*
 * and        := unary ("and" unary)*
 * unary      := "not" unary | "(" or ")" | comparison
 * comparison := attribute ("=" | "&lt;" | "&gt;" | "&lt;=" | "&gt;=" | "like" | "~") value
 *             | attribute "in" ("[" | "(") value ("," value)* ("]" | ")")
 * </pre>
 * 
 * Values are compared case-insensitively; dates and numbers by their order;
 * in LIKE patterns, * matches any text. The empty query matches everything.
 */
public class QueryParser {

	/** The tokens. */
	private final List<QueryToken> tokens;

	/** Index of the next token. */
	private int index = 0;

	/** Constructor. */
	private QueryParser(List<QueryToken> tokens) {
		this.tokens = tokens;
	}

	/** Parses the query after the preprocessor rewrote its tokens. */
	public static IQuery parse(String query, IQueryPreprocessor preprocessor) throws QueryParsingException {
		List<QueryToken> tokens = preprocessor.preprocessQuery(QueryLexer.tokenize(query));
		if (tokens.isEmpty()) {
			return new MatchAll();
		}
		QueryParser parser = new QueryParser(tokens);
		IQuery result = parser.parseOr();
		if (parser.index < tokens.size()) {
			throw new QueryParsingException("Unexpected token", tokens.get(parser.index));
		}
		return result;
	}

	/** Returns the next token without consuming it, <code>null</code> at the end. */
	private QueryToken peek() {
		if (index >= tokens.size()) {
			return null;
		}
		return tokens.get(index);
	}

	/** Returns whether the next token is of the type. */
	private boolean at(EQueryTokenType type) {
		return peek() != null && peek().getType() == type;
	}

	/** Consumes the next token, which must be of the type. */
	private QueryToken expect(EQueryTokenType type) throws QueryParsingException {
		QueryToken token = peek();
		if (token == null) {
			throw new QueryParsingException("Unexpected end of query, expected " + type);
		}
		if (token.getType() != type) {
			throw new ExpectedTypeNotFoundException(type, token);
		}
		index++;
		return token;
	}

	/** Parses disjunctions. */
	private IQuery parseOr() throws QueryParsingException {
		IQuery left = parseAnd();
		while (at(EQueryTokenType.OR)) {
			index++;
			left = new Junction(left, parseAnd(), false);
		}
		return left;
	}

	/** Parses conjunctions. */
	private IQuery parseAnd() throws QueryParsingException {
		IQuery left = parseUnary();
		while (at(EQueryTokenType.AND)) {
			index++;
			left = new Junction(left, parseUnary(), true);
		}
		return left;
	}

	/** Parses negations, braces and comparisons. */
	private IQuery parseUnary() throws QueryParsingException {
		if (at(EQueryTokenType.NOT)) {
			index++;
			return new Negation(parseUnary());
		}
		if (at(EQueryTokenType.PAREN_OPEN)) {
			index++;
			IQuery inner = parseOr();
			expect(EQueryTokenType.PAREN_CLOSE);
			return inner;
		}
		String attribute = expect(EQueryTokenType.LITERAL).getText();
		QueryToken operator = peek();
		if (operator == null) {
			throw new QueryParsingException("Unexpected end of query after attribute " + attribute);
		}
		index++;
		switch (operator.getType()) {
		case IN:
			return parseIn(attribute);
		case EQUALS:
		case SMALLER_THAN:
		case GREATER_THAN:
		case SMALLER_THAN_OR_EQUAL:
		case GREATER_THAN_OR_EQUAL:
		case LIKE:
			return new Comparison(attribute, operator.getType(), List.of(expect(EQueryTokenType.LITERAL).getText()));
		default:
			throw new QueryParsingException("Expected a comparison after attribute " + attribute, operator);
		}
	}

	/** Parses the value list of an IN comparison. */
	private IQuery parseIn(String attribute) throws QueryParsingException {
		boolean bracket = at(EQueryTokenType.BRACKET_OPEN);
		expect(bracket ? EQueryTokenType.BRACKET_OPEN : EQueryTokenType.PAREN_OPEN);
		List<String> values = new ArrayList<>();
		values.add(expect(EQueryTokenType.LITERAL).getText());
		while (at(EQueryTokenType.COMMA)) {
			index++;
			values.add(expect(EQueryTokenType.LITERAL).getText());
		}
		expect(bracket ? EQueryTokenType.BRACKET_CLOSE : EQueryTokenType.PAREN_CLOSE);
		return new Comparison(attribute, EQueryTokenType.IN, values);
	}

	/** The empty query. */
	private static class MatchAll implements IQuery {

		/** {@inheritDoc} */
		@Override
		public <T> Predicate<T> compile(CompilationContextBase<T> context) {
			return object -> true;
		}
	}

	/** AND or OR of two queries. */
	private static class Junction implements IQuery {

		/** The left query. */
		private final IQuery left;

		/** The right query. */
		private final IQuery right;

		/** Whether this is an AND (else an OR). */
		private final boolean and;

		/** Constructor. */
		public Junction(IQuery left, IQuery right, boolean and) {
			this.left = left;
			this.right = right;
			this.and = and;
		}

		/** {@inheritDoc} */
		@Override
		public <T> Predicate<T> compile(CompilationContextBase<T> context) throws QueryCompilationException {
			Predicate<T> leftFilter = left.compile(context);
			Predicate<T> rightFilter = right.compile(context);
			if (and) {
				return leftFilter.and(rightFilter);
			}
			return leftFilter.or(rightFilter);
		}
	}

	/** NOT of a query. */
	private static class Negation implements IQuery {

		/** The negated query. */
		private final IQuery inner;

		/** Constructor. */
		public Negation(IQuery inner) {
			this.inner = inner;
		}

		/** {@inheritDoc} */
		@Override
		public <T> Predicate<T> compile(CompilationContextBase<T> context) throws QueryCompilationException {
			return inner.compile(context).negate();
		}
	}

	/** Comparison of an attribute with values. */
	private static class Comparison implements IQuery {

		/** The attribute. */
		private final String attribute;

		/** The operator. */
		private final EQueryTokenType operator;

		/** The values (one but for IN). */
		private final List<String> values;

		/** Constructor. */
		public Comparison(String attribute, EQueryTokenType operator, List<String> values) {
			this.attribute = attribute;
			this.operator = operator;
			this.values = values;
		}

		/** {@inheritDoc} */
		@Override
		public <T> Predicate<T> compile(CompilationContextBase<T> context) throws QueryCompilationException {
			EKeyedObjectType type = context.getAttributeType(attribute);
			if (type == null) {
				throw new QueryCompilationException("Unknown attribute: " + attribute);
			}
			String exactValue = null;
			if (operator == EQueryTokenType.EQUALS) {
				exactValue = values.get(0);
			}
			Function<T, String> accessor = context.getAttributeAccessor(attribute, exactValue);
			Predicate<String> test = createTest();
			return object -> {
				String value = accessor.apply(object);
				return value != null && test.test(value);
			};
		}

		/** Returns the test of a present attribute value. */
		private Predicate<String> createTest() {
			String first = values.get(0);
			switch (operator) {
			case IN:
				return value -> values.stream().anyMatch(value::equalsIgnoreCase);
			case LIKE:
				String regex = Pattern.quote(first.toLowerCase(Locale.ROOT)).replace("*", "\\E.*\\Q");
				Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
				return value -> pattern.matcher(value.toLowerCase(Locale.ROOT)).matches();
			case SMALLER_THAN:
				return value -> compare(value, first) < 0;
			case GREATER_THAN:
				return value -> compare(value, first) > 0;
			case SMALLER_THAN_OR_EQUAL:
				return value -> compare(value, first) <= 0;
			case GREATER_THAN_OR_EQUAL:
				return value -> compare(value, first) >= 0;
			default:
				return value -> value.equalsIgnoreCase(first);
			}
		}

		/** Compares values as numbers if both are, else as text (ISO dates sort as text). */
		private static int compare(String value, String other) {
			try {
				return Double.compare(Double.parseDouble(value), Double.parseDouble(other));
			} catch (NumberFormatException e) {
				return value.compareToIgnoreCase(other);
			}
		}
	}
}
