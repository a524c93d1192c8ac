package eu.galriro.check.framework.shallowparser.languages;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.IShallowParser;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The shallow parser of Visual Basic: each line is a statement (a trailing " _" continues it);
 * types, methods and compound statements are blocks closed by their end statement (e.g.
 * <code>End Sub</code>, <code>Next</code>, <code>Loop</code>).
 */
public class VbShallowParser implements IShallowParser {

	/** The block keywords with the entity type they create. */
	private static final Map<String, EShallowEntityType> BLOCKS = new HashMap<>();

	/** The words closing blocks without "End" (loops). */
	private static final Map<String, String> LOOP_ENDS = new HashMap<>();

	/** The modifiers that may precede a declaration. */
	private static final Set<String> MODIFIERS = new HashSet<>(Arrays.asList("public", "private", "protected",
			"friend", "shared", "overrides", "overridable", "mustoverride", "notoverridable", "overloads", "static",
			"partial", "mustinherit", "notinheritable", "readonly", "writeonly", "default", "shadows", "async"));

	static {
		for (String type : new String[] { "class", "module", "structure", "interface", "enum", "namespace" }) {
			BLOCKS.put(type, type.equals("namespace") ? EShallowEntityType.MODULE : EShallowEntityType.TYPE);
		}
		for (String method : new String[] { "sub", "function", "property", "operator" }) {
			BLOCKS.put(method, EShallowEntityType.METHOD);
		}
		for (String statement : new String[] { "if", "for", "while", "do", "select", "try", "with", "using",
				"synclock" }) {
			BLOCKS.put(statement, EShallowEntityType.STATEMENT);
		}
		LOOP_ENDS.put("for", "next");
		LOOP_ENDS.put("do", "loop");
		LOOP_ENDS.put("while", "wend");
	}

	/** The tokens without comments, shared by all entities. */
	private List<IToken> tokens;

	/** The start index of each line, plus the token count at the end. */
	private final List<Integer> lineStarts = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public List<ShallowEntity> parseTopLevel(List<IToken> allTokens) {
		lineStarts.clear();
		List<IToken> filtered = new ArrayList<>();
		int lastLine = -1;
		boolean continued = false;
		for (IToken token : allTokens) {
			if (token.getType().getTokenClass() == ETokenClass.COMMENT) {
				continue;
			}
			if (token.getLineNumber() != lastLine && !continued) {
				lineStarts.add(filtered.size());
			}
			continued = token.getText().equals("_");
			lastLine = token.getLineNumber();
			if (!continued) {
				filtered.add(token);
			}
		}
		lineStarts.add(filtered.size());
		tokens = Collections.unmodifiableList(filtered);
		List<ShallowEntity> entities = new ArrayList<>();
		int line = 0;
		while (line < lineStarts.size() - 1) {
			ShallowEntity entity = parse(line, null);
			entities.add(entity);
			line = lineOf(entity.getEndTokenIndex());
		}
		return entities;
	}

	/** Returns the index of the line starting at the token index. */
	private int lineOf(int tokenIndex) {
		return lineStarts.indexOf(tokenIndex);
	}

	/** Parses the line and, for blocks, the lines up to the block end. */
	private ShallowEntity parse(int line, String enclosingType) {
		int start = lineStarts.get(line);
		int end = lineStarts.get(line + 1);
		int keywordIndex = start;
		boolean mustOverride = false;
		while (keywordIndex < end - 1 && MODIFIERS.contains(word(keywordIndex))) {
			mustOverride |= word(keywordIndex).equals("mustoverride");
			keywordIndex++;
		}
		String keyword = word(keywordIndex);
		EShallowEntityType type = BLOCKS.get(keyword);
		boolean declarationOnly = "interface".equals(enclosingType) || word(start).equals("declare")
				|| mustOverride || keyword.equals("if") && !word(end - 1).equals("then")
				|| type == EShallowEntityType.METHOD && keyword.equals("property") && end - start > 2
						&& !isPropertyBlock(line);
		if (type == null || declarationOnly || keywordIndex > start && type == EShallowEntityType.STATEMENT) {
			return simple(start, end);
		}
		List<ShallowEntity> children = new ArrayList<>();
		int current = line + 1;
		boolean completed = false;
		while (current < lineStarts.size() - 1) {
			if (closes(current, keyword)) {
				current++;
				completed = true;
				break;
			}
			ShallowEntity child = parse(current, type == EShallowEntityType.TYPE ? keyword : enclosingType);
			children.add(child);
			current = lineOf(child.getEndTokenIndex());
		}
		String name = keyword;
		if (type != EShallowEntityType.STATEMENT && keywordIndex + 1 < end) {
			name = tokens.get(keywordIndex + 1).getText();
		}
		return new ShallowEntity(type, keyword, name, tokens, start, lineStarts.get(current), completed, false,
				children);
	}

	/** Returns whether the property at the line has Get/Set blocks (auto properties have none). */
	private boolean isPropertyBlock(int line) {
		return line + 2 < lineStarts.size() && (word(lineStarts.get(line + 1)).equals("get")
				|| word(lineStarts.get(line + 1)).equals("set"));
	}

	/** Returns whether the line closes the block of the keyword. */
	private boolean closes(int line, String keyword) {
		int start = lineStarts.get(line);
		String first = word(start);
		if (LOOP_ENDS.containsKey(keyword) && first.equals(LOOP_ENDS.get(keyword))) {
			return true;
		}
		return first.equals("end") && start + 1 < lineStarts.get(line + 1) && word(start + 1).equals(keyword);
	}

	/** Creates a simple statement of the line. */
	private ShallowEntity simple(int start, int end) {
		return new ShallowEntity(EShallowEntityType.STATEMENT, "simple statement", word(start), tokens, start, end,
				true, false, Collections.emptyList());
	}

	/** Returns the lower-case text of the token at the index. */
	private String word(int index) {
		return tokens.get(index).getText().toLowerCase(Locale.ROOT);
	}
}
