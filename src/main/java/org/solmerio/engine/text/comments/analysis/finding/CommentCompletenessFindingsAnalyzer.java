package org.solmerio.engine.text.comments.analysis.finding;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.galriro.check.framework.core.xpath.ShallowEntityXPath;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.text.comments.analysis.CommentAnalysisBase;

/**
 * Finds the entities selected by an XPath expression (default: types, methods and attributes)
 * that have no interface comment.
 */
public class CommentCompletenessFindingsAnalyzer extends CommentAnalysisBase {

	/** The default selection of the entities that need comments. */
	private static final String DEFAULT_SELECTION = "//TYPE | //METHOD | //ATTRIBUTE";

	/** Whether a comment at the start of the entity's body counts as its comment. */
	public boolean allowCommentInside = false;

	/** The XPath expression selecting the entities that need comments. */
	public String entitySelectionExpression;

	/** Whether only documentation comments count. */
	public boolean requireDocComment = false;

	/** The commented entities of the current element. */
	private final Map<ShallowEntity, Boolean> commentedEntities = new IdentityHashMap<>();

	/** {@inheritDoc} */
	@Override
	protected void analyzeElement(ITokenElement element) throws SolmeRioException {
		commentedEntities.clear();
		super.analyzeElement(element);
		for (ShallowEntity entity : selectEntities(element)) {
			if (!commentedEntities.containsKey(entity) && !(allowCommentInside && hasCommentInside(element, entity))) {
				handleUncommented(element, entity);
			} else {
				handleCommented(element, entity);
			}
		}
	}

	/** Handles a selected entity without comment: creates a finding. */
	protected void handleUncommented(ITokenElement element, ShallowEntity entity) throws SolmeRioException {
		createFinding(element, FINDING_CATEGORY, "Missing interface comment",
				"Interface comment missing for `" + entity.getName() + "`", entity.getStartOffset(),
				entity.getStartOffset(), FINDINGS_KEY);
	}

	/** Handles a selected entity with comment. */
	protected void handleCommented(ITokenElement element, ShallowEntity entity) {
		// nothing to report
	}

	/** {@inheritDoc} */
	@Override
	protected void analyzeComment(ITokenElement element, IToken comment, String category,
			ShallowEntity documentedEntity) {
		if (documentedEntity != null
				&& (!requireDocComment || comment.getType() == ETokenType.DOCUMENTATION_COMMENT)) {
			commentedEntities.put(documentedEntity, true);
		}
	}

	/** Returns whether a comment follows the entity's first token of its body. */
	private boolean hasCommentInside(ITokenElement element, ShallowEntity entity) throws SolmeRioException {
		int start = entity.hasChildren() ? entity.getChildren().get(0).getStartOffset() : entity.getEndOffset();
		for (IToken token : element.getTokens(getLogger())) {
			if (token.getOffset() > entity.getStartOffset() && token.getOffset() < start
					&& token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT
					&& (!requireDocComment || token.getType() == ETokenType.DOCUMENTATION_COMMENT)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the entities of the element that need comments. */
	protected List<ShallowEntity> selectEntities(ITokenElement element) throws SolmeRioException {
		List<ShallowEntity> entities = element.getShallowEntities(getLogger());
		if (entities == null) {
			return Collections.emptyList();
		}
		DocumentRootShallowEntity root = new DocumentRootShallowEntity(element.getName());
		root.setChildren(new ArrayList<>(entities));
		try {
			return ShallowEntityXPath.select(root,
					entitySelectionExpression == null ? DEFAULT_SELECTION : entitySelectionExpression);
		} catch (CheckException e) {
			throw new SolmeRioException(e);
		}
	}
}
