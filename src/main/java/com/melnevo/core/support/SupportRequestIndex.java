package com.melnevo.core.support;

import java.io.Serializable;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/**
 * This index stores support requests from users.
 */
@AIndex(name = SupportRequestIndex.INDEX_NAME)
public class SupportRequestIndex extends SerializationBasedValueIndexBase<SupportRequestIndex.RequestData>
		implements IGlobalIndex {

	/** Name of {@link SupportRequestIndex}. */
	public static final String INDEX_NAME = "support-requests";

	/** Constructor. */
	public SupportRequestIndex(IStore store) {
		// Requests are stored as serialized RequestData, so changing its fields or
		// serialVersionUID affects reading back requests already stored.
		super(store);
	}

	/** Data of a support request. */
	public static class RequestData implements Serializable {

		/**
		 * Serial version UID.
		 */
		private static final long serialVersionUID = 1L;

		/** User provided description of the problem */
		public String problemDescription;

		/** The user agent of the TS instance when the request has been issued. */
		public String userAgent;
	}

}
