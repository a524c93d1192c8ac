package org.solmerio.engine.persistence.index.keyed.query.engine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.tree.ISubQueryComputer;

/**
 * Context in which a query is compiled: it tells the types of the attributes
 * and how their values are read from the objects, and collects the computers
 * and evaluation offsets of history-dependent parts of the query.
 */
public abstract class CompilationContextBase<T> {

	/** The computers of history-dependent parts of the query. */
	private final List<ISubQueryComputer<T>> subQueryComputers = new ArrayList<>();

	/** Offsets before the evaluation time at which objects must also be evaluated. */
	private final Set<Long> postChangeEvaluationOffsets = new HashSet<>();

	/** Returns the type of the attribute, <code>null</code> if it is unknown. */
	public abstract EKeyedObjectType getAttributeType(String attribute);

	/**
	 * Returns the accessor of the attribute's value, for a comparison with the
	 * given value (<code>null</code> if the attribute is not compared to one
	 * value).
	 */
	public abstract Function<T, String> getAttributeAccessor(String attribute, String comparisonValue);

	/** Returns the computers of history-dependent parts of the query. */
	public List<ISubQueryComputer<T>> getSubQueryComputers() {
		return subQueryComputers;
	}

	/** Returns the offsets before the evaluation time at which objects must also be evaluated. */
	public Set<Long> getPostChangeEvaluationOffsets() {
		return postChangeEvaluationOffsets;
	}
}
