/*
 * Declares the Gerrit REST calls as a Retrofit interface: listing projects, querying and fetching
 * changes, and posting a review on one revision of a change. Every call sends JSON accept and
 * content-type headers, and every path starts with "a/", Gerrit's prefix for authenticated
 * requests.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IGerritRestApi {

	String ACCEPT_JSON_HEADER = "accept: application/json";
	String CONTENT_TYPE_JSON_HEADER = "content-type: application/json";

	/**
	 * The project list comes back as a raw body, which the caller has to parse.
	 */
	@Headers({CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER})
	@GET("a/projects/")
	Call<ResponseBody> getProjects();

	/**
	 * encoded = true makes Retrofit pass the query string unchanged, so the caller must URL-encode
	 * it.
	 */
	@Headers({CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER})
	@GET("a/changes/")
	Call<List<ChangeInfo>> queryChanges(@Query(value = "q", encoded = true) String query);

	@Headers({CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER})
	@GET("a/changes/{changeId}")
	Call<ChangeInfo> getChange(@Path("changeId") String changeId);

	/**
	 * The ReviewInput is serialized as the request body for the given change and commit hash.
	 */
	@Headers({CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER})
	@POST("a/changes/{changeId}/revisions/{commitHash}/review")
	Call<ReviewInfo> uploadReview(@Path("changeId") String changeId, @Path("commitHash") String commitHash,
			@Body ReviewInput comment);

}
