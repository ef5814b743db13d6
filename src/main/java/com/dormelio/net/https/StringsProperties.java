/*
 * Supplies message keys for localized strings; each constant resolves to a property name, which
 * the proxy-refusal error passes to i18n.getString.
 */
package com.dormelio.net.https;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties implements PropertiesEnum
{
    HTTPSENDPOINT_REFUSED("HttpsEndpoint.refused");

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
        // Constants built with the no-argument constructor keep a null property name, so the
        // constant's own name serves instead.
        return propertyName == null ? name() : propertyName;
    }
}
