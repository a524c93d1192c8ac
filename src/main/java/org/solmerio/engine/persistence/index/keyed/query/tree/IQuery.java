package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.query.engine.CompilationContextBase;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/** A parsed query, which is compiled to a filter of objects in a context. */
public interface IQuery {

	/**
	 * Returns the filter of the query for the objects of the context.
	 * 
	 * @throws QueryCompilationException
	 *             if the query does not fit the attributes of the context.
	 */
	<T> Predicate<T> compile(CompilationContextBase<T> context) throws QueryCompilationException;
}
