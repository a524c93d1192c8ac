package eu.galriro.check.framework.shallowparser.languages;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.IShallowParser;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The shallow parser of ABAP: statements end with a period; classes, methods, forms, functions,
 * modules and the control structures are blocks closed by their END statement.
 */
public class AbapShallowParser implements IShallowParser {

	/** The block-opening keywords with the keyword of their closing statement. */
	private static final Map<String, String> BLOCKS = new HashMap<>();

	/** The type of the entity each block keyword creates. */
	private static final Map<String, EShallowEntityType> BLOCK_TYPES = new HashMap<>();

	static {
		block("class", "endclass", EShallowEntityType.TYPE);
		block("interface", "endinterface", EShallowEntityType.TYPE);
		block("method", "endmethod", EShallowEntityType.METHOD);
		block("form", "endform", EShallowEntityType.METHOD);
		block("function", "endfunction", EShallowEntityType.METHOD);
		block("module", "endmodule", EShallowEntityType.METHOD);
		for (String statement : new String[] { "if", "loop", "do", "while", "case", "try", "select", "at" }) {
			block(statement, "end" + statement, EShallowEntityType.STATEMENT);
		}
	}

	/** Registers a block keyword. */
	private static void block(String keyword, String endKeyword, EShallowEntityType type) {
		BLOCKS.put(keyword, endKeyword);
		BLOCK_TYPES.put(keyword, type);
	}

	/** The tokens without comments, shared by all entities. */
	private List<IToken> tokens;

	/** {@inheritDoc} */
	@Override
	public List<ShallowEntity> parseTopLevel(List<IToken> allTokens) {
		List<IToken> filtered = new ArrayList<>();
		for (IToken token : allTokens) {
			if (token.getType().getTokenClass() != ETokenClass.COMMENT) {
				filtered.add(token);
			}
		}
		tokens = Collections.unmodifiableList(filtered);
		List<ShallowEntity> result = new ArrayList<>();
		int i = 0;
		while (i < tokens.size()) {
			ShallowEntity entity = parse(i, null);
			result.add(entity);
			i = entity.getEndTokenIndex();
		}
		return result;
	}

	/** Parses the statement or block at the index; stops at the given closing keyword. */
	private ShallowEntity parse(int i, String enclosingBlock) {
		int end = statementEnd(i);
		String keyword = keyword(i);
		if (keyword.equals("select") && !isSelectLoop(i, end) || keyword.equals("at") && !isAtBlock(i, end)
				|| isDeclarationOnly(i, end, keyword)) {
			return simple(i, end, keyword);
		}
		String endKeyword = BLOCKS.get(keyword);
		if (endKeyword == null) {
			return simple(i, end, keyword);
		}
		List<ShallowEntity> children = new ArrayList<>();
		int position = end;
		boolean completed = false;
		while (position < tokens.size()) {
			if (keyword(position).equals(endKeyword)) {
				position = statementEnd(position);
				completed = true;
				break;
			}
			ShallowEntity child = parse(position, keyword);
			children.add(child);
			position = child.getEndTokenIndex();
		}
		EShallowEntityType type = BLOCK_TYPES.get(keyword);
		String subtype = keyword;
		if (type == EShallowEntityType.TYPE) {
			subtype = keyword + " " + (containsWord(i, end, "implementation") ? "implementation" : "definition");
		}
		String name = type == EShallowEntityType.STATEMENT || i + 1 >= end ? keyword : tokens.get(i + 1).getText();
		return new ShallowEntity(type, subtype, name, tokens, i, position, completed, false, children);
	}

	/**
	 * Returns whether an AT statement opens a block up to ENDAT (a group change such as AT NEW, or a field
	 * group), i.e. is no event (AT SELECTION-SCREEN, AT LINE-SELECTION, AT USER-COMMAND, AT PFnn).
	 */
	private boolean isAtBlock(int start, int end) {
		if (start + 1 >= end) {
			return false;
		}
		String second = keyword(start + 1);
		return !second.equals("selection-screen") && !second.equals("line-selection")
				&& !second.equals("user-command") && !second.matches("pf\\d+");
	}

	/** Returns whether a SELECT statement opens a loop (no SINGLE, no INTO TABLE). */
	private boolean isSelectLoop(int start, int end) {
		return !containsWord(start, end, "single") && !containsWord(start, end, "table")
				&& !containsWord(start, end, "count");
	}

	/** Returns whether the statement is a declaration that opens no block (e.g. a deferred class). */
	private boolean isDeclarationOnly(int start, int end, String keyword) {
		return keyword.equals("class") && (containsWord(start, end, "deferred") || containsWord(start, end, "load"))
				|| keyword.equals("interface") && (containsWord(start, end, "deferred")
						|| containsWord(start, end, "load"))
				|| keyword.equals("method") && containsWord(start, end, "by") && containsWord(start, end, "kernel");
	}

	/** Returns whether the words between the indices contain the given word (any case). */
	private boolean containsWord(int start, int end, String word) {
		for (int i = start; i < end; i++) {
			if (tokens.get(i).getText().equalsIgnoreCase(word)) {
				return true;
			}
		}
		return false;
	}

	/** Creates a simple statement. */
	private ShallowEntity simple(int start, int end, String keyword) {
		EShallowEntityType type = EShallowEntityType.STATEMENT;
		String subtype = "simple statement";
		if (keyword.equals("data") || keyword.equals("types") || keyword.equals("constants")
				|| keyword.equals("class-data") || keyword.equals("statics") || keyword.equals("parameters")) {
			type = EShallowEntityType.ATTRIBUTE;
			subtype = keyword;
		} else if (keyword.equals("methods") || keyword.equals("class-methods")) {
			type = EShallowEntityType.METHOD;
			subtype = "method declaration";
		} else if (keyword.equals("report") || keyword.equals("program") || keyword.equals("include")) {
			type = EShallowEntityType.META;
			subtype = keyword;
		}
		String name = type == EShallowEntityType.STATEMENT || start + 1 >= end ? keyword
				: tokens.get(start + 1).getText();
		return new ShallowEntity(type, subtype, name, tokens, start, end, tokens.get(end - 1).getType() == ETokenType.DOT,
				false, Collections.emptyList());
	}

	/** Returns the index after the period ending the statement at the index. */
	private int statementEnd(int i) {
		int index = i;
		while (index < tokens.size()) {
			if (tokens.get(index).getType() == ETokenType.DOT) {
				return index + 1;
			}
			index++;
		}
		return tokens.size();
	}

	/** Returns the lower-case text of the token at the index. */
	private String keyword(int i) {
		return tokens.get(i).getText().toLowerCase(Locale.ROOT);
	}
}
