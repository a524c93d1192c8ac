/*
 * Suppresses C# dead-store findings for a parameter when it is the sole parameter of a method
 * whose name is passed to a timer constructor in the same file. isFiltered first looks through the
 * control flow graph's entities for a method whose only parameter, of type object, has the
 * variable's name. It then scans the file's full token stream for a new Timer(name) call. Both
 * searches must succeed for the finding to be filtered.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.testutils.LoggerMock;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * If a method having an unused parameter is a timer callback, we don't report a dead store.
 */
public class CsTimerCallbackParameterFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(
			ITokenElement element, List<ShallowEntity> entities, ControlFlowGraph controlFlowGraph,
			ControlFlowNode statement, String variable) throws SolmeRioException {
		
		// If several methods match, findAny returns just one of them, and only that name is
		// searched for below.
		Optional<String> callbackMethodName =
				controlFlowGraph
						.getEntities()
						.stream()
						.filter(methodEntity -> isOnlyParameter(methodEntity, variable))
						.map(ShallowEntity::getName)
						.findAny();
		
		if (!callbackMethodName.isPresent()) {
			return false;
		}

		// All tokens of the file are scanned, so a Timer created in any method or field counts.
		List<IToken> allTokens = element.getTokens(new LoggerMock());
		int timerDeclarationIndex =
				TokenStreamTextUtils.findSequence(allTokens, 0, ETokenType.NEW,
						new String[] { "new", "Timer", "(", callbackMethodName.get(), ")" });
		return timerDeclarationIndex != -1;
	}

	/**
	 * Takes a {@link ShallowEntity} looking like this
	 * public void methodName(...) and returns whether it only has one parameter with the
	 * name {@code parameterName}.
	 */
	private static boolean isOnlyParameter(ShallowEntity methodEntity, String parameterName) {
		// Entities of any other subtype are rejected before their tokens are inspected.
		if (!"method".equals(methodEntity.getSubtype())) {
			return false;
		}
		List<IToken> methodHeadTokens = methodEntity.ownStartTokens();
		int methodNameIndex = TokenStreamTextUtils.findFirst(methodHeadTokens, 0, methodHeadTokens.size(),
				methodEntity.getName());
		if (methodNameIndex == -1) {
			return false;
		}
		// For "void Tick(object state)", name Tick is at index i, "(" at i+1, object at i+2, state
		// at i+3 and ")" at i+4, so state must equal parameterName.
		return TokenStreamUtils.hasTokenTypeSequence(
				methodHeadTokens,
				methodNameIndex,
				new ETokenType[] {
						ETokenType.IDENTIFIER,
						ETokenType.LPAREN,
						ETokenType.OBJECT,
						ETokenType.IDENTIFIER,
						ETokenType.RPAREN
				}) && methodHeadTokens.get(methodNameIndex + 3).getText().equals(parameterName);
	}
}
