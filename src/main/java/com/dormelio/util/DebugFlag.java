package com.dormelio.util;

/**
 * A named debug switch, obtained through {@link Debug#getDebugFlag}. A flag
 * is on when the system property of its exact name is set to
 * <code>true</code>, for example <code>-Dnet.http=true</code>.
 */
public final class DebugFlag
{
    private final boolean enabled;

    DebugFlag(String name)
    {
        enabled = Boolean.getBoolean(name);
    }

    /**
     * @return      True if this flag is switched on.
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * @return      True if messages guarded by this flag are to be shown.
     */
    public boolean show()
    {
        return enabled;
    }
}
