package com.melnevo.core.tfs;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.solmerio.lib.commons.collections.BidirectionalMap;
import org.solmerio.lib.commons.collections.CollectionUtils;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * A REST client for the "_apis/wit" endpoint.
 */
public interface IWorkItemRestClient {

    /** Maximum number of IDs or revisions per call. */
    int MAX_IDS_OR_REVS_PER_CALL = 200;

    /** Value of the expand parameter for relations. */
    String EXPAND_RELATIONS = "relations";

    /**
     * Returns the IDs of the work items matching the given query.
     */
    @Headers("Content-Type: application/json")
    @POST("_apis/wit/wiql?api-version=1.0")
    Call<WorkItemIds> getWorkItemIds(@Body WiqlQuery query);

    /**
     * Returns the work items with expanded relations.
     */
    @GET("_apis/wit/workitems?api-version=1.0&$expand=relations")
    Call<WorkItems> getWorkItemsWithRelations(@Query("ids") String workItemIdsAsString);

    /**
     * Without expanded relations.
     */
    @GET("_apis/wit/workitems?api-version=1.0")
    Call<WorkItems> getWorkItems(@Query("ids") String workItemIdsAsString, @Query("fields") String fieldsAsString);

    /**
     * Returns the revisions of a work item.
     */
    @GET("_apis/wit/workitems/{id}/revisions?api-version=1.0")
    Call<WorkItems> getWorkItemRevision(@Path("id") String workItemId, @Query("$skip") int revisionId,
                                        @Query("$expand") String expand);

    /**
     * Returns the field definitions.
     */
    @GET("_apis/wit/fields?api-version=1.0")
    Call<FieldTypes> getFieldDefinitions();

    /** Represents the work item IDs returned by {@link IWorkItemRestClient#getWorkItemIds(WiqlQuery)}. */
    class WorkItemIds {

        /**
         * Filled from the "workItems" array of the WIQL response. Only the id of each entry is
         * read.
         */
        private List<SparseTfsWorkItem> workItems;

        /** @see #workItems */
        public List<String> getWorkItemIds() {
            // Each entry contributes its id as given in the JSON. An entry without an id
            // contributes null.
            return CollectionUtils.map(workItems, item -> item.getId());
        }

        private class SparseTfsWorkItem {
            private String id;

            public String getId() {
                return id;
            }
        }
    }

    /** Helper class to parse work items responses. */
    class WorkItems {

        /** The work items in the response. */
        @SerializedName("value")
        private final List<TfsWorkItem> workItems;

        /** Constructor. */
        public WorkItems(List<TfsWorkItem> workItems) {
            // Keeps the passed list itself, so later changes by the caller show through
            // getWorkItems.
            this.workItems = workItems;
        }

        /** Returns {@link #workItems} */
        public List<TfsWorkItem> getWorkItems() {
            return workItems;
        }
    }

    /**
     * Helper class for a single query.
     */
    class WiqlQuery {

        /**
         * The query, used to build up the JSON sent to the server.
         */
        @SuppressWarnings("unused")
        private final String query;

        /** Constructor. */
        public WiqlQuery(String query) {
            // The field name becomes the JSON key of the request body, so renaming it changes what
            // the server receives.
            this.query = query;
        }

    }

    /**
     * Combines all names and reference names for fields.
     */
    class FieldTypes {

        /** Raw information */
        @SerializedName("value")
        private List<Type> fieldDescriptions;

        /**
         * Combines name and reference names into a bidirectional map.
         */
        public BidirectionalMap<String, String> getNameToReferenceNameMapping() {
            BidirectionalMap<String, String> bimap = new BidirectionalMap<>();
            // Requires the response to have contained a "value" array.
            for (Type description : fieldDescriptions) {
                // The display name is the key and the reference name the value, e.g. Activity ->
                // Microsoft.VSTS.Common.Activity.
                bimap.put(description.getName(), description.getReferenceName());
            }
            return bimap;
        }

        /**
         * A single field definition of the JSON response.
         */
        private class Type {

            /**
             * the name of a field to display in a UI<br>
             * <br>
             * <b>Example: </b>Activity
             */
            String name;

            /**
             * the name of a field referenced by code<br>
             * <br>
             * <b>Example: </b>Microsoft.VSTS.Common.Activity
             */
            String referenceName;

            /** Returns the {@link Type#referenceName} */
            public String getReferenceName() {
                return referenceName;
            }

            /** Returns the {@link Type#name} */
            public String getName() {
                return name;
            }
        }

    }
}
