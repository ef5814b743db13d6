/*
 * Names the message keys that this package's classes pass to I18n lookups, such as the dialog
 * title and prompts in SSLTargetQueryDlg. Each constant carries a dotted property name, and
 * propName() supplies the key for that constant.
 */
package com.dormelio.net;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties implements PropertiesEnum
{
	DLGPROXYAUTHDATAPROVIDER_REALMPROMPT("DlgProxyAuthDataProvider.realmPrompt"),
	DLGPROXYAUTHDATAPROVIDER_USERPROMPT("DlgProxyAuthDataProvider.userPrompt"),
	DLGPROXYAUTHDATAPROVIDER_PASSPROMPT("DlgProxyAuthDataProvider.passPrompt"),
	DLGPROXYAUTHDATAPROVIDER_TITLE("DlgProxyAuthDataProvider.title"),
	PROXYAUTHDATASTORE_NOPROVIDER("ProxyAuthDataStore.noProvider"),
	PROXYAUTHDATASTORE_INTERRUPTED("ProxyAuthDataStore.interrupted"),
	PROXYAUTHDATASTORE_CANCELLED("ProxyAuthDataStore.cancelled"),
	PROXYAUTHENTICATOR_NOSUPPORTEDSCHEME("ProxyAuthenticator.noSupportedScheme"),
	PROXYAUTHENTICATOR_NOAUTHHEADER("ProxyAuthenticator.noAuthHeader"),
	ENDPOINTSECURITY_UNAVAILABLE("EndpointSecurity.unavailable"),
	ENDPOINTSECURITY_SECUREFAILED("EndpointSecurity.secureFailed"),
	ENDPOINTSECURITY_CANTSETUSERCIPHERS("EndpointSecurity.cantSetUserCiphers"),
	ENDPOINTSECURITY_CANTLOADKEYSTORE("EndpointSecurity.cantLoadKeyStore"),
	SSLTARGETQUERYDLG_TITLE("SSLTargetQueryDlg.title"),
	SSLTARGETQUERYDLG_NOCERTNAME("SSLTargetQueryDlg.noCertName"),
	SSLTARGETQUERYDLG_TARGETMISMATCH("SSLTargetQueryDlg.targetMismatch");


	private String propertyName;


	/**
	 * A constant declared with no argument keeps propertyName null, so propName() falls back to
	 * the constant's own name.
	 */
	private StringsProperties()
	{
	}


	private StringsProperties(String propName)
	{
		propertyName = propName;
	}


	@Override
	public String propName()
	{
		// For example, SSLTARGETQUERYDLG_TITLE returns "SSLTargetQueryDlg.title", while a constant
		// without a property name would return its enum name.
		return propertyName == null ? name() : propertyName;
	}
}
