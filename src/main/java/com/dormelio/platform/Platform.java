package com.dormelio.platform;

/**
 * Facts about the platform the program runs on.
 */
public final class Platform
{
    private Platform()
    {
    }

    /**
     * Check the running Java version against a pattern: <code>"1.4*"</code>
     * matches any 1.4 version, <code>"1.5+"</code> any version from 1.5 on.
     * Versions compare number by number, so 17 comes after 1.5.
     *
     * @param       pattern The version followed by <code>*</code> or <code>+</code>.
     * @return      True if the running version matches.
     */
    public static boolean checkJavaVersion(String pattern)
    {
        String[] want = pattern.substring(0, pattern.length() - 1).split("\\.");
        String[] have = System.getProperty("java.specification.version").split("\\.");
        for (int i = 0; i < want.length; i++)
        {
            int h = i < have.length ? Integer.parseInt(have[i]) : 0;
            int w = Integer.parseInt(want[i]);
            if (h != w)
                return pattern.endsWith("+") && h > w;
        }
        return true;
    }
}
