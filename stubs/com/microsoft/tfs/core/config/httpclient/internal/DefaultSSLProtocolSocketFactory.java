/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
 */
package com.microsoft.tfs.core.config.httpclient.internal;

import com.microsoft.tfs.core.httpclient.protocol.ProtocolSocketFactory;

/** Creates SSL sockets. */
public class DefaultSSLProtocolSocketFactory implements ProtocolSocketFactory {
	// no members are used
}
