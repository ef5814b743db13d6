package com.dormelio.net.httpCommon;

import java.util.HashMap;

/**
 * Receives each scheme offered in an authenticate header. Returning false stops the search at the
 * current scheme.
 */
public interface AuthenticateHandler
{
    /**
     * Examines a scheme setup to find whether this is the method that
     * matches the current header item.
     *
     * @param       name        The name of the authentication scheme.
     * @param       args        The argument list for the authentication
     *                          scheme.
     *
     * @return      <tt>true</tt> to continue processing;
     *              <tt>false</tt> if we found the scheme to use.
     */
    public boolean scheme(String name, HashMap args);
}
