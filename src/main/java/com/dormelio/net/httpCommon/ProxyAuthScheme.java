package com.dormelio.net.httpCommon;

import java.io.IOException;
import java.util.HashMap;

/**
 * This interface defines the header-level methods to implement an
 * authentication-scheme for proxy-based authentication. <p>
 *
 * When adding support for a new scheme, add a class to this package, using
 * the following format:
 * <p><CODE>[Scheme]ProxyAuthScheme.java</CODE>
 * <p>where [Scheme] is replaced with the scheme keyword, with its first letter
 * in upper case and the rest in lower case. This scheme should implement
 * {@link ProxyAuthScheme} to be used by {@link ProxyAuthenticator}.
 */
public interface ProxyAuthScheme
{
  /**
   * Set the scheme arguments parsed from the Proxy-Authenticate header.
   *
   * @param args the name=value arguments, in a map with the lower-case name
   *   as the key, and the case-sensitive value as the value. A single
   *   parameter without a name is stored under the empty key.
   * @return true if the scheme can be used with these arguments, false
   *   otherwise.
   */
  public boolean setArgs(HashMap args);


  /**
   * Returns the relative strength of this scheme. This value is used to choose
   * between multiple schemes from the same response. Higher values are
   * stronger - preferred to weaker schemes.
   *
   * @return the strength value for this scheme
   */
  public int getStrength();


  /**
   * Checks the specified response. This method is needed by schemes that
   * perform handshaking over the HTTP protocol, such as NTLM.
   *
   * @param resp the response received from the proxy.
   * @return the value for ProxyAuthenticator.checkResponse() to return.
   *
   * @throws IOException if the response indicates the server does not allow
   *   further authentication.
   */
  public boolean checkResponse(NetHttpResponse resp)
         throws IOException;


  /**
   * Authorize the specified request.
   *
   * @param req the request that needs to be authorized
   * @throws IOException if authorization is needed and the scheme does not have
   *   enough information to authorize the request
   */
  public void authenticate(NetHttpRequest req)
         throws IOException;


  /**
   * Indicates whether the connection must be closed after authentication.
   *
   * @return true if the connection must be closed, or false if it can be
   *   reused.
   */
  public boolean disconnectRequired();
}
