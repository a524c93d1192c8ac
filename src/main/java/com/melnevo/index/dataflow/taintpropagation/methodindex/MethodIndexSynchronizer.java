/*
 * Keeps the method index in step with the content delta: entries of deleted and changed files are
 * removed by their path prefix, then the shallow entities of each added or changed file with data
 * flow support are walked, and each named method is entered as identifier to lower case name. The
 * removals run before the new values are set, so the re-entered methods of a changed file are not
 * removed with its old ones.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.TokenElementUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Keeps the {@link MethodIndex} up to date with the content: the methods of added or changed files (with data flow
 * support) are entered, those of changed and deleted files removed.
 */
@ASolmeRioProcessor(description = "Synchronizes the method index of the taint analysis with the content.")
public class MethodIndexSynchronizer extends ContentIndexInputProcessorBase {

	/** The method index to write to. */
	@ASolmeRioFieldParameter(parameter = "methods", attribute = "rw-index", description = "The method index to write to.")
	public MethodIndex methodIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		// The separator ends each prefix, so removing "a/b" does not also remove the methods of a
		// file "a/bc".
		methodIndex.removeEntriesStartingWith(
				contentDelta.getDeletedKeysAsStrings().stream().map(path -> path + MethodTaintGraphIndex.METHOD_SEPARATOR)
						.collect(Collectors.toList()));
		methodIndex.removeEntriesStartingWith(changedPaths.stream()
				.map(path -> path + MethodTaintGraphIndex.METHOD_SEPARATOR).collect(Collectors.toList()));

		PairList<String, String> methods = new PairList<>();
		for (ITokenElement element : TokenElementUtils
				.listTokenElements(TokenElementIndexDeltaScope.createScope(contentIndex, changedPaths, false))) {
			// Such files stay without entries; any old ones were removed above.
			if (!DataFlowHeuristicFactory.supportsLanguage(element.getLanguage())) {
				continue;
			}
			List<ShallowEntity> entities = element.getShallowEntities(getLogger());
			// With no entities the file's methods stay removed and none are added.
			if (entities != null) {
				collectMethods(element.getUniformPath(), entities, methods);
			}
		}
		methodIndex.setValues(methods);
		return null;
	}

	/** Adds the methods among the entities (also in nested types) as identifier and lower case name. */
	static void collectMethods(String uniformPath, List<ShallowEntity> entities, PairList<String, String> methods) {
		for (ShallowEntity entity : entities) {
			if (entity.getType() == EShallowEntityType.METHOD && entity.getName() != null) {
				// Overloads yield the same identifier, so one file can add several pairs with
				// equal keys.
				methods.add(uniformPath + MethodTaintGraphIndex.METHOD_SEPARATOR + entity.getName(),
						entity.getName().toLowerCase());
			} else if (entity.getType() == EShallowEntityType.TYPE || entity.getType() == EShallowEntityType.MODULE) {
				// Only types and modules are searched further, so a method declared inside another
				// entity kind is not collected.
				collectMethods(uniformPath, entity.getChildren(), methods);
			}
		}
	}
}
