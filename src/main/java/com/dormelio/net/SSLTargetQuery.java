package com.dormelio.net;

import java.net.InetAddress;

/**
 * A mechanism to allow the user to evaluate and accept or reject a
 * connection based on the certificate details. Normally, this interface is
 * invoked only if the target name requested is different from the common
 * name associated with the SSL certificate. However, this interface may also
 * be used whether or not the names are the same, for example, if the user
 * wishes to check the target fingerprint.
 *
 */
public interface SSLTargetQuery
{
	/**
	 * Invoked from within an SSL security realm to query if a connection
	 * should continue while, presumably, informing the user of the decision
	 * being made. This would normally be invoked only if the target name is
	 * different from the common name in the SSL certificate for the peer.
	 * However, this function may be invoked for every peer, even those for
	 * which no mismatch existed.
	 *
	 * @param		targetName Target name used for this connection.
	 * @param		ia Internet address to which a connection has been made
	 *				successfully.
	 * @param		cname Certificate name associated with the peer. Normally this
	 *				will contain the domain name associated with the server to
	 *				which the connection will be made. However, this name might
	 *				contain wildcards or it might be unrelated to the domain if
	 *				the certificate itself was intercepted and is a duplicate. In
	 *				this case, the encrypted connection is to the interceptor, not
	 *				the real server.
	 * @param		certs Chain of certificates presented by the peer for this
	 *				connection.
	 * @return	True, allow the connection to proceed; False, disallow the
	 *				given connection.
	 */
	public boolean allowConnection(String targetName, InetAddress ia,
		String cname, CertPrincipals certs[]);
}
