/*
 * Derives dependencies between IEC Structured Text units, which are the shallow parser's METHOD
 * entities and are treated as types. The static registerVariableWrites and
 * unregisterVariableWrites keep a shared index from each external (global) variable to the units
 * that assign it. Extraction only reads that index, so the index must be set through
 * setStVariableDependencyIndex and writes registered before extractDependencies runs. Within a
 * unit, reading a global variable adds a dependency on every other unit that writes it. An
 * identifier followed by '(' adds a call dependency on that name, or on the declared type of a
 * local variable with that name.
 */
package org.solmerio.engine.index.dependencies.iec;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.element_details.VariableDeclarationDetail;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

public class StructuredTextDependencyExtractor extends DependencyExtractorBase {

	/**
	 * Set through setStVariableDependencyIndex; within this class the instance only reads from it,
	 * during extraction.
	 */
	private StructuredTextVariableWriteIndex variableDependencyIndex;

	/* package */ static final Set<ETokenType> TYPE_CLOSING_KEYWORDS = CollectionUtils.asHashSet(
			ETokenType.END_ALGORITHM, ETokenType.END_ALGORITHM_BLOCK,
			ETokenType.END_FUNCTION, ETokenType.END_FUNCTION_BLOCK,
			ETokenType.END_PROGRAM);

	/**
	 * Removes all variable writes in the given file from the index.
	 */
	public static void unregisterVariableWrites(TokenElementInfo element, StructuredTextVariableWriteIndex stVariableWriteIndex)
			throws StorageException {
		// Writes are keyed by unit name, so removal uses the names of this file's METHOD entities,
		// the same names registerVariableWrites stores.
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(element.getShallowEntities(),
				EShallowEntityType.METHOD);
		stVariableWriteIndex.removeVariableWritesForTypes(CollectionUtils.map(types, ShallowEntity::getName));
	}

	/**
	 * Indexes all writes of global variables in the given element. Writes are
	 * only counted as such, if a global variable appears on the left-hand side
	 * of an assignment. Only variables declared as external (see
	 * {@link VariableDeclarationDetail#getExternalVariables()}) are considered
	 * as global.
	 */
	public static void registerVariableWrites(TokenElementInfo element, ISolmeRioLogger logger,
			StructuredTextVariableWriteIndex variableDependencyIndex) throws StorageException {
		VariableDeclarationDetail variableDetail = element.getFirstDetailOfType(VariableDeclarationDetail.class);
		// Without variable metadata the external variables are unknown, so the file is logged as
		// an error and nothing is registered.
		if (variableDetail == null) {
			logger.error("Cannot register variable writes for " + element.getUniformPath()
					+ ", because there is no variable declaration metadata.");
			return;
		}
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(element.getShallowEntities(),
				EShallowEntityType.METHOD);
		for (ShallowEntity method : methods) {
			String currentType = method.getName();
			List<ShallowEntity> statements = ShallowEntityTraversalUtils
					.listEntitiesOfType(method.getChildren(), EShallowEntityType.STATEMENT);
			for (ShallowEntity statement : statements) {
				registerVariableWrites(statement, currentType, variableDetail.getExternalVariables(),
						variableDependencyIndex);
			}
		}
	}

	/**
	 * Records an external variable as written only when it appears before the first assignment
	 * token of an assignment statement. For example, in `g1 := g2 + 1;` with g1 and g2 both
	 * external, only g1 is recorded as written by currentType, because g2 follows ':='.
	 */
	public static void registerVariableWrites(ShallowEntity statement, String currentType,
			Set<String> externalVariables, StructuredTextVariableWriteIndex variableDependencyIndex)
					throws StorageException {
		boolean assignmentSeen = false;
		for (IToken token : statement.includedTokens()) {
			if (token.getType().isIdentifier() && externalVariables.contains(token.getText())) {
				if (isAssignment(statement) && !assignmentSeen) {
					String variable = token.getText();
					variableDependencyIndex.addVariableWrites(variable, Collections.singleton(currentType));
				}
			} else if (token.getType() == ETokenType.ASSIGNMENT) {
				assignmentSeen = true;
			}
		}
	}

	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) throws StorageException {
		VariableDeclarationDetail variableDetail = tokenElementInfo
				.getFirstDetailOfType(VariableDeclarationDetail.class);
		// Without the metadata neither reads nor calls can be resolved, so an empty list is
		// returned after logging.
		if (variableDetail == null) {
			logger.error("Cannot extract dependencies for " + uniformPath
					+ ", because there is no variable declaration metadata.");
			return CollectionUtils.emptyList();
		}
		return extractDependencies(tokenElementInfo, includeThirdPartyDependencies, variableDetail);
	}

	private List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, VariableDeclarationDetail variableDeclarationDetails)
					throws StorageException {
		List<TypeDependencies> dependencies = new ArrayList<>();
		// Keys are lower-cased so that a call name in any letter case finds the local variable's
		// type in handleControlDependency.
		Map<String, String> localVariableTypes = new HashMap<>();
		for (String variable : variableDeclarationDetails.getLocalVariables()) {
			localVariableTypes.put(variable.toLowerCase(),
					variableDeclarationDetails.getTypeOfLocalVariable(variable));
		}
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(tokenElementInfo.getShallowEntities(),
				EShallowEntityType.METHOD);
		// Adds one TypeDependencies per unit in the file, even when a unit has no targets.
		for (ShallowEntity type : types) {
			dependencies.add(extractDependencies(type, variableDeclarationDetails, localVariableTypes,
					includeThirdPartyDependencies));
		}
		return dependencies;
	}

	private TypeDependencies extractDependencies(ShallowEntity type,
			VariableDeclarationDetail variableDeclarationDetails, Map<String, String> localVariableTypes,
			boolean includeThirdPartyDependencies) throws StorageException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(type.getChildren(),
				EShallowEntityType.STATEMENT);
		ListMap<String, TextRegionLocation> targets = new ListMap<>();
		for (ShallowEntity statement : statements) {
			handleStatement(statement, variableDeclarationDetails, localVariableTypes, includeThirdPartyDependencies,
					type, targets);
		}
		return new TypeDependencies(type.getName(), targets);
	}

	private void handleStatement(ShallowEntity statement, VariableDeclarationDetail variableDeclarationDetails,
			Map<String, String> localVariableTypes, boolean includeThirdPartyDependencies, ShallowEntity type,
			ListMap<String, TextRegionLocation> targets) throws StorageException {
		IToken previousToken = null;
		boolean assignmentSeen = false;
		for (IToken token : statement.includedTokens()) {
			if (token.getType().isIdentifier()
					&& variableDeclarationDetails.getExternalVariables().contains(token.getText())) {
				// Counts as a read an external variable after ':=', or anywhere in a statement
				// that isAssignment rejects. The assigned variable on the left is a write, so it
				// creates no dependency here.
				if (assignmentSeen || !isAssignment(statement)) {
					handleGlobalVariableRead(token, type, targets);
				}
			} else if (token.getType() == ETokenType.ASSIGNMENT) {
				assignmentSeen = true;
			} else if (token.getType() == ETokenType.LPAREN && previousToken != null
					&& previousToken.getType().isIdentifier()) {
				// An identifier directly followed by '(' is taken as a call, as in `fb1(IN := 1)`.
				handleControlDependency(previousToken, localVariableTypes,
						includeThirdPartyDependencies, targets);
			}
			// Updated after every token, so the '(' check always sees the token just before it.
			previousToken = token;
		}
	}

	@SuppressWarnings("unchecked")
	private void handleGlobalVariableRead(IToken variable, ShallowEntity type,
			ListMap<String, TextRegionLocation> targets) throws StorageException {
		// Writers come from the shared index. A variable that no unit has been registered as
		// writing yields null and adds no dependency.
		TreeSet<String> writes = variableDependencyIndex.getValue(variable.getText());
		if (writes == null) {
			return;
		}
		for (String target : writes) {
			// Skips the reading unit itself, comparing names without regard to case. If g is
			// written by A and B and read in A, the result is one dependency, on B.
			if (!type.getName().equalsIgnoreCase(target)) {
				targets.add(target, createLocation(uniformPath, variable));
			}
		}
	}

	private void handleControlDependency(IToken call, Map<String, String> localVariableTypes,
			boolean includeThirdPartyDependencies, ListMap<String, TextRegionLocation> targets) {
		String target = call.getText();
		// If the called name is a local variable, such as an instance fb1 declared with type MyFB,
		// the dependency points to MyFB rather than fb1.
		String targetType = localVariableTypes.get(target.toLowerCase());
		if (targetType != null) {
			target = targetType;
		}
		// Unknown targets are kept only when third-party dependencies are requested.
		if (typeLookupEnvironment.isKnownType(target) || includeThirdPartyDependencies) {
			targets.add(target, createLocation(uniformPath, call));
		}
	}

	/** Checks if a statement is an assignment. */
	private static boolean isAssignment(ShallowEntity statement) {
		// Only the 'simple statement' subtype can count as an assignment. Any other subtype
		// returns false, even if it contains an assignment token.
		if (!"simple statement".equals(statement.getSubtype())) {
			return false;
		}
		for (IToken token : statement.includedTokens()) {
			if (token.getType() == ETokenType.ASSIGNMENT) {
				return true;
			}
		}
		return false;
	}

	public void setStVariableDependencyIndex(StructuredTextVariableWriteIndex stVariableDependencyIndex) {
		this.variableDependencyIndex = stVariableDependencyIndex;
	}

}
