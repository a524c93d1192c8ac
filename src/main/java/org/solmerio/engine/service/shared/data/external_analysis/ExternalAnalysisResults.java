package org.solmerio.engine.service.shared.data.external_analysis;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;

/**
 * Result object which can hold an arbitrary number of different results
 */
public class ExternalAnalysisResults implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by the canonical class name of each result. Every list keeps insertion order.
	 */
	private final Map<String, List<ExternalAnalysisResult<?>>> results;

	public ExternalAnalysisResults() {
		results = new HashMap<>();
	}

	public ExternalAnalysisResults(List<ExternalAnalysisResult<?>> results) {
		this();
		// Results are filed one by one, so duplicates and the input order are kept.
		results.forEach(this::addResult);
	}

	public ExternalAnalysisResults(ExternalAnalysisResult<?>... results) {
		this(Arrays.asList(results));
	}

	/** Adds a new {@link ExternalAnalysisResult} to this collection */
	public void addResult(ExternalAnalysisResult<?> result) {
		// The key is the runtime class, so a subclass instance is filed under its own name and
		// getByType with the parent class does not find it. Anonymous and local classes have no
		// canonical name, so all of them share the null key.
		String className = result.getClass().getCanonicalName();
		results.putIfAbsent(className, new ArrayList<>());
		results.get(className).add(result);
	}

	/** Adds all {@link ExternalAnalysisResult} in the given collection to this collection */
	public void addAll(ExternalAnalysisResults resultsToAdd) {
		resultsToAdd.results.values().stream().flatMap(Collection::stream)
				.forEach(this::addResult);
	}

	/**
	 * Returns all {@link ExternalAnalysisResult} of a specified type.
	 *
	 * Returns an empty list if no matching results could be found. Note that the returned list is not necessarily
	 * immutable!
	 */
	@SuppressWarnings("unchecked")
	public <T extends ExternalAnalysisResult<?>> List<T> getByType(Class<T> clazz) {
		// The cast holds because addResult files each result under its own class name. The
		// returned list is the live internal one, so adding to it changes this object.
		List<T> result = (List<T>) results.get(clazz.getCanonicalName());
		if (result == null) {
			return Collections.emptyList();
		}
		return result;
	}

	/**
	 * Executes a {@link Consumer} on all results of a specified type.
	 */
	public <T extends ExternalAnalysisResult<?>> void executeOnType(Class<T> clazz, Consumer<T> consumer) {
		getByType(clazz).forEach(consumer::accept);
	}

	/**
	 * Merges the results for all results of a given type using a {@link BinaryOperator} which then replaces the
	 * previous results in the map.
	 */
	public <T extends ExternalAnalysisResult<?>> void mergeResultsOfType(Class<T> clazz, BinaryOperator<T> mergeFunction) {
		// Reduces left to right in insertion order. A single result passes through as is, and no
		// results leaves the map untouched.
		Optional<T> mergedResult = getByType(clazz).stream().reduce(mergeFunction);
		if (mergedResult.isPresent()) {
			// Removed first so that the merged result is the only entry of that type.
			results.remove(clazz.getCanonicalName());
			addResult(mergedResult.get());
		}
	}

	/**
	 * Returns whether this object holds any {@link ExternalAnalysisResult}
	 */
	public boolean isEmpty() {
		// True only while nothing was added, since merging re-adds a result and never leaves an
		// empty list.
		return results.isEmpty();
	}

}
