package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;
import com.melnevo.index.code_change.MethodMatchRegion;

import eu.galriro.check.framework.typetracker.TypedVariable;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Knows the renamings that changes of code consist of. Method and class renamings are found in the matched method
 * regions of all snapshots (a method matched to one of another name or class) and kept. Variable renamings hold only
 * while the versions of one method are compared: the first pairing of an old and a new variable of the same type
 * becomes the rule in the current scope (entity), and later pairings must follow it.
 */
public class RenameDetector implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The new method names by old method name. */
	private final Map<String, String> methodRenamings = new HashMap<>();

	/** The new class names by old class name. */
	private final Map<String, String> classRenamings = new HashMap<>();

	/** The new variable names by old variable name in the nested scopes, innermost first. */
	private final Deque<Map<String, String>> variableScopes = new ArrayDeque<>();

	/** Constructor. */
	public RenameDetector() {
		reset();
	}

	/**
	 * Adds the method and class renamings of the given matched method regions and returns whether a renaming was
	 * new.
	 */
	public boolean detectRenames(List<MatchRegion> regions) {
		boolean newRenamingDetected = false;
		for (MatchRegion region : regions) {
			if (region.isMatched() && region instanceof MethodMatchRegion
					&& region.getMatch() instanceof MethodMatchRegion) {
				MethodMatchRegion newMethod = (MethodMatchRegion) region;
				MethodMatchRegion oldMethod = (MethodMatchRegion) region.getMatch();
				newRenamingDetected |= addRenaming(methodRenamings, oldMethod.getSimpleName(),
						newMethod.getSimpleName());
				newRenamingDetected |= addRenaming(classRenamings, oldMethod.getParentName(),
						newMethod.getParentName());
			}
		}
		return newRenamingDetected;
	}

	/** Adds the renaming if the names differ and returns whether it was new. */
	private static boolean addRenaming(Map<String, String> renamings, String oldName, String newName) {
		if (oldName == null || newName == null || oldName.equals(newName) || newName.equals(renamings.get(oldName))) {
			return false;
		}
		renamings.put(oldName, newName);
		return true;
	}

	/** Forgets the variable renamings. */
	public void reset() {
		variableScopes.clear();
		enterScope();
	}

	/** Opens a scope for variable renamings. */
	public void enterScope() {
		variableScopes.push(new HashMap<>());
	}

	/** Closes the innermost scope and forgets its variable renamings. */
	public void exitScope() {
		variableScopes.pop();
	}

	/**
	 * Returns whether the new variable may stand for the old one: both have the same type and the old name is renamed
	 * to the new one, or not renamed yet, in which case this renaming is recorded in the innermost scope.
	 */
	public boolean isValidVariableRenaming(TypedVariable oldVariable, TypedVariable newVariable) {
		if (!Objects.equals(oldVariable.getTypeName(), newVariable.getTypeName())) {
			return false;
		}
		String oldName = oldVariable.getVariableName();
		for (Map<String, String> scope : variableScopes) {
			if (scope.containsKey(oldName)) {
				return scope.get(oldName).equals(newVariable.getVariableName());
			}
		}
		variableScopes.peek().put(oldName, newVariable.getVariableName());
		return true;
	}

	/** Returns whether a renaming of the given method is known. */
	public boolean existsMethodRenamingRuleFor(String oldMethodName) {
		return methodRenamings.containsKey(oldMethodName);
	}

	/** Returns whether the method is known to be renamed to the new name. */
	public boolean isValidMethodRenaming(String oldMethodName, String newMethodName) {
		return newMethodName.equals(methodRenamings.get(oldMethodName));
	}

	/** Returns whether a renaming of the given class is known. */
	public boolean existsClassRenamingRuleFor(String oldClassName) {
		return classRenamings.containsKey(oldClassName);
	}

	/** Returns whether the class is known to be renamed to the new name. */
	public boolean isValidClassRenaming(String oldClassName, String newClassName) {
		return newClassName.equals(classRenamings.get(oldClassName));
	}
}
