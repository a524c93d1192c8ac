package com.melnevo.core.tfs;

import java.net.URI;

import com.melnevo.core.rest.RestClientUtils;

import retrofit2.Retrofit;

/** Connection to the REST API of a TFS server (the parts the SOAP client library does not cover). */
public class TfsHttpConnection {

	/** The user agent of the requests. */
	private static final String USER_AGENT = "Melnevo";

	/** The REST client of the server. */
	private final Retrofit retrofit;

	/** Constructor. */
	public TfsHttpConnection(URI serverAddress, String username, String password,
			TimeoutRetryInterceptor.TimeoutRetryPolicy retryPolicy) {
		retrofit = RestClientUtils.get(serverAddress.toString(), username, password, USER_AGENT,
				new TimeoutRetryInterceptor(retryPolicy));
	}

	/** Creates the client of the change sets. */
	public IChangesetsRestClient createChangesetsRestClient() {
		return retrofit.create(IChangesetsRestClient.class);
	}

	/** Creates the client of the work items. */
	public IWorkItemRestClient createWorkItemRestClient() {
		return retrofit.create(IWorkItemRestClient.class);
	}
}
