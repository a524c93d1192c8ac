package com.melnevo.core.tfs;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Interceptor;
import okhttp3.Response;

/** Repeats REST requests to TFS that time out, as often as its policy allows. */
public class TimeoutRetryInterceptor implements Interceptor {

	/** The policy. */
	private final TimeoutRetryPolicy policy;

	/** Constructor. */
	public TimeoutRetryInterceptor(TimeoutRetryPolicy policy) {
		this.policy = policy;
	}

	/** {@inheritDoc} */
	@Override
	public Response intercept(Chain chain) throws IOException {
		for (int retry = 0;; retry++) {
			try {
				return chain.proceed(chain.request());
			} catch (SocketTimeoutException e) {
				if (retry >= policy.maxRetries) {
					throw e;
				}
			}
		}
	}

	/** How often timed out requests are repeated. */
	public static class TimeoutRetryPolicy {

		/** Timed out requests fail at once. */
		public static final TimeoutRetryPolicy NO_RETRY_POLICY = new TimeoutRetryPolicy(0);

		/** The number of repetitions. */
		private final int maxRetries;

		/** Constructor. */
		public TimeoutRetryPolicy(int maxRetries) {
			this.maxRetries = maxRetries;
		}
	}
}
