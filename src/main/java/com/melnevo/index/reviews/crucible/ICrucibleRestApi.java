package com.melnevo.index.reviews.crucible;

import com.melnevo.index.reviews.crucible.data.DetailedReviewData;
import com.melnevo.index.reviews.crucible.data.Repositories;
import com.melnevo.index.reviews.crucible.data.Repository;
import com.melnevo.index.reviews.crucible.data.Reviews;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Defines REST endpoints used in the Crucible REST API.
 */
public interface ICrucibleRestApi {

	/**
	 * The JSON accept header definition.
	 */
	String ACCEPT_JSON_HEADER = "accept: application/json";

	/**
	 * The JSON content-type header definition.
	 */
	String CONTENT_TYPE_JSON_HEADER = "content-type: application/json";

	/**
	 * Fetches all reviews matching a given filter.
	 */
	@Headers({ CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER })
	@GET("rest-service/reviews-v1/filter/{filterName}")
	Call<Reviews> fetchReviews(@Path("filterName") EReviewFilterOption filterOption);

	/**
	 * Fetches all reviews that were modified after {@code fromDate}.
	 */
	@Headers({ CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER })
	@GET("rest-service/reviews-v1/filter")
	Call<Reviews> fetchReviewsModifiedAfter(@Query("fromDate") long fromDate, @Query("project") String project);

	/**
	 * Fetches all reviews that were modified after {@code fromDate} and before {@code toDate}.
	 */
	@GET("rest-service/reviews-v1/filter")
	@Headers({ CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER })
	Call<Reviews> fetchReviewsModifiedBetween(@Query("fromDate") long fromDate, @Query("toDate") long toDate,
			@Query("project") String project);

	/**
	 * Fetches detailed review data for review with ID {@code id}.
	 */
	@Headers({ CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER })
	@GET("rest-service/reviews-v1/{id}/details")
	Call<DetailedReviewData> fetchDetailedReview(@Path("id") String id);

	/**
	 * Tries to fetch list of projects to check if we can login
	 */
	@Headers({ CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER })
	@GET("rest-service/projects-v1")
	Call<ResponseBody> getProjects();

	/**
	 * Tries to fetch the user-info for the login
	 */
	@Headers({ CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER })
	@GET("rest-service/users-v1/{userName}")
	Call<ResponseBody> attemptToLogin(@Path("userName") String userName);

	/**
	 * Tries to fetch the mapping between repository-ids and urls
	 */
	@Headers({ CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER })
	@GET("rest-service-fe/repositories-v1")
	Call<Repositories> fetchRepositories();

	/**
	 * Fetches the details of the repository with ID {@code id}.
	 */
	@Headers({ CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER })
	@GET("rest-service-fe/repositories-v1/{id}")
	Call<Repository> fetchRepositoryDetails(@Path("id") String id);

}
