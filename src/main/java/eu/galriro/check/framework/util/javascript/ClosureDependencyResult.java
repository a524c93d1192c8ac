package eu.galriro.check.framework.util.javascript;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.SetMap;

/**
 * The dependencies of the namespaces a JavaScript file provides (Closure library): for each
 * namespace, the namespaces it depends on with the tokens where it does. Dependencies added for
 * the next namespace are attached to the namespace that is added next.
 */
public class ClosureDependencyResult {

	/** The dependencies by namespace. */
	private final Map<String, SetMap<String, IToken>> dependenciesByNamespace = new LinkedHashMap<>();

	/** The dependencies waiting for the next namespace, with their tokens. */
	private final List<Object[]> pendingDependencies = new ArrayList<>();

	/** Adds a namespace the file provides, declared at the token. */
	public void addNamespace(String namespace, IToken token) {
		dependenciesByNamespace.computeIfAbsent(namespace, key -> new SetMap<>());
		for (Object[] pending : pendingDependencies) {
			addDependency(namespace, (String) pending[0], (IToken) pending[1]);
		}
		pendingDependencies.clear();
	}

	/** Adds a dependency of the namespace at the token. */
	public void addDependency(String namespace, String dependency, IToken token) {
		if (namespace.equals(dependency)) {
			return;
		}
		dependenciesByNamespace.computeIfAbsent(namespace, key -> new SetMap<>()).add(dependency, token);
	}

	/** Adds a dependency of the namespace that is added next. */
	public void addDependencyForNextNamespace(String dependency, IToken token) {
		pendingDependencies.add(new Object[] { dependency, token });
	}

	/** Returns the dependencies by namespace. */
	public Map<String, SetMap<String, IToken>> getDependenciesByNamespace() {
		return dependenciesByNamespace;
	}
}
