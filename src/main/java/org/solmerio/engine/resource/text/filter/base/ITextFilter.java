package org.solmerio.engine.resource.text.filter.base;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * A filter that deletes parts of a text (e.g. generated code) before it is analysed.
 */
public interface ITextFilter {

	/** Returns the deletions for the given text of the element with the given uniform path. */
	List<Deletion> getDeletions(String original, String uniformPath) throws SolmeRioException;
}
