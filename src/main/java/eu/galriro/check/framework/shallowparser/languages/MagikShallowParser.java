package eu.galriro.check.framework.shallowparser.languages;

import eu.galriro.check.framework.scanner.ETokenType;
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
 * The shallow parser of Magik: each line is a statement (continued while a bracket is open); methods
 * (<code>_method type.name</code>), procedures (<code>_proc</code>) and compound statements are blocks closed by
 * their end keyword (e.g. <code>_endmethod</code>, <code>_endif</code>, <code>_endloop</code>).
 */
public class MagikShallowParser implements IShallowParser {

	/** The keywords opening a block, with the keyword closing it. */
	private static final Map<String, String> BLOCK_ENDS = new HashMap<>();

	/** The modifiers that may precede a method. */
	private static final Set<String> MODIFIERS = new HashSet<>(
			Arrays.asList("_private", "_abstract", "_iter", "_primitive"));

	static {
		for (String block : new String[] { "method", "proc", "if", "block", "try", "protect", "catch", "lock" }) {
			BLOCK_ENDS.put("_" + block, "_end" + block);
		}
		BLOCK_ENDS.put("_loop", "_endloop");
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
		int depth = 0;
		for (IToken token : allTokens) {
			if (token.getType().getTokenClass() == ETokenClass.COMMENT || token.getType() == ETokenType.EOL) {
				continue;
			}
			if (token.getLineNumber() != lastLine && depth <= 0) {
				lineStarts.add(filtered.size());
				depth = 0;
			}
			depth += bracketDelta(token.getType());
			lastLine = token.getLineNumber();
			filtered.add(token);
		}
		lineStarts.add(filtered.size());
		tokens = Collections.unmodifiableList(filtered);
		List<ShallowEntity> entities = new ArrayList<>();
		int line = 0;
		while (line < lineStarts.size() - 1) {
			ShallowEntity entity = parse(line);
			entities.add(entity);
			line = lineOf(entity.getEndTokenIndex());
		}
		return entities;
	}

	/** Returns +1 for an opening bracket, -1 for a closing one, else 0. */
	private static int bracketDelta(ETokenType type) {
		if (type == ETokenType.LPAREN || type == ETokenType.LBRACE || type == ETokenType.LBRACK) {
			return 1;
		}
		if (type == ETokenType.RPAREN || type == ETokenType.RBRACE || type == ETokenType.RBRACK) {
			return -1;
		}
		return 0;
	}

	/** Returns the index of the line starting at the token index. */
	private int lineOf(int tokenIndex) {
		return lineStarts.indexOf(tokenIndex);
	}

	/** Parses the line and, for blocks, the lines up to the block end. */
	private ShallowEntity parse(int line) {
		int start = lineStarts.get(line);
		int end = lineStarts.get(line + 1);
		int keywordIndex = findBlockKeyword(start, end);
		if (keywordIndex < 0) {
			return new ShallowEntity(EShallowEntityType.STATEMENT, "simple statement", word(start), tokens, start, end,
					true, false, Collections.emptyList());
		}
		String keyword = word(keywordIndex);
		String blockEnd = BLOCK_ENDS.get(keyword);
		List<ShallowEntity> children = new ArrayList<>();
		int current = line + 1;
		boolean completed = false;
		while (current < lineStarts.size() - 1) {
			if (word(lineStarts.get(current)).equals(blockEnd)) {
				current++;
				completed = true;
				break;
			}
			ShallowEntity child = parse(current);
			children.add(child);
			current = lineOf(child.getEndTokenIndex());
		}
		EShallowEntityType type = EShallowEntityType.STATEMENT;
		String subtype = keyword.substring(1);
		String name = subtype;
		if (keyword.equals("_method")) {
			type = EShallowEntityType.METHOD;
			name = getMethodName(keywordIndex + 1, end);
		} else if (keyword.equals("_proc")) {
			type = EShallowEntityType.METHOD;
			subtype = "procedure";
			name = keywordIndex >= start + 2 ? tokens.get(keywordIndex - 2).getText() : subtype;
		}
		return new ShallowEntity(type, subtype, name, tokens, start, lineStarts.get(current), completed, false,
				children);
	}

	/**
	 * Returns the index of the keyword in the line that opens a block not closed in the same line: a method (after
	 * its modifiers), a procedure (e.g. <code>name &lt;&lt; _proc(...)</code>), a compound statement at the start or
	 * the <code>_loop</code> of a loop head (<code>_for ... _loop</code>, <code>_while ... _loop</code>); -1 if the
	 * line opens none.
	 */
	private int findBlockKeyword(int start, int end) {
		int index = start;
		while (index < end - 1 && MODIFIERS.contains(word(index))) {
			index++;
		}
		if (!BLOCK_ENDS.containsKey(word(index))) {
			String keyword = word(start).equals("_for") || word(start).equals("_while") ? "_loop" : "_proc";
			index = start;
			while (index < end && !word(index).equals(keyword)) {
				index++;
			}
		}
		if (index == end) {
			return -1;
		}
		String blockEnd = BLOCK_ENDS.get(word(index));
		for (int i = index + 1; i < end; i++) {
			if (word(i).equals(blockEnd)) {
				return -1;
			}
		}
		return index;
	}

	/** Returns the name of a method, e.g. <code>type.name</code>, from the tokens after the method keyword. */
	private String getMethodName(int start, int end) {
		StringBuilder name = new StringBuilder();
		for (int i = start; i < end && tokens.get(i).getType() != ETokenType.LPAREN
				&& tokens.get(i).getType() != ETokenType.LBRACK; i++) {
			name.append(tokens.get(i).getText());
		}
		return name.toString();
	}

	/** Returns the lower-case text of the token at the index. */
	private String word(int index) {
		return tokens.get(index).getText().toLowerCase(Locale.ROOT);
	}
}
