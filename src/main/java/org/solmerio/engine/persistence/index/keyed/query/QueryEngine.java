/*
 * Selects the ids of objects matching a query at a timestamp. A helper built from the index, query
 * and preprocessor supplies candidate object states and pre-evaluates its history-dependent
 * computers over them; only then is the filter obtained. Each state is frozen at the timestamp and
 * tested.
 */
package org.solmerio.engine.persistence.index.keyed.query;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.store.StorageException;

/** Runs queries on keyed object indexes. */
public class QueryEngine {

	/** Returns the ids of the objects that match the query in their state at the timestamp. */
	public static <T> List<String> selectIds(KeyedObjectIndexBase<T> index, String query, long timestamp,
			IQueryPreprocessor preprocessor) throws QueryParsingException, QueryCompilationException, StorageException {
		QueryHelper<T> helper = new QueryHelper<>(index, query, preprocessor);
		List<TimedShallowObjectState> objects = helper.executeQuery(timestamp);
		helper.preEvaluateComputers(objects, timestamp);
		Predicate<TimedShallowObjectState> filter = helper.getFrozenObjectFilter();
		List<String> ids = new ArrayList<>();
		for (TimedShallowObjectState object : objects) {
			// Freezing reads the newest version at or before the timestamp. With versions at 10
			// and 20, timestamp 15 reads version 10, while timestamp 5 finds none.
			object.freezeAt(timestamp);
			// Objects with no version at or before the timestamp are skipped before the filter
			// runs.
			if (object.hasNonNullFrozenValue() && filter.test(object)) {
				ids.add(object.getId());
			}
		}
		return ids;
	}
}
