package eu.galriro.check.javascript;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashMap;
import java.util.Map;

/**
 * This method checks for usages for methods which might be replaced by Closure methods for better
 * cross-browser compatibility.
 */
@ACheck(name = "Google Closure Method Check", description = "For optimal cross-browser compatibility, certain "
		+ "JavaScript method calls should be replaced with their matching Google Closure methods. "
		+ "Please note that this check uses a heuristic which might lead to false positives.", groupName = "Cross-Browser Compatibility", defaultEnablement = EFindingEnablement.OFF, languages = {
				ELanguage.JAVASCRIPT }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class UseClosureMethodInsteadCheck extends JavascriptMethodCompatibilityCheckBase {

	/** Maps found JavaScript methods to their corresponding Google Closure method */
	private final Map<String, String> closureReplacements = new HashMap<>();

	/**{@inheritDoc} */
	@Override
	protected void buildMethodMap() {
		// The counts are handed unchanged to the base class, which decides when a call is
		// suspicious. trim is registered with NO_ARGS instead of a count.
		addSuspicousStringMethod("contains", 1, 2);
		addSuspicousStringMethod("endsWith", 1, 2);
		addSuspicousStringMethod("startsWith", 1, 2);
		addSuspicousStringMethod("trim", NO_ARGS);

		addSuspicousArrayMethod("filter", 1, 2);
		addSuspicousArrayMethod("find", 1, 2);
		addSuspicousArrayMethod("findIndex", 1, 2);
		addSuspicousArrayMethod("forEach", 1, 2);
		addSuspicousArrayMethod("indexOf", 2);
		addSuspicousArrayMethod("map", 1, 2);
		addSuspicousArrayMethod("reduce", 1, 2);
		addSuspicousArrayMethod("some", 1, 2);
	}

	/**
	 * Adds a String method for the given method name. The argsCountInterval argument is used for
	 * checking against useless calls like {@code string.trim(47, true)}
	 */
	private void addSuspicousStringMethod(String methodName, Integer... argsCountInterval) {
		// For example, "endsWith" maps to "goog.string.endsWith".
		addSuspicousMethod(methodName, "goog.string." + methodName, argsCountInterval);
	}

	/**
	 * Adds a array method for the given method name. The argsCountInterval argument is used for
	 * checking against useless calls like {@code array.map()}.
	 */
	private void addSuspicousArrayMethod(String methodName, Integer... argsCountInterval) {
		addSuspicousMethod(methodName, "goog.array." + methodName, argsCountInterval);
	}

	/**
	 * Add a check for the given suspicious method (e.g. {@code endsWith()}) and the corresponding
	 * closure method (e.g. {@code goog.string.endsWith()}), for which the found method call with the
	 * given method parameters is suspicious (defined via {@code argsCountInterval})
	 */
	protected void addSuspicousMethod(String methodName, String closureMethod, Integer... argsCountInterval) {
		// The map and the base registration must stay in step. getFindingMessage looks the name up
		// here, and a missing entry would print "null()". Registering a name twice keeps the later
		// Closure method.
		closureReplacements.put(methodName, closureMethod);
		super.addSuspicousMethod(methodName, argsCountInterval);
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(String methodName) {
		// For example, "trim" yields "`trim()` should be replaced with `goog.string.trim()`".
		return "`" + methodName + "()` should be replaced with `" + closureReplacements.get(methodName) + "()`";
	}
}
