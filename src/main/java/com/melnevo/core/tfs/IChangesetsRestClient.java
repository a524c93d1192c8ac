package com.melnevo.core.tfs;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * A REST client for the "_apis/tfvc/changesets" endpoint.
 */
public interface IChangesetsRestClient {

	/**
	 * Returns the work items associated with the given changeset.
	 */
	@GET("_apis/tfvc/changesets/{changeSetId}/workitems?api-version=1.0")
	Call<AssociatedWorkItems> getAssociatedWorkItems(@Path("changeSetId") int changeSetId);

	/**
	 * Holds multiple {@link AssociatedWorkItem}.
	 */
	class AssociatedWorkItems {

		/** The associated work items. */
		private List<AssociatedWorkItem> value;

		/** Getter for the associated work items. */
		public List<AssociatedWorkItem> getAssociatedWorkItems() {
			// Filled from the response's "value" array. It stays null if the response has no such
			// array.
			return value;
		}
	}

	/**
	 * Represents a link between a workitem and a revision. This object is not compatible with the overall structure of
	 * a work item as in the normal endpoint. When parsing a JSON with this class, only the id will be set.
	 */
	class AssociatedWorkItem {

		/** ID of the workitem */
		private int id;

		/**
		 * Returns the workitem ID
		 */
		@Override
		public String toString() {
			// Only the ID is rendered, since it is the only field this class receives.
			return Integer.toString(id);
		}

		/** @see #id */
		public int getId() {
			// This is 0 if the JSON had no id, because the field is a primitive.
			return id;
		}
	}
}
