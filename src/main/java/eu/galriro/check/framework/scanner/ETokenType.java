package eu.galriro.check.framework.scanner;

import java.util.EnumSet;

/**
 * The types of tokens the scanners create. Each type belongs to one {@link ETokenClass}. Keyword
 * types are named after the upper-case keyword text, so a scanner finds the type of a keyword by
 * its text.
 */
public enum ETokenType {

	/** Keywords. */
	ABSTRACT, ALGORITHM, AS, ASSERT, ASSIGN, ASYNC, AUTO, AWAIT, BEGIN, BOOL, BOOLEAN, BREAK, BY, BYTE, CALL, CASE,
	/** Keywords. */
	CATCH, CHAR, CLASS, CLASS_DATA, CONST, CONSTANTS, CONTINUE, CREATE, CURSOR, DATA, DATASET, DECIMAL, DECLARE,
	/** Keywords. */
	DEF, DEFAULT, DELEGATE, DELETE, DIVISION, DO, DOUBLE, EACH, ELIF, ELSE, ELSEIF, ELSIF, END, ENDCASE, ENDCLASS,
	/** Keywords. */
	ENDDO, ENDFORM, ENDFUNCTION, ENDIF, ENDLOOP, ENDMETHOD, ENDMODULE, ENDPROC, ENDTRY, ENDWHILE, END_ALGORITHM,
	/** Keywords. */
	END_ALGORITHM_BLOCK, END_FOR, END_FUNCTION, END_FUNCTION_BLOCK, END_IF, END_PROGRAM, END_WHILE, ENUM, EVENT,
	/** Keywords. */
	EXEC, EXPORT, EXTENDS, EXTERN, FINAL, FINALLY, FLOAT, FOR, FOREACH, FORM, FOUND, FROM, FUNCTION, FUNCTION_BLOCK,
	/** Keywords. */
	GENERATE, GET, GOTO, IF, IMPLEMENTATION, IMPLEMENTS, IMPORT, IMPORTS, IN, INCLUDE, INHERITING, INHERITS, INLINE,
	/** Keywords. */
	INSERT, INT,
	/** Keywords. */
	INTERFACE, INTERNAL, IS, LAMBDA, LET, LONG, LOOP, LOWER, METHOD, METHODS, MODIFY, MODULE, NAMESPACE, NATIVE,
	/** Keywords. */
	NEW, OBJECT, OPEN, OVERRIDE, PACKAGE, PARAMETER, PARAMETERS, PERFORM, POOL, PRIVATE, PROC, PROCEDURE, PROGRAM,
	/** Keywords. */
	PROTECTED, PUBLIC, READ, READONLY, REF, REGISTER, REPORT, RETURN, SBYTE, SELECT, SHORT, SIGNED, SIZEOF, SQL,
	/** Keywords. */
	STATIC, STATICS, STRING, STRUCT, STRUCTURE, SUB, SUBMIT, SUBROUTINE, SUPER, SWITCH, SYNCHRONIZED, TEMPLATE,
	/** Keywords. */
	TERMINATE, THEN, THIS, THROW, THROWS, TIMES, TO, TRANSACTION, TRY, TYPE, TYPEDEF, TYPEOF, TYPES, UINT, ULONG, UNION,
	/** Keywords. */
	UNSIGNED, UPDATE, USE, USHORT, USING, VALUE, VAR, VIRTUAL, VOID, VOLATILE, WHEN, WHILE, WITH, YIELD,

	/** Identifiers. */
	IDENTIFIER(ETokenClass.IDENTIFIER),

	/** Literals. */
	BOOLEAN_LITERAL(ETokenClass.LITERAL), CHARACTER_LITERAL(ETokenClass.LITERAL),
	/** Literals. */
	CLASS_LITERAL(ETokenClass.LITERAL), FLOATING_POINT_LITERAL(ETokenClass.LITERAL),
	/** Literals. */
	INTEGER_LITERAL(ETokenClass.LITERAL), NULL_LITERAL(ETokenClass.LITERAL), STRING_LITERAL(ETokenClass.LITERAL),

	/** Operators. */
	AND(ETokenClass.OPERATOR), ANDAND(ETokenClass.OPERATOR), ANDEQ(ETokenClass.OPERATOR),
	/** Operators. */
	ARROW(ETokenClass.OPERATOR), ASSIGNMENT(ETokenClass.OPERATOR), COMP(ETokenClass.OPERATOR),
	/** Operators. */
	DIV(ETokenClass.OPERATOR), DIVEQ(ETokenClass.OPERATOR), EQ(ETokenClass.OPERATOR), EQEQ(ETokenClass.OPERATOR),
	/** Operators. */
	EQEQEQ(ETokenClass.OPERATOR), EQGT(ETokenClass.OPERATOR), EQUIV(ETokenClass.OPERATOR), GT(ETokenClass.OPERATOR),
	/** Operators. */
	GTEQ(ETokenClass.OPERATOR), LSHIFT(ETokenClass.OPERATOR), LT(ETokenClass.OPERATOR), LTEQ(ETokenClass.OPERATOR),
	/** Operators. */
	MINUS(ETokenClass.OPERATOR), MINUSEQ(ETokenClass.OPERATOR), MINUSMINUS(ETokenClass.OPERATOR),
	/** Operators. */
	MOD(ETokenClass.OPERATOR), MODEQ(ETokenClass.OPERATOR), MULT(ETokenClass.OPERATOR), MULTEQ(ETokenClass.OPERATOR),
	/** Operators. */
	NOT(ETokenClass.OPERATOR), NOTEQ(ETokenClass.OPERATOR), NOTEQEQ(ETokenClass.OPERATOR), OR(ETokenClass.OPERATOR),
	/** Operators. */
	OREQ(ETokenClass.OPERATOR), OROR(ETokenClass.OPERATOR), PLUS(ETokenClass.OPERATOR), PLUSEQ(ETokenClass.OPERATOR),
	/** Operators. */
	PLUSPLUS(ETokenClass.OPERATOR), POWER(ETokenClass.OPERATOR), POWEREQ(ETokenClass.OPERATOR),
	/** Operators. */
	QUESTION(ETokenClass.OPERATOR), RSHIFT(ETokenClass.OPERATOR), SCOPE(ETokenClass.OPERATOR),
	/** Operators. */
	XOR(ETokenClass.OPERATOR), XOREQ(ETokenClass.OPERATOR), AT_OPERATOR(ETokenClass.OPERATOR),

	/** Delimiters. */
	COLON(ETokenClass.DELIMITER), COMMA(ETokenClass.DELIMITER), DOT(ETokenClass.DELIMITER),
	/** Delimiters. */
	LBRACE(ETokenClass.DELIMITER), LBRACK(ETokenClass.DELIMITER), LPAREN(ETokenClass.DELIMITER),
	/** Delimiters. */
	RBRACE(ETokenClass.DELIMITER), RBRACK(ETokenClass.DELIMITER), RPAREN(ETokenClass.DELIMITER),
	/** Delimiters. */
	SEMICOLON(ETokenClass.DELIMITER),

	/** Comments. */
	DOCUMENTATION_COMMENT(ETokenClass.COMMENT), END_OF_LINE_COMMENT(ETokenClass.COMMENT),
	/** Comments. */
	TRADITIONAL_COMMENT(ETokenClass.COMMENT),

	/** Tokens with a special meaning: preprocessor lines, tags in comments, words and lines of text. */
	PREPROCESSOR_DIRECTIVE(ETokenClass.SPECIAL), PREPROCESSOR_INCLUDE(ETokenClass.SPECIAL),
	/** Special tokens. */
	JAVADOC_TAG(ETokenClass.SPECIAL), JAVADOC_INLINE_TAG(ETokenClass.SPECIAL), WORD(ETokenClass.SPECIAL),
	/** Special tokens. */
	LINE(ETokenClass.SPECIAL), XML_TAG(ETokenClass.SPECIAL),

	/** Tokens that stand for no text: line ends of line-based languages and the end of the input. */
	EOL(ETokenClass.SYNTHETIC), EOF(ETokenClass.SYNTHETIC),

	/** Characters that no rule of the language recognises. */
	ILLEGAL_CHARACTER(ETokenClass.ERROR), UNTERMINATED_LITERAL(ETokenClass.ERROR),

	/** Keywords added later (the ordinals are stored with token data, so new types go at the end). */
	FILTER;

	/** The class of this token type. */
	private final ETokenClass tokenClass;

	/** Constructor for keywords. */
	private ETokenType() {
		this(ETokenClass.KEYWORD);
	}

	/** Constructor. */
	private ETokenType(ETokenClass tokenClass) {
		this.tokenClass = tokenClass;
	}

	/** Returns the class of this token type. */
	public ETokenClass getTokenClass() {
		return tokenClass;
	}

	/** Returns whether this type is an identifier. */
	public boolean isIdentifier() {
		return tokenClass == ETokenClass.IDENTIFIER;
	}

	/** Returns whether this type is a keyword. */
	public boolean isKeyword() {
		return tokenClass == ETokenClass.KEYWORD;
	}

	/** Returns whether this type is a literal. */
	public boolean isLiteral() {
		return tokenClass == ETokenClass.LITERAL;
	}

	/** Returns whether this type is an operator. */
	public boolean isOperator() {
		return tokenClass == ETokenClass.OPERATOR;
	}

	/** Returns all token types of the given class. */
	public static EnumSet<ETokenType> getTokenTypesByClass(ETokenClass tokenClass) {
		EnumSet<ETokenType> result = EnumSet.noneOf(ETokenType.class);
		for (ETokenType type : values()) {
			if (type.tokenClass == tokenClass) {
				result.add(type);
			}
		}
		return result;
	}

	/** The classes of token types. */
	public static enum ETokenClass {

		/** Reserved words of a language. */
		KEYWORD,

		/** Names. */
		IDENTIFIER,

		/** Literal values. */
		LITERAL,

		/** Operators. */
		OPERATOR,

		/** Delimiters such as parentheses, braces and separators. */
		DELIMITER,

		/** Comments. */
		COMMENT,

		/** Tokens with a special meaning. */
		SPECIAL,

		/** Tokens the scanner adds that stand for no text. */
		SYNTHETIC,

		/** Text no rule of the language recognises. */
		ERROR
	}
}
