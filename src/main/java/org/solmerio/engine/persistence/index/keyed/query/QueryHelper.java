package org.solmerio.engine.persistence.index.keyed.query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;
import org.solmerio.engine.persistence.index.keyed.query.engine.AttributeCollectingDescriberCompilationContext;
import org.solmerio.engine.persistence.index.keyed.query.engine.CompilationContextBase;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryParser;
import org.solmerio.engine.persistence.index.keyed.query.tree.IQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.ISubQueryComputer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Helper class for querying a {@link KeyedObjectIndexBase}. */
/* package */class QueryHelper<T> {

	/** The index to query. */
	private final KeyedObjectIndexBase<T> index;

	/** The parsed query tree. */
	private final IQuery parsedQuery;

	/** The describer of the object being queried. */
	private final IKeyedObjectDescriber<T> describer;

	/** The names of the attributes used by the query (multi-column). */
	private final List<String> attributeNames;

	/** The exact attributes used by the query (single-column). */
	private final PairList<String, String> exactValueColumns;

	/** Maps attribute and column names to the respective index. */
	private final Map<String, Integer> attributeIndex = new HashMap<>();

	/** The compilation context. */
	private final CompilationContextBase<TimedShallowObjectState> compilationContext = new CompilationContextBase<TimedShallowObjectState>() {

		/** {@inheritDoc} */
		@Override
		public EKeyedObjectType getAttributeType(String attribute) {
			return describer.getType(attribute);
		}

		/** {@inheritDoc} */
		@Override
		public Function<TimedShallowObjectState, String> getAttributeAccessor(
				String attribute, String comparisonValue) {
			Integer index = attributeIndex.get(attribute);
			return state -> state.getFrozenValue(index);
		}
	};

	/** Runtime version of query tree. */
	private final Predicate<TimedShallowObjectState> frozenObjectFilter;

	/** Constructor. */
	public QueryHelper(KeyedObjectIndexBase<T> index, String query,
			IQueryPreprocessor preprocessor)
			throws QueryParsingException, QueryCompilationException {
		this.index = index;
		this.parsedQuery = QueryParser.parse(query, preprocessor);

		describer = index.getDescriber();

		AttributeCollectingDescriberCompilationContext<T> context = new AttributeCollectingDescriberCompilationContext<>(
				describer);
		// This first compile only collects which attributes the query reads. Its predicate is
		// discarded.
		parsedQuery.compile(context);

		attributeNames = context.getMultiAccessedAttributes();
		exactValueColumns = context.getExactValueAttributes();

		// Frozen value positions: multi-accessed attributes take 0..n-1 and exact-value columns
		// follow from n. For example, attributes [a, b] and exact column [c] give a=0, b=1, c=2.
		// This layout must match the column order handed to index.query in executeQuery. A name
		// appearing in both lists ends up with its exact-column position, because the later put
		// overwrites it.
		for (int i = 0; i < attributeNames.size(); ++i) {
			attributeIndex.put(attributeNames.get(i), i);
		}

		for (int i = 0; i < exactValueColumns.size(); ++i) {
			attributeIndex.put(exactValueColumns.getFirst(i), i + attributeNames.size());
		}

		// Must run after attributeIndex is complete. Each accessor looks up its position once,
		// while this compile runs, and keeps that Integer. An attribute missing from the map
		// yields null.
		frozenObjectFilter = parsedQuery.compile(compilationContext);
	}

	/**
	 * Pre-evaluates the sub-query computers on the given objects at each
	 * positive post-change evaluation timestamp (in ascending order) and
	 * finally at the start timestamp. Objects without a non-null frozen value
	 * at a timestamp are skipped.
	 */
	public void preEvaluateComputers(List<TimedShallowObjectState> objects, long startTimestamp) {
		List<ISubQueryComputer<TimedShallowObjectState>> computers = getSubQueryComputers();
		// Offsets become absolute times sorted ascending, so computers see older states first.
		// Non-positive times are dropped. For example, start 1000 with offsets {100, 2000} gives
		// [900], then 1000 is appended.
		List<Long> timestamps = getPostChangeEvaluationOffsets().stream()
				.map(offset -> startTimestamp - offset).sorted()
				.filter(timestamp -> timestamp > 0).collect(Collectors.toList());
		// Appended last, so every object is left frozen at startTimestamp when the loops finish.
		timestamps.add(startTimestamp);

		for (long timestamp : timestamps) {
			for (TimedShallowObjectState object : objects) {
				object.freezeAt(timestamp);
				// Objects with no non-null frozen value at this time are not passed to any
				// computer.
				if (!object.hasNonNullFrozenValue()) {
					continue;
				}

				for (ISubQueryComputer<TimedShallowObjectState> computer : computers) {
					computer.updateState(object, timestamp);
				}
			}
		}
	}

	/**
	 * Returns a list of compiled sub-query computers. These must be invoked on
	 * each candidate object in order to compose the final frozen object state.
	 */
	List<ISubQueryComputer<TimedShallowObjectState>> getSubQueryComputers() {
		return compilationContext.getSubQueryComputers();
	}

	/**
	 * Returns the set of offsets into the past of the query execution
	 * timestamp, for each of which a full evaluation should be considered.
	 */
	public Set<Long> getPostChangeEvaluationOffsets() {
		return compilationContext.getPostChangeEvaluationOffsets();
	}

	/** Executes the query. */
	public List<TimedShallowObjectState> executeQuery(long timestamp)
			throws StorageException {
		return index.query(attributeNames, exactValueColumns, timestamp);
	}

	public Predicate<TimedShallowObjectState> getFrozenObjectFilter() {
		return frozenObjectFilter;
	}

}
