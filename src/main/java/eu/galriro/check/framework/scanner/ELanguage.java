package eu.galriro.check.framework.scanner;

import java.util.Locale;

/**
 * The languages the scanners know, with their file extensions and case sensitivity.
 */
public enum ELanguage {

	/** Java. */
	JAVA("Java", true, ".java"),
	/** C and C++. */
	CPP("C/C++", true, ".c", ".cpp", ".cc", ".cxx", ".c++", ".h", ".hpp", ".hh", ".hxx", ".inl"),
	/** C#. */
	CS("C#", true, ".cs"),
	/** JavaScript and TypeScript. */
	JAVASCRIPT("JavaScript", true, ".js", ".jsx", ".mjs", ".ts", ".tsx"),
	/** ABAP. */
	ABAP("ABAP", false, ".abap"),
	/** Visual Basic. */
	VB("Visual Basic", false, ".vb", ".bas", ".cls", ".frm"),
	/** Magik. */
	MAGIK("Magik", true, ".magik"),
	/** Python. */
	PYTHON("Python", true, ".py"),
	/** PHP. */
	PHP("PHP", true, ".php"),
	/** Groovy. */
	GROOVY("Groovy", true, ".groovy", ".gradle"),
	/** IEC 61131-3 structured text. */
	IEC61131("IEC 61131-3 Structured Text", false, ".st", ".scl", ".iecst"),
	/** PL/SQL. */
	PLSQL("PL/SQL", false, ".sql", ".pls", ".pks", ".pkb", ".plsql"),
	/** SQLScript. */
	SQLSCRIPT("SQLScript", false, ".hdbprocedure", ".hdbfunction", ".sqlscript"),
	/** MATLAB. */
	MATLAB("MATLAB", true, ".m"),
	/** XML. */
	XML("XML", true, ".xml", ".xsd", ".xsl", ".csproj", ".config", ".architecture"),
	/** Simulink models. */
	SIMULINK("Simulink", true, ".mdl", ".slx"),
	/** SAP HANA views. */
	HANA_VIEW("HANA View", true, ".calculationview", ".analyticview", ".attributeview"),
	/** Gosu. */
	GOSU("Gosu", true, ".gs", ".gsx"),
	/** Xtend. */
	XTEND("Xtend", true, ".xtend"),
	/** Ada. */
	ADA("Ada", false, ".ada", ".adb", ".ads"),
	/** COBOL. */
	COBOL("COBOL", false, ".cbl", ".cob", ".cpy"),
	/** Kotlin. */
	KOTLIN("Kotlin", true, ".kt", ".kts"),
	/** OpenCL. */
	OPEN_CL("OpenCL", true, ".cl"),
	/** OScript. */
	OSCRIPT("OScript", false, ".osx", ".os"),
	/** Rust. */
	RUST("Rust", true, ".rs"),
	/** Swift. */
	SWIFT("Swift", true, ".swift"),
	/** Delphi. */
	DELPHI("Delphi", false, ".pas", ".dpr"),
	/** Fortran. */
	FORTRAN("Fortran", false, ".f", ".f90", ".f95", ".for"),
	/** JavaDoc comments. */
	JAVADOC("JavaDoc", true),
	/** Natural-language requirements. */
	NL_REQUIREMENTS("Requirements", false),
	/** Natural-language test descriptions. */
	NL_TESTS("Tests", false),
	/** Text: one token per word. */
	TEXT("Text", true, ".txt"),
	/** Lines: one token per line. */
	LINE("Line", true);

	/** The name shown to users. */
	private final String readableName;

	/** Whether identifiers and keywords are case sensitive. */
	private final boolean caseSensitive;

	/** The file extensions, lower case, with the dot. */
	private final String[] fileExtensions;

	/** Constructor. */
	private ELanguage(String readableName, boolean caseSensitive, String... fileExtensions) {
		this.readableName = readableName;
		this.caseSensitive = caseSensitive;
		this.fileExtensions = fileExtensions;
	}

	/** Returns the name shown to users. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns whether identifiers and keywords are case sensitive. */
	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	/** Returns the file extensions (lower case, without the dot). */
	public String[] getFileExtensions() {
		String[] extensions = new String[fileExtensions.length];
		for (int i = 0; i < extensions.length; i++) {
			extensions[i] = fileExtensions[i].substring(1);
		}
		return extensions;
	}

	/** Returns whether the language has the syntax of C (braces, semicolons, C comments). */
	public boolean isCLike() {
		switch (this) {
		case JAVA:
		case CPP:
		case CS:
		case JAVASCRIPT:
		case PHP:
		case GROOVY:
		case GOSU:
		case XTEND:
		case KOTLIN:
		case OPEN_CL:
		case RUST:
		case SWIFT:
			return true;
		default:
			return false;
		}
	}

	/** Creates a token of this language. */
	public IToken createToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		return new Token(this, type, offset, lineNumber, text, originId);
	}

	/**
	 * Returns the text of a comment of this language without its comment delimiters and without
	 * the leading stars of block comment lines.
	 */
	public String getCommentContent(String comment) {
		String content = comment.trim();
		for (String start : new String[] { "/**", "/*!", "/*", "///", "//", "(*", "<!--", "--", "#", "'", "\"", "%",
				"*" }) {
			if (content.startsWith(start)) {
				content = content.substring(start.length());
				break;
			}
		}
		for (String end : new String[] { "*/", "*)", "-->" }) {
			if (content.endsWith(end)) {
				content = content.substring(0, content.length() - end.length());
				break;
			}
		}
		StringBuilder result = new StringBuilder();
		for (String line : content.split("\\R", -1)) {
			String trimmed = line.trim();
			if (trimmed.startsWith("*")) {
				trimmed = trimmed.substring(1).trim();
			}
			if (result.length() > 0) {
				result.append('\n');
			}
			result.append(trimmed);
		}
		return result.toString().trim();
	}

	/**
	 * Returns the language of the file at the given path, judged by its extension, or
	 * <code>null</code> if no language has it.
	 */
	public static ELanguage fromPath(String path) {
		String lowerPath = path.toLowerCase(Locale.ROOT);
		ELanguage best = null;
		int bestLength = 0;
		for (ELanguage language : values()) {
			for (String extension : language.fileExtensions) {
				if (lowerPath.endsWith(extension) && extension.length() > bestLength) {
					best = language;
					bestLength = extension.length();
				}
			}
		}
		return best;
	}
}
