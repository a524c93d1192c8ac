package org.solmerio.engine.text.comments.analysis;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.analysis.FindingAnalyzerBase;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.text.comments.utils.CommentUtils;
import org.solmerio.engine.text.identifier.CompoundBreaker;
import org.solmerio.engine.text.identifier.EStemmer;
import org.solmerio.engine.text.identifier.EStopWords;

/**
 * Base class of the comment analyses: classifies each comment of an element (adjacent single-line
 * comments count as one) and hands it on with the entity it documents, if any.
 */
public abstract class CommentAnalysisBase extends FindingAnalyzerBase {

	/** Category of copyright and licence comments. */
	protected static final String COPYRIGHT = "copyright";

	/** Category of task comments (TODO, FIXME, HACK). */
	protected static final String TASK = "task";

	/** Category of commented-out code. */
	protected static final String COMMENTED_OUT_CODE = "commented-out code";

	/** Category of comments documenting a type, method or attribute. */
	protected static final String INTERFACE = "interface";

	/** Category of comments at the top of a file, before any code. */
	protected static final String HEADER = "header";

	/** Category of comments dividing a file into sections (e.g. a line of dashes). */
	protected static final String SECTION = "section";

	/** Category of all other comments. */
	protected static final String INLINE = "inline";

	/** The finding category of comment findings. */
	protected static final String FINDING_CATEGORY = "Comments";

	/** Matches lines of code: ending with ';', '{' or '}', or starting with a control keyword. */
	private static final Pattern CODE_LINE = Pattern
			.compile("(.*[;{}]\\s*)|((if|for|while|return|else|switch|case|break|import)\\b.*[(;:].*)");

	/** {@inheritDoc} */
	@Override
	protected void analyzeElement(ITokenElement element) throws SolmeRioException {
		List<IToken> tokens = element.getTokens(getLogger());
		List<ShallowEntity> entities = element.getShallowEntities(getLogger());
		Map<Integer, ShallowEntity> entitiesByStart = new HashMap<>();
		if (entities != null) {
			for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(entities)) {
				entitiesByStart.putIfAbsent(entity.getStartOffset(), entity);
			}
		}
		int firstCodeOffset = tokens.stream().filter(token -> token.getType().getTokenClass() != ETokenClass.COMMENT)
				.mapToInt(IToken::getOffset).findFirst().orElse(Integer.MAX_VALUE);
		for (IToken comment : unifyMultipleSingleLineComments(tokens)) {
			ShallowEntity documented = findDocumentedEntity(comment, tokens, entitiesByStart);
			analyzeComment(element, comment, classify(comment, documented, firstCodeOffset), documented);
		}
	}

	/** Analyzes one comment of the category, documenting the entity (or <code>null</code>). */
	protected abstract void analyzeComment(ITokenElement element, IToken comment, String category,
			ShallowEntity documentedEntity) throws SolmeRioException;

	/** Creates a comment finding for the comment. */
	protected void createFinding(ITokenElement element, String group, String message, IToken comment)
			throws SolmeRioException {
		createFinding(element, FINDING_CATEGORY, group, message, comment.getOffset(), comment.getEndOffset(),
				FINDINGS_KEY);
	}

	/** Returns the category of the comment. */
	protected static String classify(IToken comment, ShallowEntity documented, int firstCodeOffset) {
		String text = comment.getText().toLowerCase(Locale.ROOT);
		if (text.contains("copyright") || text.contains("license") || text.contains("licence")) {
			return COPYRIGHT;
		}
		if (text.matches("(?s).*\\b(todo|fixme|hack)\\b.*")) {
			return TASK;
		}
		if (isCommentedOutCode(comment)) {
			return COMMENTED_OUT_CODE;
		}
		if (documented != null || comment.getType() == ETokenType.DOCUMENTATION_COMMENT) {
			return INTERFACE;
		}
		if (comment.getOffset() < firstCodeOffset) {
			return HEADER;
		}
		if (getWords(comment).isEmpty() && comment.getText().length() > 5) {
			return SECTION;
		}
		return INLINE;
	}

	/** Returns whether most non-empty lines of the (non-documentation) comment are code. */
	protected static boolean isCommentedOutCode(IToken comment) {
		if (comment.getType() == ETokenType.DOCUMENTATION_COMMENT) {
			return false;
		}
		int lines = 0;
		int codeLines = 0;
		for (String line : CommentUtils.getCommentTextLines(comment)) {
			String trimmed = line.trim();
			if (!trimmed.isEmpty()) {
				lines++;
				if (CODE_LINE.matcher(trimmed).matches()) {
					codeLines++;
				}
			}
		}
		return lines > 0 && 2 * codeLines > lines;
	}

	/** Returns the stemmed, lower-case words of the comment text, without stop words and tags. */
	protected static Set<String> getWords(IToken comment) {
		Set<String> words = new LinkedHashSet<>();
		for (String line : CommentUtils.getCommentTextLines(comment)) {
			for (String part : line.split("\\s+")) {
				if (!part.startsWith("@")) {
					words.addAll(getIdentifierWords(part));
				}
			}
		}
		return words;
	}

	/** Returns the stemmed, lower-case words of an identifier, without stop words. */
	protected static Set<String> getIdentifierWords(String identifier) {
		Set<String> words = new LinkedHashSet<>();
		for (String word : CompoundBreaker.breakCompound(identifier)) {
			if (word.length() > 1 && !EStopWords.ENGLISH.isStopWord(word)) {
				words.add(EStemmer.ENGLISH.stem(word.toLowerCase(Locale.ROOT)));
			}
		}
		return words;
	}

	/**
	 * Returns the type, method or attribute whose declaration follows the comment (after
	 * annotations), or <code>null</code>.
	 */
	private static ShallowEntity findDocumentedEntity(IToken comment, List<IToken> tokens,
			Map<Integer, ShallowEntity> entitiesByStart) {
		int index = tokens.indexOf(comment);
		int next = comment.getEndOffset() + 1;
		for (int i = Math.max(0, index + 1); i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getOffset() < next || token.getType().getTokenClass() == ETokenClass.COMMENT) {
				continue;
			}
			ShallowEntity entity = entitiesByStart.get(token.getOffset());
			if (entity != null && entity.getType() == EShallowEntityType.META
					&& entity.getSubtype().equals("annotation")) {
				next = entity.getEndOffset() + 1;
				continue;
			}
			if (entity != null && (entity.getType() == EShallowEntityType.TYPE
					|| entity.getType() == EShallowEntityType.METHOD
					|| entity.getType() == EShallowEntityType.ATTRIBUTE)) {
				return entity;
			}
			return null;
		}
		return null;
	}

	/**
	 * Returns the comments among the tokens, where single-line comments on directly following
	 * lines (with nothing else on those lines) are merged into one comment token.
	 */
	public static List<IToken> unifyMultipleSingleLineComments(List<IToken> tokens) {
		List<IToken> result = new ArrayList<>();
		IToken previousToken = null;
		for (IToken token : tokens) {
			boolean comment = token.getType().getTokenClass() == ETokenClass.COMMENT;
			if (comment && !result.isEmpty() && previousToken == result.get(result.size() - 1)
					&& isSingleLine(token) && isSingleLine(previousToken)
					&& token.getLineNumber() == lastLine(previousToken) + 1 && !sharesLine(tokens, token)) {
				IToken merged = result.remove(result.size() - 1);
				IToken unified = merged.newToken(merged.getType(), merged.getOffset(), merged.getLineNumber(),
						merged.getText() + "\n" + token.getText(), merged.getOriginId());
				result.add(unified);
				previousToken = unified;
				continue;
			}
			if (comment) {
				result.add(token);
			}
			previousToken = token;
		}
		return result;
	}

	/** Returns whether the comment is a single-line comment. */
	private static boolean isSingleLine(IToken comment) {
		return comment.getType() == ETokenType.END_OF_LINE_COMMENT;
	}

	/** Returns the last 0-based line of the token. */
	private static int lastLine(IToken token) {
		return token.getLineNumber() + token.getText().split("\\R", -1).length - 1;
	}

	/** Returns whether another token stands on the line of the comment before it. */
	private static boolean sharesLine(List<IToken> tokens, IToken comment) {
		int index = tokens.indexOf(comment);
		return index > 0 && tokens.get(index - 1).getLineNumber() == comment.getLineNumber();
	}
}
