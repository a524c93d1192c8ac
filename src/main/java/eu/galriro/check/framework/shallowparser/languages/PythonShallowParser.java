package eu.galriro.check.framework.shallowparser.languages;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.IShallowParser;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The shallow parser of Python: logical lines are statements; classes, functions and compound
 * statements (ending with ':') contain the following lines that are indented deeper. The
 * indentation of a line is derived from the offsets of its first token and of the last token
 * before it.
 */
public class PythonShallowParser implements IShallowParser {

	/** The tokens without comments, shared by all entities. */
	private List<IToken> tokens;

	/** The start index of each logical line, plus the token count at the end. */
	private final List<Integer> lineStarts = new ArrayList<>();

	/** The indentation of each logical line. */
	private final List<Integer> indentations = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public List<ShallowEntity> parseTopLevel(List<IToken> allTokens) {
		lineStarts.clear();
		indentations.clear();
		List<IToken> filtered = new ArrayList<>();
		IToken previous = null;
		int depth = 0;
		for (IToken token : allTokens) {
			boolean newLine = previous == null || token.getLineNumber() > previous.getLineNumber()
					+ previous.getText().split("\\R", -1).length - 1;
			if (newLine && depth == 0 && token.getType().getTokenClass() != ETokenClass.COMMENT) {
				lineStarts.add(filtered.size());
				indentations.add(previous == null ? token.getOffset()
						: token.getOffset() - previous.getEndOffset() - 1
								- (token.getLineNumber() - previous.getLineNumber()
										- previous.getText().split("\\R", -1).length + 1));
			}
			previous = token;
			if (token.getType().getTokenClass() == ETokenClass.COMMENT) {
				continue;
			}
			if (token.getType() == ETokenType.LPAREN || token.getType() == ETokenType.LBRACK
					|| token.getType() == ETokenType.LBRACE) {
				depth++;
			} else if ((token.getType() == ETokenType.RPAREN || token.getType() == ETokenType.RBRACK
					|| token.getType() == ETokenType.RBRACE) && depth > 0) {
				depth--;
			}
			filtered.add(token);
		}
		lineStarts.add(filtered.size());
		tokens = Collections.unmodifiableList(filtered);
		return parseLines(0, lineStarts.size() - 1);
	}

	/** Parses the logical lines between the indices (end exclusive). */
	private List<ShallowEntity> parseLines(int startLine, int endLine) {
		List<ShallowEntity> entities = new ArrayList<>();
		int line = startLine;
		while (line < endLine) {
			int bodyEnd = line + 1;
			if (isCompound(line)) {
				while (bodyEnd < endLine && indentations.get(bodyEnd) > indentations.get(line)) {
					bodyEnd++;
				}
			}
			entities.add(createEntity(line, bodyEnd));
			line = bodyEnd;
		}
		return entities;
	}

	/** Returns whether the logical line opens a block (ends with a colon). */
	private boolean isCompound(int line) {
		int end = lineStarts.get(line + 1);
		return end > lineStarts.get(line) && tokens.get(end - 1).getType() == ETokenType.COLON;
	}

	/** Creates the entity of the logical line and its block (lines up to the end). */
	private ShallowEntity createEntity(int line, int bodyEnd) {
		int start = lineStarts.get(line);
		int end = lineStarts.get(bodyEnd);
		IToken first = tokens.get(start);
		String keyword = first.getText();
		List<ShallowEntity> children = parseLines(line + 1, bodyEnd);
		EShallowEntityType type = EShallowEntityType.STATEMENT;
		String subtype = isCompound(line) ? keyword : "simple statement";
		String name = keyword;
		if (first.getType() == ETokenType.CLASS) {
			type = EShallowEntityType.TYPE;
			subtype = "class";
		} else if (first.getType() == ETokenType.DEF || (first.getType() == ETokenType.ASYNC
				&& start + 1 < end && tokens.get(start + 1).getType() == ETokenType.DEF)) {
			type = EShallowEntityType.METHOD;
			subtype = "function";
		} else if (first.getType() == ETokenType.IMPORT || first.getType() == ETokenType.FROM) {
			type = EShallowEntityType.META;
			subtype = keyword;
		} else if (first.getType() == ETokenType.AT_OPERATOR) {
			type = EShallowEntityType.META;
			subtype = "decorator";
		}
		if (type == EShallowEntityType.TYPE || type == EShallowEntityType.METHOD) {
			int nameIndex = start + 1;
			while (nameIndex < end && !tokens.get(nameIndex).getType().isIdentifier()) {
				nameIndex++;
			}
			name = nameIndex < end ? tokens.get(nameIndex).getText() : null;
		}
		return new ShallowEntity(type, subtype, name, tokens, start, end, true, false, children);
	}
}
