/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
 */
package com.microsoft.tfs.core.httpclient;

/** The cookies and credentials of an HTTP client; only handed on by the project code. */
public class HttpState {
	// no members are used
}
