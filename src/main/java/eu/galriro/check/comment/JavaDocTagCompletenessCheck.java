package eu.galriro.check.comment;

import eu.galriro.check.base.CommentCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This {@link JavaDocTagCompletenessCheck} analyzes JavaDoc comments and their associated {@link ShallowEntity}.<br>
 * It is only applicable for Java.<br>
 * All JavaDoc tags in the comment must be valid for the {@link EJavaDocTag} class. If inline JavaDoc tags are used they
 * must not be nested.
 */
@ACheck(name = "Incorrect JavaDoc usage", description = "Incorrect used JavaDoc tags clutter comments and "
		+ "make them less useable", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class JavaDocTagCompletenessCheck extends CommentCheckBase {

	/**
	 * The current comment token.
	 */
	private IToken commentToken;

	/**
	 * Tokens of the context.
	 */
	private List<IToken> contextTokens;

	/** {@inheritDoc} */
	@Override
	protected void processComment(IToken token, int startLine, int endLine) throws CheckException {
		// Only documentation comments are analyzed; all other comments are ignored.
		if (token.getType() != ETokenType.DOCUMENTATION_COMMENT) {
			return;
		}

		// Kept in fields so that handleInlineTag can report on the whole comment token. Both are
		// overwritten for every comment.
		commentToken = token;
		contextTokens = context.getTokens();
		Optional<ShallowEntity> relatedEntity = getRelatedEntity(token);

		// if comments are not attached to a shallow entity (such as a method), then the comment is not relevant for
		// this check
		if (!relatedEntity.isPresent()) {
			return;
		}

		// The comment delimiters are stripped and the content is rescanned as JavaDoc, so tags
		// become separate tokens.
		String commentContent = context.getLanguage().getCommentContent(token.getText());
		List<IToken> commentTokens = ScannerUtils.getTokens(commentContent, ELanguage.JAVADOC);

		checkComment(token, commentTokens, relatedEntity.get());
	}

	/**
	 * Checks the {@code commentTokens} and creates a finding for the {@code commentToken} if any {@link EJavaDocTag}s
	 * are used incorrectly.
	 */
	private void checkComment(IToken commentToken, List<IToken> commentTokens, ShallowEntity relatedEntity)
			throws CheckException {
		Set<EJavaDocTag> misusages = check(commentTokens, relatedEntity);
		if (!misusages.isEmpty()) {
			String infoText = String.join(", ", misusages.stream().map(tag -> tag.toString()).sorted()
					.collect(Collectors.toList()));
			createFinding("Incorrect JavaDoc Tags: " + infoText, commentToken);
		}
	}

	/**
	 * Returns the entity which is associated with this comment. Returns an empty optional, if no entity is associated
	 * with this token.
	 */
	private Optional<ShallowEntity> getRelatedEntity(IToken token) throws CheckException {
		int index = contextTokens.indexOf(token) + 1;
		// A comment that is the last token has no following entity.
		if (index == contextTokens.size()) {
			return Optional.empty();
		}
		IToken nextToken = contextTokens.get(index);
		return Optional.ofNullable(getEntity(nextToken, context.getAbstractSyntaxTree()));
	}

	/**
	 * Returns the entity that starts with the given token.
	 */
	private static ShallowEntity getEntity(IToken nextToken, List<ShallowEntity> ast) {
		// Position 0 means the entity starts with the token. Any other position means the token
		// lies inside the entity, so only its children are searched. A META entity starting with
		// the token is skipped, and the next sibling is tried.
		for (int i = 0; i < ast.size(); i++) {
			ShallowEntity entity = ast.get(i);
			int index = entity.includedTokens().indexOf(nextToken);
			switch (index) {
			case -1:
				continue;
			case 0:
				if (ast.get(i).getType() != EShallowEntityType.META) {
					return ast.get(i);
				}
				continue;
			default:
				return getEntity(nextToken, entity.getChildren());
			}
		}
		return null;
	}

	/**
	 * Returns the {@link EJavaDocTag}s that are used incorrectly.
	 * 
	 * @param relatedEntity
	 *            Entity which is associated with the {@code commentTokens}.
	 */
	private Set<EJavaDocTag> check(List<IToken> commentTokens, ShallowEntity relatedEntity) throws CheckException {
		Set<EJavaDocTag> misusages = new HashSet<>();
		for (int i = 0; i < commentTokens.size(); i++) {
			IToken token = commentTokens.get(i);
			// Only tag tokens are handled. handle returns the index to continue from, and the loop
			// increment then moves one token further.
			if (EJavaDocTag.TAG_TOKEN_TYPES.contains(token.getType())) {
				i = handle(i, commentTokens, relatedEntity, misusages);
			}
		}
		return misusages;
	}

	/**
	 * Handles the comment to find out which {@link EJavaDocTag}s are used incorrectly.
	 * 
	 * @param i
	 *            The index of the current token.
	 * @return The next index which should be targeted.
	 */
	private int handle(int i, List<IToken> commentTokens, ShallowEntity relatedEntity, Set<EJavaDocTag> misusages)
			throws CheckException {
		IToken token = commentTokens.get(i);
		Optional<EJavaDocTag> javaDocTag = EJavaDocTag.getByTagName(token);
		if (!javaDocTag.isPresent()) {
			// Unknown tag names yield no finding.
			return i;
		}

		int index = i;
		if (token.getType() == ETokenType.JAVADOC_INLINE_TAG) {
			index = handleInlineTag(index, commentTokens);
		} else if (token.getType() == ETokenType.JAVADOC_TAG) {
			index = handleTag(index, commentTokens);
		}

		// The tag token and its arguments up to the end index are passed to the tag's own check.
		if (index < 0 || !javaDocTag.get().check(commentTokens.subList(i, index), relatedEntity)) {
			misusages.add(javaDocTag.get());
		}

		// Block tags resume right after the tag token, so the loop reaches the next block tag
		// itself. Inline tags continue past their closing token.
		if (token.getType() == ETokenType.JAVADOC_INLINE_TAG && index >= 0) {
			return index;
		}
		return i;
	}

	/**
	 * Checks the inline tag for nested inline JavaDoc tags.<br>
	 * If an illegal nesting is found, a finding is created.
	 * 
	 * @param i
	 *            The current index.
	 * @return The next index that should be targeted.
	 */
	private int handleInlineTag(int i, List<IToken> commentTokens) throws CheckException {
		// The search starts after the tag token and returns the index of the closing token that
		// matches the opening one.
		int index = TokenStreamUtils.findMatchingClosingToken(commentTokens, i + 1, EJavaDocParameter.OPENING_TOKEN_TYPES,
				EJavaDocParameter.CLOSING_TOKEN_TYPES);

		if (index == -1) {
			return -1;
		}

		// check for nested inline JavaDoc tags
		int nextInlineTag = TokenStreamUtils.firstTokenOfType(commentTokens, i + 1, index,
				ETokenType.JAVADOC_INLINE_TAG);
		// Nesting is reported on the whole comment, once per outer inline tag, and is kept apart
		// from the set of misused tags.
		if (nextInlineTag != -1) {
			createFinding("Nesting inline JavaDoc tags", commentToken);
		}

		return index + 1;
	}

	/**
	 * Returns the end of the comment's next JavaDoc tag.<br>
	 * This is the index of the next tag or, if it is the last, the length of the comment.
	 */
	private static int handleTag(int i, List<IToken> commentTokens) {
		// A block tag's arguments run to the next block tag or to the end of the comment. In
		// `@param a x @return y` the `@param` section ends at the `@return` index.
		int index = TokenStreamUtils.firstTokenOfType(commentTokens, i + 1, ETokenType.JAVADOC_TAG);
		if (index == -1) {
			index = commentTokens.size();
		}
		return index;
	}
}
