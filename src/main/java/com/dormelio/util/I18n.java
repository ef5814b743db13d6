package com.dormelio.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized strings of one package, read from the resource bundle
 * <code>Strings</code> in the package of the class it is made for. A key
 * that cannot be found gives the key itself, followed by any arguments.
 */
public class I18n
{
    private final Class owner;

    private ResourceBundle bundle;

    /**
     * Create the strings for the package of a class.
     *
     * @param       c       The class.
     */
    public I18n(Class c)
    {
        owner = c;
    }

    /**
     * Create the strings for the package of an object's class.
     *
     * @param       owner   The object.
     */
    public I18n(Object owner)
    {
        this(owner.getClass());
    }

    /**
     * Get a string.
     *
     * @param       key     The key.
     * @return      The string, or the key's name if it is missing.
     */
    public String getString(PropertiesEnum key)
    {
        return getString(key, null);
    }

    /**
     * Get a string with its <code>{0}</code>-style arguments filled in.
     *
     * @param       key     The key.
     * @param       args    The arguments, or null.
     * @return      The string, or the key's name and arguments if it is missing.
     */
    public String getString(PropertiesEnum key, Object[] args)
    {
        String text;
        try
        {
            text = getBundle().getString(key.propName());
        }
        catch (MissingResourceException e)
        {
            StringBuffer buf = new StringBuffer(key.propName());
            for (int i = 0; args != null && i < args.length; i++)
                buf.append(i == 0 ? ": " : ", ").append(args[i]);
            return buf.toString();
        }
        return args == null ? text : MessageFormat.format(text, args);
    }

    private synchronized ResourceBundle getBundle()
    {
        if (bundle == null)
            bundle = ResourceBundle.getBundle(owner.getPackage().getName() + ".Strings",
                    java.util.Locale.getDefault(), owner.getClassLoader());
        return bundle;
    }
}
