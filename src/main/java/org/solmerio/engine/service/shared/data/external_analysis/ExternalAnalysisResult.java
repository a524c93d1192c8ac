package org.solmerio.engine.service.shared.data.external_analysis;

import java.io.Serializable;

/**
 * The result of integrating externally uploaded analysis data for an
 * element, as stored for the element.
 *
 * @param <T>
 *            the type of the data
 */
public abstract class ExternalAnalysisResult<T> implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Returns the data. */
	public abstract T getData();
}
