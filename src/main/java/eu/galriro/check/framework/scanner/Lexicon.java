package eu.galriro.check.framework.scanner;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The lexical tables of one language: its keywords, comment delimiters and literal quotes, as read
 * by the {@link Scanner}.
 */
/* package */class Lexicon {

	/** Keywords of C and the languages that share its core. */
	private static final String C_KEYWORDS = "auto break case char const continue default do double else enum extern float for goto if inline int long register return short signed sizeof static struct switch typedef union unsigned void volatile while";

	/** Keywords of C++ beyond {@link #C_KEYWORDS}. */
	private static final String CPP_KEYWORDS = "bool catch class delete friend namespace new operator private protected public template this throw try typeid typename using virtual";

	/** Keywords of Java. */
	private static final String JAVA_KEYWORDS = "abstract assert boolean break byte case catch char class const continue default do double else enum extends final finally float for goto if implements import instanceof int interface long native new package private protected public return short static super switch synchronized this throw throws transient try void volatile while var";

	/** Keywords of C#. */
	private static final String CS_KEYWORDS = "abstract as async await base bool break byte case catch char checked class const continue decimal default delegate do double else enum event explicit extern finally fixed float for foreach get goto if implicit in int interface internal is lock long namespace new object operator out override params private protected public readonly ref return sbyte sealed set short sizeof stackalloc static string struct switch this throw try typeof uint ulong unchecked unsafe ushort using var virtual void volatile while yield";

	/** Keywords of JavaScript and TypeScript. */
	private static final String JS_KEYWORDS = "async await break case catch class const continue debugger default delete do else export extends finally for from function if implements import in instanceof interface let new private protected public return static super switch this throw try typeof var void while with yield";

	/** Keywords of ABAP. */
	private static final String ABAP_KEYWORDS = "call case class class-data constants create cursor data dataset delete do else elseif endcase endclass enddo endform endfunction endif endloop endmethod endmodule endtry endwhile exec form found from function generate get if implementation import include inheriting insert interface loop method methods modify module open parameters perform pool program read ref report select sql statics structure submit to transaction try type types update value when while";

	/** Keywords of Visual Basic. */
	private static final String VB_KEYWORDS = "as boolean byte byval byref call case catch char class const date decimal delegate dim do double each else elseif end enum event exit finally for friend function get handles if implements imports in inherits integer interface is let long loop module namespace new next object of private property protected public readonly return select set short single static string structure sub then throw to try until using when while with";

	/** Keywords of Magik, without their leading underscore. */
	private static final String MAGIK_KEYWORDS = "abstract block catch constant dynamic else elif endblock endcatch endif endloop endmethod endproc endprotect endtry finally for global handling if import iter local loop method over package private proc protect protection return self super then throw try when while";

	/** Keywords of Python. */
	private static final String PYTHON_KEYWORDS = "and as assert async await break class continue def del elif else except finally for from global if import in is lambda nonlocal not or pass raise return try while with yield";

	/** Keywords of PHP. */
	private static final String PHP_KEYWORDS = "abstract and as break case catch class const continue default do echo else elseif extends final finally for foreach function global if implements include interface namespace new or private protected public require return static switch this throw try use var while";

	/** Keywords of IEC 61131-3 structured text. */
	private static final String IEC_KEYWORDS = "and by case do else elsif end_case end_for end_function end_function_block end_if end_program end_repeat end_struct end_type end_var end_while exit for function function_block if not of or program repeat return struct then to type until var var_input var_output var_in_out var_global var_external var_temp while xor algorithm end_algorithm algorithm_block end_algorithm_block";

	/** Keywords of PL/SQL and SQL dialects. */
	private static final String SQL_KEYWORDS = "and as begin body by case create cursor declare delete else elsif end exception exec for from function if in insert into is loop not or package procedure return select then type update values when where while with";

	/** Keywords of MATLAB. */
	private static final String MATLAB_KEYWORDS = "break case catch classdef continue else elseif end for function global if methods otherwise parfor persistent properties return switch try while";

	/** The tables by language. */
	private static final Map<ELanguage, Lexicon> LEXICONS = new EnumMap<>(ELanguage.class);

	/** The keywords (lower case for case-insensitive languages). */
	/* package */final Set<String> keywords = new HashSet<>();

	/** The starts of comments that reach to the end of the line. */
	/* package */String[] lineComments = {};

	/** The starts and ends of block comments, in pairs. */
	/* package */String[] blockComments = {};

	/** The starts of comments that are documentation comments. */
	/* package */String[] documentationComments = {};

	/** The characters that quote string literals. */
	/* package */String stringQuotes = "\"";

	/** The character that quotes character literals, or 0. */
	/* package */char characterQuote = 0;

	/** Whether lines starting with '#' are preprocessor directives. */
	/* package */boolean preprocessor = false;

	/** Characters beside letters, digits and '_' that identifiers may contain. */
	/* package */String identifierCharacters = "";

	/** The words standing for <code>null</code>. */
	/* package */Set<String> nullWords = new HashSet<>(Arrays.asList("null"));

	/** Constructor. */
	private Lexicon(ELanguage language) {
		switch (language) {
		case JAVA:
		case GROOVY:
		case GOSU:
		case XTEND:
		case KOTLIN:
			cLike(JAVA_KEYWORDS + " def in is fun val object when uses property");
			characterQuote = language == ELanguage.JAVA || language == ELanguage.KOTLIN ? '\'' : 0;
			stringQuotes = characterQuote == 0 ? "\"'" : "\"";
			identifierCharacters = "$";
			break;
		case CPP:
		case OPEN_CL:
			cLike(C_KEYWORDS + " " + CPP_KEYWORDS + " __kernel kernel __global __local asm __asm");
			characterQuote = '\'';
			preprocessor = true;
			nullWords.add("nullptr");
			nullWords.add("NULL");
			break;
		case CS:
			cLike(CS_KEYWORDS);
			characterQuote = '\'';
			preprocessor = true;
			documentationComments = new String[] { "///", "/**" };
			identifierCharacters = "@";
			break;
		case JAVASCRIPT:
			cLike(JS_KEYWORDS);
			stringQuotes = "\"'`";
			identifierCharacters = "$";
			nullWords.add("undefined");
			break;
		case PHP:
			cLike(PHP_KEYWORDS);
			lineComments = new String[] { "//", "#" };
			stringQuotes = "\"'";
			identifierCharacters = "$";
			break;
		case RUST:
		case SWIFT:
			cLike("as break const continue crate else enum extern fn for if impl in let loop match mod move mut pub ref return self static struct super trait type unsafe use where while class func import init protocol var guard switch case default");
			nullWords.add("nil");
			break;
		case ABAP:
			keywords(ABAP_KEYWORDS);
			lineComments = new String[] { "\"" };
			stringQuotes = "'`|";
			identifierCharacters = "/-~";
			nullWords.clear();
			break;
		case VB:
			keywords(VB_KEYWORDS);
			lineComments = new String[] { "'", "rem " };
			nullWords = new HashSet<>(Arrays.asList("nothing"));
			break;
		case MAGIK:
			keywords(MAGIK_KEYWORDS);
			lineComments = new String[] { "##", "#" };
			documentationComments = new String[] { "##" };
			stringQuotes = "\"";
			identifierCharacters = "?!";
			nullWords = new HashSet<>(Arrays.asList("_unset"));
			break;
		case PYTHON:
			keywords(PYTHON_KEYWORDS);
			lineComments = new String[] { "#" };
			stringQuotes = "\"'";
			nullWords = new HashSet<>(Arrays.asList("None"));
			break;
		case IEC61131:
			keywords(IEC_KEYWORDS);
			lineComments = new String[] { "//" };
			blockComments = new String[] { "(*", "*)", "/*", "*/" };
			stringQuotes = "'\"";
			nullWords.clear();
			break;
		case PLSQL:
		case SQLSCRIPT:
		case ADA:
		case DELPHI:
		case COBOL:
		case FORTRAN:
		case OSCRIPT:
			keywords(SQL_KEYWORDS + " procedure function program module subroutine begin end record");
			lineComments = new String[] { "--", "//", "!" };
			blockComments = new String[] { "/*", "*/", "{", "}", "(*", "*)" };
			stringQuotes = "'\"";
			break;
		case MATLAB:
			keywords(MATLAB_KEYWORDS);
			lineComments = new String[] { "%" };
			blockComments = new String[] { "%{", "%}" };
			stringQuotes = "\"'";
			nullWords.clear();
			break;
		case XML:
		case HANA_VIEW:
		case SIMULINK:
			blockComments = new String[] { "<!--", "-->" };
			stringQuotes = "\"'";
			identifierCharacters = "-:.";
			nullWords.clear();
			break;
		default:
			nullWords.clear();
			break;
		}
	}

	/** Sets the tables of a language with C comments and the given keywords. */
	private void cLike(String keywordList) {
		keywords(keywordList);
		lineComments = new String[] { "//" };
		blockComments = new String[] { "/*", "*/" };
		documentationComments = new String[] { "/**" };
	}

	/** Adds the given space-separated keywords. */
	private void keywords(String keywordList) {
		keywords.addAll(Arrays.asList(keywordList.split(" ")));
	}

	/** Returns the tables of the given language. */
	/* package */static synchronized Lexicon of(ELanguage language) {
		return LEXICONS.computeIfAbsent(language, Lexicon::new);
	}

	/**
	 * Returns the token type of the given word: a keyword type, a literal type, or
	 * {@link ETokenType#IDENTIFIER}.
	 */
	/* package */ETokenType wordType(String word, ELanguage language) {
		String key = language.isCaseSensitive() ? word : word.toLowerCase(Locale.ROOT);
		if (language == ELanguage.MAGIK && key.startsWith("_")) {
			if (key.equals("_true") || key.equals("_false") || key.equals("_maybe")) {
				return ETokenType.BOOLEAN_LITERAL;
			}
			if (nullWords.contains(key)) {
				return ETokenType.NULL_LITERAL;
			}
			key = key.substring(1);
		} else if (language == ELanguage.MAGIK) {
			return ETokenType.IDENTIFIER;
		}
		if (key.equals("true") || key.equals("false")) {
			return ETokenType.BOOLEAN_LITERAL;
		}
		if (nullWords.contains(key)) {
			return ETokenType.NULL_LITERAL;
		}
		if (!keywords.contains(key)) {
			return ETokenType.IDENTIFIER;
		}
		String name = key.toUpperCase(Locale.ROOT).replace('-', '_');
		if (name.equals("ENDFUNCTION") && language == ELanguage.IEC61131) {
			name = "END_FUNCTION";
		}
		try {
			ETokenType type = ETokenType.valueOf(name);
			if (type.isKeyword() || type.isOperator()) {
				return type;
			}
		} catch (IllegalArgumentException e) {
			// a keyword without a type of its own is scanned as identifier below
		}
		return ETokenType.IDENTIFIER;
	}
}
