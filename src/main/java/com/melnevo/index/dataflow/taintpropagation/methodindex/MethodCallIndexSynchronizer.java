package com.melnevo.index.dataflow.taintpropagation.methodindex;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.TokenElementUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Keeps the call indexes of the taint analysis up to date: for each method of an added or changed file the methods
 * of the project it calls ("method-calls", calls resolved by name through the {@link MethodIndex}), and from these
 * for each method its callers ("inverse-method-calls").
 */
@ASolmeRioProcessor(description = "Synchronizes the method call indexes of the taint analysis with the content.")
public class MethodCallIndexSynchronizer extends ContentIndexInputProcessorBase {

	/** The method index to read from. */
	@ASolmeRioFieldParameter(parameter = "methods", attribute = "r-index", description = "The method index to read from.")
	public MethodIndex methodIndex;

	/** The calls of each method. */
	@ASolmeRioFieldParameter(parameter = "method-calls", attribute = "rw-index", description = "The calls of each method.")
	public MethodCallIndex methodCallIndex;

	/** The callers of each method. */
	@ASolmeRioFieldParameter(parameter = "inverse-method-calls", attribute = "rw-index", description = "The callers of each method.")
	public MethodCallIndex inverseMethodCallIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		List<String> prefixes = new ArrayList<>(changedPaths);
		prefixes.addAll(contentDelta.getDeletedKeysAsStrings());
		methodCallIndex.removeEntriesStartingWith(prefixes.stream()
				.map(path -> path + MethodTaintGraphIndex.METHOD_SEPARATOR).collect(Collectors.toList()));

		Map<String, Set<String>> methodsByName = new TreeMap<>();
		for (Pair<String, String> method : methodIndex.getAllEntries()) {
			methodsByName.computeIfAbsent(method.getSecond(), name -> new TreeSet<>()).add(method.getFirst());
		}

		PairList<String, ArrayList<String>> calls = new PairList<>();
		for (ITokenElement element : TokenElementUtils
				.listTokenElements(TokenElementIndexDeltaScope.createScope(contentIndex, changedPaths, false))) {
			if (!DataFlowHeuristicFactory.supportsLanguage(element.getLanguage())) {
				continue;
			}
			List<ShallowEntity> entities = element.getShallowEntities(getLogger());
			if (entities != null) {
				collectCalls(element.getUniformPath(), entities, methodsByName, calls);
			}
		}
		methodCallIndex.setValues(calls);

		Map<String, ArrayList<String>> callers = new TreeMap<>();
		for (Pair<String, ArrayList<String>> entry : methodCallIndex.getAllEntries()) {
			for (String called : entry.getSecond()) {
				callers.computeIfAbsent(called, key -> new ArrayList<>()).add(entry.getFirst());
			}
		}
		inverseMethodCallIndex.removeValues(inverseMethodCallIndex.getAllKeys());
		inverseMethodCallIndex.setValues(new PairList<>(callers));
		return null;
	}

	/** Adds the resolved calls of the methods among the entities (also in nested types). */
	private static void collectCalls(String uniformPath, List<ShallowEntity> entities,
			Map<String, Set<String>> methodsByName, PairList<String, ArrayList<String>> calls) {
		Map<String, List<ShallowEntity>> entitiesByIdentifier = new TreeMap<>();
		collectMethodEntities(uniformPath, entities, entitiesByIdentifier);
		for (Map.Entry<String, List<ShallowEntity>> method : entitiesByIdentifier.entrySet()) {
			Set<String> called = new HashSet<>();
			for (ShallowEntity overload : method.getValue()) {
				for (String name : getCalledNames(overload.includedTokens())) {
					called.addAll(methodsByName.getOrDefault(name, new TreeSet<>()));
				}
			}
			calls.add(method.getKey(), new ArrayList<>(new TreeSet<>(called)));
		}
	}

	/** Adds the method entities (also in nested types) by identifier; overloads share one identifier. */
	private static void collectMethodEntities(String uniformPath, List<ShallowEntity> entities,
			Map<String, List<ShallowEntity>> methods) {
		for (ShallowEntity entity : entities) {
			if (entity.getType() == EShallowEntityType.METHOD && entity.getName() != null) {
				methods.computeIfAbsent(uniformPath + MethodTaintGraphIndex.METHOD_SEPARATOR + entity.getName(),
						identifier -> new ArrayList<>()).add(entity);
			} else if (entity.getType() == EShallowEntityType.TYPE || entity.getType() == EShallowEntityType.MODULE) {
				collectMethodEntities(uniformPath, entity.getChildren(), methods);
			}
		}
	}

	/**
	 * Returns the lower case names called in the tokens: names followed by an opening parenthesis, and the names after
	 * ABAP <code>CALL FUNCTION</code>, <code>CALL METHOD</code> and <code>PERFORM</code>.
	 */
	private static Set<String> getCalledNames(List<IToken> tokens) {
		Set<String> names = new HashSet<>();
		for (int i = 0; i + 1 < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.IDENTIFIER && tokens.get(i + 1).getType() == ETokenType.LPAREN) {
				names.add(tokens.get(i).getText().toLowerCase());
			} else if (type == ETokenType.PERFORM) {
				names.add(tokens.get(i + 1).getText().toLowerCase());
			} else if (type == ETokenType.CALL && i + 2 < tokens.size()) {
				names.add(tokens.get(i + 2).getText().replace("'", "").toLowerCase());
			}
		}
		return names;
	}
}
