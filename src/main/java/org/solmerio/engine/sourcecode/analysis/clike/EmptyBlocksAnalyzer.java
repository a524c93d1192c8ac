/*
 * Reports entities that have no child entities and whose tokens end in an empty brace pair, as
 * Empty blocks findings under Code Anomalies spanning the entity. Empty methods and types can be
 * exempted by the two public flags; attributes are never reported.
 */
package org.solmerio.engine.sourcecode.analysis.clike;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.analysis.FindingAnalyzerBase;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Finds empty blocks (<code>{ }</code>) of statements, methods and types in languages with C
 * syntax.
 */
public class EmptyBlocksAnalyzer extends FindingAnalyzerBase {

	/** Whether empty methods are allowed. */
	public boolean allowEmptyMethods = false;

	/** Whether empty types are allowed. */
	public boolean allowEmptyTypes = false;

	/** {@inheritDoc} */
	@Override
	protected void analyzeElement(ITokenElement element) throws SolmeRioException {
		List<ShallowEntity> entities = element.getShallowEntities(getLogger());
		if (entities == null) {
			return;
		}
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(entities)) {
			// && binds tighter than ||, so each type check pairs only with its own flag; the
			// entity is skipped as soon as any one clause holds.
			if (entity.hasChildren() || !hasEmptyBody(entity.includedTokens())
					|| entity.getType() == EShallowEntityType.METHOD && allowEmptyMethods
					|| entity.getType() == EShallowEntityType.TYPE && allowEmptyTypes
					|| entity.getType() == EShallowEntityType.ATTRIBUTE) {
				continue;
			}
			// Statements name their subtype, so an empty if statement gives Empty `if` block;
			// other types use the lowercased type name, such as Empty method.
			String kind = entity.getType() == EShallowEntityType.STATEMENT ? "`" + entity.getSubtype() + "` block"
					: entity.getType().name().toLowerCase();
			createFinding(element, "Code Anomalies", "Empty blocks", "Empty " + kind, entity.getStartOffset(),
					entity.getEndOffset(), FINDINGS_KEY);
		}
	}

	/** Returns whether the tokens end with an empty pair of braces. */
	private static boolean hasEmptyBody(List<IToken> tokens) {
		int size = tokens.size();
		// A trailing semicolon is ignored: for class A { } ; the end drops from 5 to 4 and tokens
		// 2 and 3 form the brace pair. Fewer than two remaining tokens give false.
		int end = size > 0 && tokens.get(size - 1).getType() == ETokenType.SEMICOLON ? size - 1 : size;
		return end >= 2 && tokens.get(end - 1).getType() == ETokenType.RBRACE
				&& tokens.get(end - 2).getType() == ETokenType.LBRACE;
	}
}
