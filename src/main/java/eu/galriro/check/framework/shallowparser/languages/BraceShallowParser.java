/*
 * Splits a comment-free token list of a brace language into a tree of shallow entities
 * (namespaces, types, methods, attributes, statements, meta elements). parseTopLevel fills the
 * shared tokens field that every helper reads by index, so it must run before any other method.
 * parseDeclarations and parseDeclaration handle file, namespace and type bodies; parseStatements,
 * parseStatement and parseBlockStatement handle code bodies, and the two families recurse into
 * each other. Each parse call returns an entity whose end token index is where the next parse
 * starts, with boundaries found by bracket-depth scans in findSegmentEnd, findStatementEnd and
 * matchingClose.
 */
package eu.galriro.check.framework.shallowparser.languages;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.IShallowParser;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The shallow parser of the languages with C syntax (blocks in braces, statements ending with
 * semicolons): C/C++, C#, Java, JavaScript, Groovy, PHP and the like. Finds namespaces, types,
 * methods, attributes, statements and meta elements (directives, annotations, imports, labels,
 * case labels).
 */
public class BraceShallowParser implements IShallowParser {

	/** The keywords that start a type, with the subtype they give. */
	private static final Set<String> TYPE_KEYWORDS = new HashSet<>(
			Arrays.asList("class", "interface", "struct", "enum", "union", "record", "trait", "object"));

	/** The statements with a condition in parentheses followed by a body. */
	private static final Set<ETokenType> CONDITIONAL_STATEMENTS = EnumSet.of(ETokenType.IF, ETokenType.FOR,
			ETokenType.WHILE, ETokenType.SWITCH, ETokenType.FOREACH, ETokenType.CATCH, ETokenType.SYNCHRONIZED,
			ETokenType.USING, ETokenType.WITH);

	/** The statements followed directly by a body. */
	private static final Set<ETokenType> BLOCK_STATEMENTS = EnumSet.of(ETokenType.ELSE, ETokenType.DO, ETokenType.TRY,
			ETokenType.FINALLY);

	/** The language. */
	private final ELanguage language;

	/** The tokens without comments, shared by all entities. */
	private List<IToken> tokens;

	/** Constructor. */
	public BraceShallowParser(ELanguage language) {
		this.language = language;
	}

	/** {@inheritDoc} */
	@Override
	public List<ShallowEntity> parseTopLevel(List<IToken> allTokens) {
		// The field gets a new list on every call, so entities from an earlier call keep referring
		// to the earlier list.
		tokens = new ArrayList<>();
		for (IToken token : allTokens) {
			// Comments are dropped except triple-slash directives, which parseMeta later turns
			// into META entities.
			if (token.getType().getTokenClass() != ETokenClass.COMMENT || isTripleSlashDirective(token)) {
				tokens.add(token);
			}
		}
		// All entities share this list by reference, so it is wrapped to stay read-only.
		tokens = Collections.unmodifiableList(tokens);
		// A null type name marks file level; type bodies pass their name instead.
		return parseDeclarations(0, tokens.size(), null);
	}

	/** Returns whether the token is a TypeScript triple-slash reference directive. */
	private boolean isTripleSlashDirective(IToken token) {
		// Matches text that starts with three slashes, optional whitespace and "<reference"; only
		// JavaScript tokens qualify.
		return language == ELanguage.JAVASCRIPT && token.getText().matches("///\\s*<reference.*");
	}

	/** Parses the declarations of a file, namespace or type body between the indices. */
	private List<ShallowEntity> parseDeclarations(int start, int end, String typeName) {
		List<ShallowEntity> entities = new ArrayList<>();
		int i = start;
		while (i < end) {
			// Stray semicolons at declaration level, such as one after a method body, are skipped
			// without an entity.
			if (type(i) == ETokenType.SEMICOLON) {
				i++;
				continue;
			}
			ShallowEntity entity = parseDeclaration(i, end, typeName);
			entities.add(entity);
			// The loop always advances because entity() makes every entity at least one token
			// long.
			i = entity.getEndTokenIndex();
		}
		return entities;
	}

	/** Parses one declaration at the index. */
	private ShallowEntity parseDeclaration(int i, int end, String typeName) {
		ShallowEntity meta = parseMeta(i, end);
		if (meta != null) {
			return meta;
		}
		// In script languages, file-level and namespace-level code other than import and export is
		// parsed as statements; type bodies have a non-null name and skip this.
		if (typeName == null && isScriptLanguage() && type(i) != ETokenType.IMPORT && type(i) != ETokenType.EXPORT) {
			return parseStatement(i, end);
		}
		// Reads as NAMESPACE or (PACKAGE outside Java); a Java package is a one-line declaration
		// handled by the META branch below, and only a braced namespace becomes a MODULE.
		if (type(i) == ETokenType.NAMESPACE || type(i) == ETokenType.PACKAGE && language != ELanguage.JAVA) {
			int open = findSegmentEnd(i, end);
			if (type(open) == ETokenType.LBRACE) {
				int close = matchingClose(open, end);
				// Completed only if the closing brace lies before end, since matchingClose returns
				// end when unbalanced.
				return entity(EShallowEntityType.MODULE, "namespace", nameBefore(i + 1, open), i, close + 1,
						parseDeclarations(open + 1, close, null), close < end);
			}
		}
		if (type(i) == ETokenType.IMPORT && language == ELanguage.JAVASCRIPT) {
			return parseJavaScriptImport(i, end);
		}
		// Reads as PACKAGE or IMPORT or USING or (EXPORT not followed by class, function or
		// default); exports of those fall through to the type and method code.
		if (type(i) == ETokenType.PACKAGE || type(i) == ETokenType.IMPORT || type(i) == ETokenType.USING
				|| type(i) == ETokenType.EXPORT && type(i + 1) != ETokenType.CLASS
						&& type(i + 1) != ETokenType.FUNCTION && type(i + 1) != ETokenType.DEFAULT) {
			int segmentEnd = findSegmentEnd(i, end);
			// A USING whose segment ends in a brace, such as a C# using block, is not taken as a
			// directive here; package and import always are.
			if (type(segmentEnd) == ETokenType.SEMICOLON || type(i) != ETokenType.USING) {
				int stop = Math.min(segmentEnd + 1, end);
				// The subtype is the lower-case keyword; for "import java.util.List;" nameBefore
				// yields "java.util.List".
				return entity(EShallowEntityType.META, text(i).toLowerCase(), nameBefore(i + 1, segmentEnd), i, stop,
						Collections.emptyList(), true);
			}
		}
		int segmentEnd = findSegmentEnd(i, end);
		// findTypeKeyword gives up at the first parenthesis or '=', so a type keyword only counts
		// before either.
		int typeKeyword = findTypeKeyword(i, segmentEnd);
		if (typeKeyword >= 0 && type(segmentEnd) == ETokenType.LBRACE) {
			int close = matchingClose(segmentEnd, end);
			String subtype = text(typeKeyword).toLowerCase();
			// The name is null for an anonymous type such as "struct {".
			String name = typeKeyword + 1 < segmentEnd && type(typeKeyword + 1).isIdentifier()
					? text(typeKeyword + 1) : null;
			// The type name is passed down so members can compare their names with it in
			// methodSubtype.
			List<ShallowEntity> children = subtype.equals("enum") ? parseEnumBody(segmentEnd + 1, close, name)
					: parseDeclarations(segmentEnd + 1, close, name);
			int stop = close + 1;
			// A trailing semicolon after the closing brace, as in "struct S { };", belongs to the
			// type except in JavaScript.
			if (type(stop) == ETokenType.SEMICOLON && !language.equals(ELanguage.JAVASCRIPT)) {
				stop++;
			}
			return entity(EShallowEntityType.TYPE, subtype, name, i, Math.min(stop, end), children, close < end);
		}
		// A method needs a depth-0 parenthesis with no '=' before it: "void f() {" qualifies, "int
		// x = f();" does not.
		int parenthesis = findAtDepthZero(i, segmentEnd, ETokenType.LPAREN);
		boolean assignmentBeforeParenthesis = findAtDepthZero(i, parenthesis < 0 ? segmentEnd : parenthesis,
				ETokenType.EQ) >= 0;
		if (parenthesis >= 0 && !assignmentBeforeParenthesis) {
			// The name is the token just before the parenthesis, e.g. "f" in "void f(int a)".
			String name = parenthesis > i ? text(parenthesis - 1) : null;
			if (type(segmentEnd) == ETokenType.LBRACE) {
				int close = matchingClose(segmentEnd, end);
				String subtype = methodSubtype(name, typeName);
				return entity(EShallowEntityType.METHOD, subtype, name, i, close + 1,
						parseStatements(segmentEnd + 1, close), close < end);
			}
			// Reads as (semicolon and file level and C++) or (semicolon inside a type): a
			// signature without body is a prototype at C++ file level and an abstract or interface
			// method in a type.
			if (type(segmentEnd) == ETokenType.SEMICOLON && typeName == null && language == ELanguage.CPP
					|| type(segmentEnd) == ETokenType.SEMICOLON && typeName != null
							&& !isFieldInitializedByCall(i, parenthesis)) {
				return entity(EShallowEntityType.METHOD, typeName == null ? "function declaration"
						: "method declaration", name, i, segmentEnd + 1, Collections.emptyList(), true);
			}
		}
		// A "static {" block becomes a static initializer whose statements start after the brace.
		if (type(i) == ETokenType.STATIC && type(i + 1) == ETokenType.LBRACE) {
			int close = matchingClose(i + 1, end);
			return entity(EShallowEntityType.METHOD, "static initializer", null, i, close + 1,
					parseStatements(i + 2, close), close < end);
		}
		// Inside a type, any remaining segment that opens a brace is a property, e.g. "int Count {
		// get; set; }" named "Count"; its body gets no children.
		if (type(segmentEnd) == ETokenType.LBRACE && typeName != null) {
			int close = matchingClose(segmentEnd, end);
			return entity(EShallowEntityType.ATTRIBUTE, "property", nameBefore(i, segmentEnd), i, close + 1,
					Collections.emptyList(), close < end);
		}
		// Non-script languages also accept file-level code that starts like a statement.
		if (typeName == null && isStatementStart(i)) {
			return parseStatement(i, end);
		}
		int stop = Math.min(segmentEnd + 1, end);
		// The name is the last identifier before a depth-0 '=', e.g. "count" in "private int count
		// = 0;"; a segment not ending in a semicolon yields an uncompleted entity.
		int nameEnd = findAtDepthZero(i, segmentEnd, ETokenType.EQ);
		return entity(EShallowEntityType.ATTRIBUTE, typeName == null ? "global variable" : "attribute",
				nameBefore(i, nameEnd < 0 ? segmentEnd : nameEnd), i, stop, Collections.emptyList(),
				type(segmentEnd) == ETokenType.SEMICOLON);
	}

	/**
	 * Parses an ES6/TypeScript import. Subtypes: "import" (name: the imported names and the
	 * module, joined by ":#from#:"), "star import", "default export import", "object export
	 * import" (name: the module), "side effect import".
	 */
	private ShallowEntity parseJavaScriptImport(int i, int end) {
		// stop is the depth-0 semicolon or end, and the first string literal is taken as the
		// module.
		int stop = findStatementEnd(i, end);
		int module = -1;
		for (int index = i; index < stop; index++) {
			if (type(index) == ETokenType.STRING_LITERAL) {
				module = index;
				break;
			}
		}
		String subtype = "side effect import";
		String name = module < 0 ? null : text(module);
		// "import * as x from 'm';" is a star import, whatever follows the star.
		if (type(i + 1) == ETokenType.MULT) {
			subtype = "star import";
		} else if (type(i + 1) == ETokenType.LBRACE && module >= 0) {
			subtype = "import";
			List<String> names = new ArrayList<>();
			// Names from the braces are collected while aliases after "as" are dropped: "import
			// {a, b as c} from 'm';" yields "a, b" before the separator and the literal.
			for (int index = i + 2; index < module && type(index) != ETokenType.RBRACE; index++) {
				if (type(index).isIdentifier() && !text(index).equals("as") && !text(index - 1).equals("as")) {
					names.add(text(index));
				}
			}
			name = String.join(", ", names) + ":#from#:" + text(module);
		} else if (module > i + 1 && type(i + 2) == ETokenType.EQ) {
			subtype = "object export import";
		} else if (module > i + 1) {
			subtype = "default export import";
		}
		return entity(EShallowEntityType.META, subtype, name, i, Math.min(stop + 1, end), Collections.emptyList(),
				stop < end);
	}

	/** Returns whether the language runs statements at the top level of a file. */
	private boolean isScriptLanguage() {
		return language == ELanguage.JAVASCRIPT || language == ELanguage.PHP || language == ELanguage.GROOVY;
	}

	/** Returns whether a field is initialized by a call, as in <code>int x = f();</code>. */
	private boolean isFieldInitializedByCall(int start, int parenthesis) {
		// True when a depth-0 '=' appears before the parenthesis.
		return findAtDepthZero(start, parenthesis, ETokenType.EQ) >= 0;
	}

	/** Returns whether the token at the index starts a statement rather than a declaration. */
	private boolean isStatementStart(int i) {
		// Control keywords, return and throw start statements, as does any token that is neither
		// identifier nor keyword, except MULT, COMP, SCOPE and LBRACK, which stay with
		// declarations.
		ETokenType type = type(i);
		return CONDITIONAL_STATEMENTS.contains(type) || BLOCK_STATEMENTS.contains(type)
				|| type == ETokenType.RETURN || type == ETokenType.THROW || !type.isIdentifier()
						&& !type.isKeyword() && type != ETokenType.MULT && type != ETokenType.COMP
						&& type != ETokenType.SCOPE && type != ETokenType.LBRACK;
	}

	/** Returns the subtype of a method of the given name in the given type. */
	private String methodSubtype(String name, String typeName) {
		// An empty name comes from local declarations in parseStatement and from unnamed enums, so
		// both give "function".
		if (typeName == null || typeName.isEmpty()) {
			return "function";
		}
		// A constructor is named like its type, or is named "constructor" in JavaScript.
		if (name != null && (name.equals(typeName) || name.equals("constructor") && language == ELanguage.JAVASCRIPT)) {
			return "constructor";
		}
		return "method";
	}

	/** Parses the literals (and any declarations after them) of the body of the named enum. */
	private List<ShallowEntity> parseEnumBody(int start, int end, String enumName) {
		List<ShallowEntity> entities = new ArrayList<>();
		int i = start;
		// Literals are read until the first depth-0 semicolon; anything after it is ordinary
		// declarations.
		while (i < end && type(i) != ETokenType.SEMICOLON) {
			int stop = i;
			int depth = 0;
			// A literal runs to the next comma or semicolon outside brackets, so "A(1, 2)" or a
			// literal with a body stays in one entity.
			while (stop < end && (depth > 0 || type(stop) != ETokenType.COMMA && type(stop) != ETokenType.SEMICOLON)) {
				depth += depthChange(type(stop));
				stop++;
			}
			// Empty stretches, as between two commas, produce no literal; a literal is named by
			// its first token and includes its trailing comma.
			if (stop > i) {
				entities.add(entity(EShallowEntityType.ATTRIBUTE, "enum literal", text(i), i,
						Math.min(stop + (type(stop) == ETokenType.COMMA ? 1 : 0), end), Collections.emptyList(),
						true));
			}
			i = type(stop) == ETokenType.COMMA ? stop + 1 : stop;
		}
		if (i < end) {
			// An unnamed enum passes an empty name so its members are still parsed as type
			// members, not file-level code.
			entities.addAll(parseDeclarations(i + 1, end, enumName == null ? "" : enumName));
		}
		return entities;
	}

	/** Parses the meta element at the index: directives, annotations; <code>null</code> if none. */
	private ShallowEntity parseMeta(int i, int end) {
		ETokenType type = type(i);
		if (isTripleSlashDirective(tokens.get(i))) {
			return entity(EShallowEntityType.META, "triple slash directive import", text(i).substring(3).trim(), i,
					i + 1, Collections.emptyList(), true);
		}
		if (type == ETokenType.PREPROCESSOR_INCLUDE || type == ETokenType.PREPROCESSOR_DIRECTIVE) {
			// the subtype of a directive is its text, the name its directive word
			String directive = text(i).substring(1).trim().split("[^A-Za-z_]", 2)[0];
			return entity(EShallowEntityType.META, text(i), directive, i, i + 1, Collections.emptyList(), true);
		}
		// '@' followed by an identifier other than interface is an annotation; "@interface" is
		// left to the type code.
		if (type == ETokenType.AT_OPERATOR && type(i + 1) != null && type(i + 1).isIdentifier()
				&& type(i + 1) != ETokenType.INTERFACE) {
			int stop = i + 2;
			// Dot-identifier pairs are skipped, so "@a.b.C(...)" spans up to its closing
			// parenthesis but is named "a".
			while (type(stop) == ETokenType.DOT && stop + 1 < end) {
				stop += 2;
			}
			if (type(stop) == ETokenType.LPAREN) {
				stop = matchingClose(stop, end) + 1;
			}
			return entity(EShallowEntityType.META, "annotation", text(i + 1), i, Math.min(stop, end),
					Collections.emptyList(), true);
		}
		// In C#, a bracketed attribute such as "[Serializable]" is an annotation named by its
		// first inner token.
		if (type == ETokenType.LBRACK && language == ELanguage.CS) {
			int close = matchingClose(i, end);
			return entity(EShallowEntityType.META, "annotation", i + 1 < close ? text(i + 1) : null, i, close + 1,
					Collections.emptyList(), close < end);
		}
		return null;
	}

	/** Parses the statements between the indices. */
	private List<ShallowEntity> parseStatements(int start, int end) {
		List<ShallowEntity> entities = new ArrayList<>();
		int i = start;
		while (i < end) {
			ShallowEntity entity = parseStatement(i, end);
			entities.add(entity);
			i = entity.getEndTokenIndex();
		}
		return entities;
	}

	/** Parses one statement at the index. */
	private ShallowEntity parseStatement(int i, int end) {
		ShallowEntity meta = parseMeta(i, end);
		if (meta != null) {
			return meta;
		}
		ETokenType type = type(i);
		// Closure calls such as "goog.require('x');" become META entities named by the string
		// literal text.
		if (language == ELanguage.JAVASCRIPT && type == ETokenType.IDENTIFIER && text(i).equals("goog")
				&& type(i + 1) == ETokenType.DOT && type(i + 3) == ETokenType.LPAREN
				&& type(i + 4) == ETokenType.STRING_LITERAL && text(i + 2).matches("require|provide|module")) {
			int stop = findStatementEnd(i, end);
			return entity(EShallowEntityType.META, "goog." + text(i + 2), text(i + 4), i, Math.min(stop + 1, end),
					Collections.emptyList(), stop < end);
		}
		if (type == ETokenType.LBRACE) {
			int close = matchingClose(i, end);
			return entity(EShallowEntityType.STATEMENT, "anonymous block", null, i, close + 1,
					parseStatements(i + 1, close), close < end);
		}
		// "default" counts only when a colon directly follows; a case label runs to its first
		// depth-0 colon, so "case f(a):" ends after the colon.
		if (type == ETokenType.CASE || type == ETokenType.DEFAULT && type(i + 1) == ETokenType.COLON) {
			int colon = i + 1;
			int depth = 0;
			while (colon < end && (depth > 0 || type(colon) != ETokenType.COLON)) {
				depth += depthChange(type(colon));
				colon++;
			}
			return entity(EShallowEntityType.META, text(i).toLowerCase(), text(i).toLowerCase(), i,
					Math.min(colon + 1, end), Collections.emptyList(), colon < end);
		}
		// "name:" is a label outside JavaScript; a second colon after it rules this out.
		if (type.isIdentifier() && type(i + 1) == ETokenType.COLON && language != ELanguage.JAVASCRIPT
				&& type(i + 2) != ETokenType.COLON) {
			return entity(EShallowEntityType.META, "label", text(i), i, i + 2, Collections.emptyList(), true);
		}
		// Inline assembler is either a braced block or a call running to the segment end.
		if (type == ETokenType.IDENTIFIER && (text(i).equals("asm") || text(i).equals("__asm"))
				|| type == ETokenType.IDENTIFIER && text(i).equals("__asm__")) {
			if (type(i + 1) == ETokenType.LBRACE) {
				int close = matchingClose(i + 1, end);
				return entity(EShallowEntityType.STATEMENT, "inline assembler block", text(i), i, close + 1,
						Collections.emptyList(), close < end);
			}
			int stop = findSegmentEnd(i, end);
			return entity(EShallowEntityType.STATEMENT, "inline assembler call", text(i), i, Math.min(stop + 1, end),
					Collections.emptyList(), type(stop) == ETokenType.SEMICOLON);
		}
		// Conditional keywords need an opening parenthesis right after them; else, do, try and
		// finally never do.
		if (CONDITIONAL_STATEMENTS.contains(type) && type(i + 1) == ETokenType.LPAREN
				|| BLOCK_STATEMENTS.contains(type)) {
			return parseBlockStatement(i, end);
		}
		int segmentEnd = findSegmentEnd(i, end);
		int typeKeyword = findTypeKeyword(i, segmentEnd);
		if (typeKeyword >= 0 && type(segmentEnd) == ETokenType.LBRACE
				|| type == ETokenType.FUNCTION && type(i + 1) == ETokenType.IDENTIFIER) {
			// Local types and named JavaScript functions go back to parseDeclaration with an empty
			// type name; being non-null, it keeps the script-language branch there from sending
			// them back here.
			return parseDeclaration(i, end, "");
		}
		int stop = findStatementEnd(i, end);
		// Other statements run to their depth-0 semicolon and are named by their first token.
		String subtype = isLocalVariable(i, stop) ? "local variable" : "simple statement";
		return entity(EShallowEntityType.STATEMENT, subtype, text(i), i, Math.min(stop + 1, end),
				Collections.emptyList(), stop < end);
	}

	/** Parses a statement with a body: if, else, loops, switch, try, catch, finally. */
	private ShallowEntity parseBlockStatement(int i, int end) {
		String subtype = text(i).toLowerCase();
		int bodyStart = i + 1;
		if (type(i) == ETokenType.ELSE && type(i + 1) == ETokenType.IF) {
			subtype = "else if";
			bodyStart = i + 2;
		}
		// The parenthesised condition is skipped; a parenthesis after "try" only counts in Java
		// and C#. For "else if" it follows "if" at i + 2.
		if (type(bodyStart) == ETokenType.LPAREN && (type(i) != ETokenType.TRY || language == ELanguage.JAVA
				|| language == ELanguage.CS)) {
			bodyStart = matchingClose(bodyStart, end) + 1;
		}
		List<ShallowEntity> children;
		int stop;
		boolean completed;
		// Three body forms: a braced block whose statements become children, a single unbraced
		// statement as the one child, or an empty body such as ";" with no children.
		if (type(bodyStart) == ETokenType.LBRACE) {
			int close = matchingClose(bodyStart, end);
			children = parseStatements(bodyStart + 1, close);
			stop = close + 1;
			completed = close < end;
		} else if (bodyStart < end && type(bodyStart) != ETokenType.SEMICOLON) {
			ShallowEntity body = parseStatement(bodyStart, end);
			children = Collections.singletonList(body);
			stop = body.getEndTokenIndex();
			completed = body.isCompleted();
		} else {
			children = Collections.emptyList();
			stop = Math.min(bodyStart + 1, end);
			completed = bodyStart < end;
		}
		// In do-while, the trailing "while (...);" is part of the same entity.
		if (type(i) == ETokenType.DO && type(stop) == ETokenType.WHILE) {
			stop = Math.min(findStatementEnd(stop, end) + 1, end);
		}
		ETokenType next = type(stop);
		// Marked as continued when an if or else-if is followed by else, or a try or catch by
		// catch or finally.
		boolean continued = (type(i) == ETokenType.IF || subtype.equals("else if")) && next == ETokenType.ELSE
				|| (type(i) == ETokenType.TRY || type(i) == ETokenType.CATCH)
						&& (next == ETokenType.CATCH || next == ETokenType.FINALLY);
		return new ShallowEntity(EShallowEntityType.STATEMENT, subtype, subtype, tokens, i, Math.min(stop, end),
				completed, continued, children);
	}

	/** Returns whether the tokens between the indices declare a local variable. */
	private boolean isLocalVariable(int start, int stop) {
		int i = start;
		// Leading final and static are skipped, and const too except in JavaScript, where it is a
		// declaration keyword checked below.
		while (i < stop && (type(i) == ETokenType.FINAL
				|| type(i) == ETokenType.CONST && language != ELanguage.JAVASCRIPT
				|| type(i) == ETokenType.STATIC)) {
			i++;
		}
		if (i >= stop || !(type(i).isIdentifier() || type(i).isKeyword() && type(i) != ETokenType.RETURN
				&& type(i) != ETokenType.THROW && type(i) != ETokenType.NEW && type(i) != ETokenType.DELETE
				&& type(i) != ETokenType.THIS && type(i) != ETokenType.SUPER && type(i) != ETokenType.BREAK
				&& type(i) != ETokenType.CONTINUE && type(i) != ETokenType.GOTO && type(i) != ETokenType.YIELD)) {
			return false;
		}
		// var, let and const always declare a local variable.
		if (type(i) == ETokenType.VAR || type(i) == ETokenType.LET || type(i) == ETokenType.CONST) {
			return true;
		}
		i++;
		// The type part is skipped; e.g. "List<String> names = x;" passes List, '<', String and
		// '>' and stops at "names", whose next token is '='.
		while (i < stop && (type(i) == ETokenType.DOT || type(i) == ETokenType.SCOPE || type(i) == ETokenType.MULT
				|| type(i) == ETokenType.AND || type(i) == ETokenType.LBRACK || type(i) == ETokenType.RBRACK
				|| type(i) == ETokenType.LT || type(i) == ETokenType.GT || type(i) == ETokenType.COMMA
				|| type(i).isIdentifier() && i + 1 < stop && type(i + 1) != ETokenType.EQ
						&& type(i + 1) != ETokenType.SEMICOLON && type(i + 1) != ETokenType.COMMA)) {
			i++;
		}
		// The declared name must not be the first token, so "x = 1;" is not a local variable while
		// "int x = 1;" is; "foo.bar();" ends at '(' and fails.
		return i < stop && type(i).isIdentifier()
				&& (i + 1 >= stop || type(i + 1) == ETokenType.EQ || type(i + 1) == ETokenType.SEMICOLON
						|| type(i + 1) == ETokenType.COMMA || type(i + 1) == ETokenType.LBRACK)
				&& i > start;
	}

	/** Returns the index of the semicolon ending the statement at the index (braces nested). */
	private int findStatementEnd(int i, int end) {
		int depth = 0;
		int stop = i;
		while (stop < end) {
			ETokenType type = type(stop);
			// Returns the semicolon's index; callers add one to include it and treat stop < end as
			// completed.
			if (depth == 0 && type == ETokenType.SEMICOLON) {
				return stop;
			}
			// A depth-0 closing brace ends the statement before it, so in "{ x }" the statement x
			// stops right before the brace, which is left for the enclosing block.
			if (depth == 0 && type == ETokenType.RBRACE) {
				return stop - 1;
			}
			depth += depthChange(type);
			stop++;
		}
		return end;
	}

	/** Returns the index of the first type keyword before the index, or -1. */
	private int findTypeKeyword(int start, int segmentEnd) {
		for (int i = start; i < segmentEnd; i++) {
			if (type(i) == ETokenType.LPAREN || type(i) == ETokenType.EQ) {
				return -1;
			}
			// Identifier tokens count as type keywords only outside C++, Java and C#; a keyword
			// after a dot, as in "Foo.class", is skipped.
			if ((type(i).isKeyword() || type(i).isIdentifier() && language != ELanguage.CPP
					&& language != ELanguage.JAVA && language != ELanguage.CS) && TYPE_KEYWORDS.contains(text(i))
					&& !(i > start && type(i - 1) == ETokenType.DOT)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the index of the first ';', '{' or '}' at parenthesis depth 0 from the index. */
	private int findSegmentEnd(int i, int end) {
		int depth = 0;
		// Only parentheses and brackets raise the depth, so a brace inside an argument list does
		// not end the segment but any other brace does. Returns end if none is found.
		for (int index = i; index < end; index++) {
			ETokenType type = type(index);
			if (depth == 0 && (type == ETokenType.SEMICOLON || type == ETokenType.LBRACE
					|| type == ETokenType.RBRACE)) {
				return index;
			}
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK) {
				depth++;
			} else if ((type == ETokenType.RPAREN || type == ETokenType.RBRACK) && depth > 0) {
				depth--;
			}
		}
		return end;
	}

	/** Returns the index of the first token of the type at depth 0 between the indices, or -1. */
	private int findAtDepthZero(int start, int end, ETokenType searched) {
		int depth = 0;
		// Unlike findSegmentEnd, braces count toward the depth here.
		for (int i = start; i < end; i++) {
			if (depth == 0 && type(i) == searched) {
				return i;
			}
			depth += depthChange(type(i));
		}
		return -1;
	}

	/** Returns the index of the token closing the one at the index (or the last index before end). */
	private int matchingClose(int open, int end) {
		int depth = 0;
		// The open index must hold an opening bracket; otherwise depth is 0 after the first token
		// and open itself is returned. Returns end when unbalanced, which callers use for the
		// completed flag.
		for (int i = open; i < end; i++) {
			depth += depthChange(type(i));
			if (depth == 0) {
				return i;
			}
		}
		return end;
	}

	/** Returns the change of the nesting depth by a token type. */
	private static int depthChange(ETokenType type) {
		if (type == ETokenType.LPAREN || type == ETokenType.LBRACE || type == ETokenType.LBRACK) {
			return 1;
		}
		if (type == ETokenType.RPAREN || type == ETokenType.RBRACE || type == ETokenType.RBRACK) {
			return -1;
		}
		return 0;
	}

	/** Returns the text of the last identifier between the indices, or <code>null</code>. */
	private String nameBefore(int start, int end) {
		StringBuilder qualified = new StringBuilder();
		// Identifiers joined by '.' or '::' extend the name; any other identifier restarts it, and
		// '[' or '(' stops the scan, so "int values[10]" gives "values".
		for (int i = start; i < end; i++) {
			if (type(i).isIdentifier()) {
				if (i > start && (type(i - 1) == ETokenType.DOT || type(i - 1) == ETokenType.SCOPE)) {
					qualified.append(text(i));
				} else {
					qualified.setLength(0);
					qualified.append(text(i));
				}
			} else if ((type(i) == ETokenType.DOT || type(i) == ETokenType.SCOPE) && qualified.length() > 0) {
				qualified.append(text(i));
			} else if (type(i) == ETokenType.LBRACK || type(i) == ETokenType.LPAREN) {
				break;
			}
		}
		return qualified.length() == 0 ? null : qualified.toString();
	}

	/** Returns the type of the token at the index, or <code>null</code> past the end. */
	private ETokenType type(int i) {
		// Returning null lets checks like type(i + 1) == X simply fail at the end of the list.
		if (i < 0 || i >= tokens.size()) {
			return null;
		}
		return tokens.get(i).getType();
	}

	/** Returns the text of the token at the index. */
	private String text(int i) {
		return tokens.get(i).getText();
	}

	/** Creates an entity over the shared tokens. */
	private ShallowEntity entity(EShallowEntityType type, String subtype, String name, int start, int end,
			List<ShallowEntity> children, boolean completed) {
		// The end is raised to at least start + 1, so every loop over entities advances, and
		// capped at the list size.
		return new ShallowEntity(type, subtype, name, tokens, start, Math.min(Math.max(end, start + 1), tokens.size()),
				completed, false, children);
	}
}
