package com.dormelio.net.httpCommon;

import com.dormelio.util.I18n;

import java.io.IOException;
import java.util.HashMap;

/**
 * This class handles the proxy-authentication challenge-response sequences.
 * <p>
 *
 * When the proxy answers with a 407 response, the Proxy-Authenticate header
 * is parsed and the strongest supported scheme offered is chosen. That scheme
 * then authorizes further requests.
 */
public class ProxyAuthenticator implements AuthenticateHandler
{
  // private instance variables ************************************************

  private I18n i18n = new I18n(this);

  /**
   * Chosen scheme. Null until a 407 offers a scheme whose handler class loads and accepts its
   * arguments.
   */
  private ProxyAuthScheme scheme;

  // public constructors *******************************************************

  /**
   * Creates a ProxyAuthentication object - initialize the auth-scheme to null
   * because it will not be determined until receiving a response from the
   * proxy.
   */
  public ProxyAuthenticator()
  {
    scheme = null;
  }

  // public methods ************************************************************

  /**
   * Checks the response, invoking the current scheme. If there is no current
   * scheme, then it is determined from a 407 response.
   *
   * @param resp the response received from the server
   * @return true if a scheme was chosen from this response, otherwise the
   *   current scheme's result, or false if there is no scheme.
   *
   * @throws IOException if no supported scheme is offered, or the current
   *   scheme rejects the response.
   */
  public boolean checkResponse(NetHttpResponse resp)
         throws IOException
  {
    // Only the first 407 is parsed. Once a scheme is chosen, every later response, 407 included,
    // goes to that scheme.
    if ((scheme == null) && (resp.getCode() == 407))
    {
      HttpHeaderParser.parseAuth(resp, this);

      // Every offered scheme was skipped, since none had a loadable handler that accepted its
      // arguments.
      if (scheme == null)
      {
        throw new IOException(i18n.getString(
                StringsProperties.PROXYAUTHENTICATOR_NOSUPPORTEDSCHEME));
      }

      return true;
    }
    else if (scheme != null)
    {
      return scheme.checkResponse(resp);
    }

    return false;
  }


  /**
   * Authorize the current request with the chosen scheme, if any.
   *
   * @param req the request that needs to be authorized
   * @throws IOException if authorization is needed and the scheme does not have
   *   enough information to authorize the request
   */
  public void authenticate(NetHttpRequest req)
         throws IOException
  {
    if (scheme != null)
    {
      scheme.authenticate(req);
    }
  }


  /**
   * Return a boolean indicating whether the TCP connection needs to be
   * terminated after authentication is complete.
   *
   * @return true if the TCP connection must be reset, or false if the
   *   existing TCP connection can be used.
   */
  public boolean disconnectRequired()
  {
    if (scheme != null)
    {
      return scheme.disconnectRequired();
    }

    return false;
  }

  /**
   * Try and add an auth-scheme to the current scheme fields.
   *
   * @param name the scheme name
   * @param args a map containing scheme arguments
   * @return always true, to continue processing additional schemes.
   */
  public boolean scheme(String name, HashMap args)
  {
    String path;
    int lastDot;
    ProxyAuthScheme check;
    Class cls;
    Object inst;

    // initialize
    // The handler class is looked up in this class's package: scheme 'ntlm' gives
    // com.dormelio.net.httpCommon.NtlmProxyAuthScheme. Names from parseAuth are never empty,
    // which substring(0,1) needs.
    path = getClass().getName();
    lastDot = path.lastIndexOf(".");
    check = null;

    // strip off the current class name
    path = path.substring(0,lastDot);

    /* construct the class name of the scheme handler in this package:
     * first letter upper case, the rest lower case.
     */
    name = name.substring(0,1).toUpperCase() + name.substring(1).toLowerCase();
    path += "." + name + "ProxyAuthScheme";

    /* now try to find the appropriate scheme handler for this scheme.
     */
    try
    {
      cls = Class.forName(path);
    }
    catch (ClassNotFoundException ex)
    {
      // no handler for this scheme - skip it
      return true;
    }

    // match found, get a new instance
    try
    {
      // newInstance needs an accessible no-argument constructor. Each offered scheme gets a fresh
      // instance.
      inst = cls.newInstance();
    }
    catch (Exception ex)
    {
      // the handler could not be created - skip it
      return true;
    }

    // skip classes that don't implement ProxyAuthScheme.
    try
    {
      check = (ProxyAuthScheme)inst;
    }
    catch (ClassCastException ex)
    {
      // the class cannot be cast to a scheme instance.
      return true;
    }

    // keep the scheme if it accepts its arguments and is the first or the
    // strongest so far.
    if (!check.setArgs(args))
    {
      return true;
    }
    else if (scheme == null)
    {
      scheme = check;
    }
    else if (check.getStrength() > scheme.getStrength())
    {
      scheme = check;
    }

    // continue with the next scheme (if any).
    return true;
  }
}
