package com.dormelio.net.httpCommon;

import com.dormelio.util.PropertiesEnum;

/**
 * This enumeration contains the properties of the StringResources that apply to
 * this package. Each is given the property name it uses.
 */
public enum StringsProperties implements PropertiesEnum
{
  // the following enums are derived from ProxyAuthenticator.java
  PROXYAUTHENTICATOR_NOSUPPORTEDSCHEME(
          "ProxyAuthenticator.noSupportedScheme"),
  // the following enums are derived from HttpHeaderParser.java
  PROXYAUTHENTICATEPARSER_NOAUTHHEADER (
          "ProxyAuthenticateParser.noAuthHeader"),
  // the following enums are derived from NtlmProxyAuthScheme.java
  NTLMPROXYAUTHSCHEME_REFUSED("NtlmProxyAuthScheme.refused"),
  NTLMPROXYAUTHSCHEME_INVALIDRESPONSE (
          "NtlmProxyAuthScheme.invalidResponse"),
  NTLMPROXYAUTHSCHEME_SHORTRESPONSE ("NtlmProxyAuthScheme.shortResponse"),
  NTLMPROXYAUTHSCHEME_MISSINGSIGNATURE (
          "NtlmProxyAuthScheme.missingSignature"),
  NTLMPROXYAUTHSCHEME_NOTARGET("NtlmProxyAuthScheme.noTarget");

  /**
   * Key looked up in the string resources; null for constants made with the no-argument
   * constructor.
   */
  private String propertyName;

  private StringsProperties()
  {
  }

  private StringsProperties(String propName)
  {
    this.propertyName = propName;
  }

  @Override
  public String propName()
  {
    // Without an explicit name, the constant's own enum name is the key.
    return (propertyName == null) ? name() : propertyName;
  }
}
