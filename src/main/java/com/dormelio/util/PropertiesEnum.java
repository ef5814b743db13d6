package com.dormelio.util;

/**
 * An enum of resource keys, each looked up by {@link I18n}.
 */
public interface PropertiesEnum
{
    /**
     * @return      The key of this constant in its package's string resources.
     */
    String propName();
}
