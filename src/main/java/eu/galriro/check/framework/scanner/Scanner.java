package eu.galriro.check.framework.scanner;

/**
 * The scanner of all languages: splits a text into tokens by the tables of the language's
 * {@link Lexicon}. Whitespace is skipped; comments, literals, keywords, identifiers, operators and
 * delimiters become tokens.
 */
public class Scanner implements ILenientScanner {

	/** Operators and delimiters, longest first for each start, with their types. */
	private static final Object[][] OPERATORS = { { "===", ETokenType.EQEQEQ }, { "!==", ETokenType.NOTEQEQ },
			{ "**=", ETokenType.POWEREQ }, { "<<=", ETokenType.LSHIFT }, { "==", ETokenType.EQEQ },
			{ "!=", ETokenType.NOTEQ }, { "<>", ETokenType.NOTEQ }, { "~=", ETokenType.NOTEQ },
			{ "=>", ETokenType.EQGT }, { "->", ETokenType.ARROW }, { "++", ETokenType.PLUSPLUS },
			{ "--", ETokenType.MINUSMINUS }, { "+=", ETokenType.PLUSEQ }, { "-=", ETokenType.MINUSEQ },
			{ "*=", ETokenType.MULTEQ }, { "/=", ETokenType.DIVEQ }, { "%=", ETokenType.MODEQ },
			{ "&=", ETokenType.ANDEQ }, { "|=", ETokenType.OREQ }, { "^=", ETokenType.XOREQ },
			{ "<<", ETokenType.LSHIFT }, { ">>", ETokenType.RSHIFT }, { "<=", ETokenType.LTEQ },
			{ ">=", ETokenType.GTEQ }, { "&&", ETokenType.ANDAND }, { "||", ETokenType.OROR },
			{ "::", ETokenType.SCOPE }, { ":=", ETokenType.ASSIGNMENT }, { "**", ETokenType.POWER },
			{ "=", ETokenType.EQ }, { "<", ETokenType.LT }, { ">", ETokenType.GT }, { "!", ETokenType.NOT },
			{ "~", ETokenType.COMP }, { "&", ETokenType.AND }, { "|", ETokenType.OR }, { "^", ETokenType.XOR },
			{ "+", ETokenType.PLUS }, { "-", ETokenType.MINUS }, { "*", ETokenType.MULT }, { "/", ETokenType.DIV },
			{ "%", ETokenType.MOD }, { "?", ETokenType.QUESTION }, { "@", ETokenType.AT_OPERATOR },
			{ ":", ETokenType.COLON }, { ";", ETokenType.SEMICOLON }, { ",", ETokenType.COMMA },
			{ ".", ETokenType.DOT }, { "(", ETokenType.LPAREN }, { ")", ETokenType.RPAREN },
			{ "[", ETokenType.LBRACK }, { "]", ETokenType.RBRACK }, { "{", ETokenType.LBRACE },
			{ "}", ETokenType.RBRACE } };

	/** The language. */
	private final ELanguage language;

	/** The tables of the language. */
	private final Lexicon lexicon;

	/** The text. */
	private final String text;

	/** The origin id given to the tokens. */
	private final String originId;

	/** The current offset. */
	private int position = 0;

	/** The current 0-based line. */
	private int line = 0;

	/** The type of the last token, used to tell MATLAB's transpose from a string quote. */
	private ETokenType lastType = null;

	/** Constructor. */
	public Scanner(ELanguage language, String text, String originId) {
		this.language = language;
		this.lexicon = Lexicon.of(language);
		this.text = text;
		this.originId = originId;
	}

	/** {@inheritDoc} */
	@Override
	public IToken getNextToken() {
		IToken token = scan();
		lastType = token.getType();
		return token;
	}

	/** Scans the next token. */
	private IToken scan() {
		skipWhitespace();
		if (position >= text.length()) {
			return new Token(language, ETokenType.EOF, text.length(), line, "", originId);
		}
		switch (language) {
		case TEXT:
		case NL_REQUIREMENTS:
		case NL_TESTS:
			return create(ETokenType.WORD, position + runLength());
		case JAVADOC:
			return scanJavaDoc();
		case LINE:
			return create(ETokenType.LINE, lineEnd(position));
		default:
			return scanCode();
		}
	}

	/**
	 * Scans the next token of JavaDoc: block tags (<code>@param</code>), inline tag starts
	 * (<code>{@literal {@link}</code>), braces and words.
	 */
	private IToken scanJavaDoc() {
		char c = text.charAt(position);
		if (c == '{' && position + 1 < text.length() && text.charAt(position + 1) == '@') {
			return create(ETokenType.JAVADOC_INLINE_TAG, position + 1 + tagLength(position + 1));
		}
		if (c == '{') {
			return create(ETokenType.LBRACE, position + 1);
		}
		if (c == '}') {
			return create(ETokenType.RBRACE, position + 1);
		}
		if (c == '@' && tagLength(position) > 1) {
			return create(ETokenType.JAVADOC_TAG, position + tagLength(position));
		}
		int end = position;
		while (end < text.length() && !Character.isWhitespace(text.charAt(end)) && text.charAt(end) != '{'
				&& text.charAt(end) != '}') {
			end++;
		}
		return create(ETokenType.WORD, end);
	}

	/** Returns the length of the tag ('@' and letters) at the offset. */
	private int tagLength(int offset) {
		int end = offset + 1;
		while (end < text.length() && Character.isLetter(text.charAt(end))) {
			end++;
		}
		return end - offset;
	}

	/** Scans the next token of a programming language. */
	private IToken scanCode() {
		char c = text.charAt(position);
		boolean lineStart = atLineStart();
		if (language == ELanguage.ABAP && c == '*' && (position == 0 || isNewline(text.charAt(position - 1)))) {
			return create(ETokenType.END_OF_LINE_COMMENT, lineEnd(position));
		}
		if (lexicon.preprocessor && c == '#' && lineStart) {
			int end = position;
			while (true) {
				end = lineEnd(end);
				if (end > position && text.charAt(end - 1) == '\\' && end < text.length()) {
					end = skipNewline(end);
					continue;
				}
				break;
			}
			String directive = text.substring(position, end).replaceAll("^#\\s*", "#");
			return create(directive.startsWith("#include") ? ETokenType.PREPROCESSOR_INCLUDE
					: ETokenType.PREPROCESSOR_DIRECTIVE, end);
		}
		for (int i = 0; i < lexicon.blockComments.length; i += 2) {
			if (startsWithIgnoreCase(lexicon.blockComments[i])) {
				int end = text.indexOf(lexicon.blockComments[i + 1], position + lexicon.blockComments[i].length());
				end = end < 0 ? text.length() : end + lexicon.blockComments[i + 1].length();
				return create(isDocumentation() ? ETokenType.DOCUMENTATION_COMMENT : ETokenType.TRADITIONAL_COMMENT,
						end);
			}
		}
		for (String start : lexicon.lineComments) {
			if (startsWithIgnoreCase(start)) {
				return create(isDocumentation() ? ETokenType.DOCUMENTATION_COMMENT : ETokenType.END_OF_LINE_COMMENT,
						lineEnd(position));
			}
		}
		if (Character.isDigit(c) || (c == '.' && position + 1 < text.length()
				&& Character.isDigit(text.charAt(position + 1)))) {
			return scanNumber();
		}
		if (c == lexicon.characterQuote) {
			return scanQuoted(c, ETokenType.CHARACTER_LITERAL);
		}
		if (lexicon.stringQuotes.indexOf(c) >= 0 && !isTranspose(c)) {
			return scanQuoted(c, ETokenType.STRING_LITERAL);
		}
		if (isIdentifierStart(c)) {
			int end = position + 1;
			while (end < text.length() && isIdentifierPart(text.charAt(end))
					&& !(text.charAt(end) == '-' && text.startsWith("->", end))) {
				end++;
			}
			return create(lexicon.wordType(text.substring(position, end), language), end);
		}
		if (language == ELanguage.MAGIK && (c == '$' || text.startsWith("<<", position))) {
			// Magik: "$" ends a chunk of code, "<<" assigns
			return c == '$' ? create(ETokenType.TERMINATE, position + 1) : create(ETokenType.ASSIGN, position + 2);
		}
		for (Object[] operator : OPERATORS) {
			if (text.startsWith((String) operator[0], position)) {
				return create((ETokenType) operator[1], position + ((String) operator[0]).length());
			}
		}
		return create(ETokenType.ILLEGAL_CHARACTER, position + 1);
	}

	/** Scans a number literal. */
	private IToken scanNumber() {
		int end = position;
		boolean floating = false;
		if (text.startsWith("0x", position) || text.startsWith("0X", position)) {
			end += 2;
			while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) {
				end++;
			}
			return create(ETokenType.INTEGER_LITERAL, end);
		}
		while (end < text.length()) {
			char c = text.charAt(end);
			if (c == '.' && !floating && end + 1 < text.length() && Character.isDigit(text.charAt(end + 1))) {
				floating = true;
			} else if ((c == 'e' || c == 'E') && end + 1 < text.length()
					&& (Character.isDigit(text.charAt(end + 1)) || "+-".indexOf(text.charAt(end + 1)) >= 0)) {
				floating = true;
				end++;
			} else if (!Character.isLetterOrDigit(c) && c != '_') {
				break;
			} else if ("fFdD".indexOf(c) >= 0) {
				floating = true;
			}
			end++;
		}
		return create(floating ? ETokenType.FLOATING_POINT_LITERAL : ETokenType.INTEGER_LITERAL, end);
	}

	/** Scans a quoted literal; Python's triple quotes are taken whole. */
	private IToken scanQuoted(char quote, ETokenType type) {
		String triple = "" + quote + quote + quote;
		if (language == ELanguage.PYTHON && text.startsWith(triple, position)) {
			int end = text.indexOf(triple, position + 3);
			return create(type, end < 0 ? text.length() : end + 3);
		}
		boolean multiline = quote == '`' || language == ELanguage.MAGIK;
		int end = position + 1;
		while (end < text.length()) {
			char c = text.charAt(end);
			if (c == '\\' && language != ELanguage.ABAP && language != ELanguage.VB) {
				end += 2;
				continue;
			}
			if (c == quote) {
				if (end + 1 < text.length() && text.charAt(end + 1) == quote && doublesQuotes()) {
					end += 2;
					continue;
				}
				return create(type, end + 1);
			}
			if (isNewline(c) && !multiline) {
				break;
			}
			end++;
		}
		return create(ETokenType.UNTERMINATED_LITERAL, Math.min(end, text.length()));
	}

	/** Returns whether a doubled quote stands for one quote character inside a literal. */
	private boolean doublesQuotes() {
		return !language.isCLike() && language != ELanguage.PYTHON && language != ELanguage.JAVASCRIPT;
	}

	/** Returns whether a quote is MATLAB's transpose operator rather than a string start. */
	private boolean isTranspose(char c) {
		return language == ELanguage.MATLAB && c == '\'' && (lastType == ETokenType.IDENTIFIER
				|| lastType == ETokenType.RPAREN || lastType == ETokenType.RBRACK) && position > 0
				&& !Character.isWhitespace(text.charAt(position - 1));
	}

	/** Returns whether the comment starting at the position is a documentation comment. */
	private boolean isDocumentation() {
		for (String start : lexicon.documentationComments) {
			if (text.startsWith(start, position) && !text.startsWith(start + "/", position)
					&& !(start.equals("/**") && text.startsWith("/**/", position))) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the text at the position starts with the given string, ignoring case. */
	private boolean startsWithIgnoreCase(String start) {
		return text.regionMatches(true, position, start, 0, start.length());
	}

	/** Returns whether the given character starts an identifier. */
	private boolean isIdentifierStart(char c) {
		return Character.isLetter(c) || c == '_' || (c != '-' && c != '/'
				&& lexicon.identifierCharacters.indexOf(c) >= 0 && c != '.' && c != ':');
	}

	/** Returns whether the given character continues an identifier. */
	private boolean isIdentifierPart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || lexicon.identifierCharacters.indexOf(c) >= 0;
	}

	/** Returns whether only whitespace precedes the position on its line. */
	private boolean atLineStart() {
		for (int i = position - 1; i >= 0; i--) {
			char c = text.charAt(i);
			if (isNewline(c)) {
				return true;
			}
			if (!Character.isWhitespace(c)) {
				return false;
			}
		}
		return true;
	}

	/** Returns the length of the run of non-whitespace characters at the position. */
	private int runLength() {
		int end = position;
		while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
			end++;
		}
		return end - position;
	}

	/** Returns the offset of the line end at or after the given offset. */
	private int lineEnd(int offset) {
		int end = offset;
		while (end < text.length() && !isNewline(text.charAt(end))) {
			end++;
		}
		return end;
	}

	/** Returns the offset after the line break at the given offset. */
	private int skipNewline(int offset) {
		if (text.startsWith("\r\n", offset)) {
			return offset + 2;
		}
		return offset + 1;
	}

	/** Returns whether the character breaks a line. */
	private static boolean isNewline(char c) {
		return c == '\n' || c == '\r';
	}

	/** Skips whitespace and counts the lines passed. */
	private void skipWhitespace() {
		while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
			advance(position + 1);
		}
	}

	/** Moves the position to the given offset, counting the lines passed. */
	private void advance(int end) {
		for (int i = position; i < end; i++) {
			char c = text.charAt(i);
			if (c == '\n' || (c == '\r' && (i + 1 >= text.length() || text.charAt(i + 1) != '\n'))) {
				line++;
			}
		}
		position = end;
	}

	/** Creates the token from the position to the given end and moves behind it. */
	private IToken create(ETokenType type, int end) {
		IToken token = new Token(language, type, position, line, text.substring(position, end), originId);
		advance(end);
		return token;
	}
}
