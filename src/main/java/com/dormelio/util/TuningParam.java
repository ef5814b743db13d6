package com.dormelio.util;

/**
 * A tuning parameter, read from the system property of its own name.
 */
public abstract class TuningParam
{
    /**
     * The name of the parameter and of its system property.
     */
    protected final String name;

    protected TuningParam(String name)
    {
        this.name = name;
    }

    /**
     * @return      The value of the parameter.
     */
    public abstract int getIntValue();

    /**
     * An integer parameter: a missing or malformed property gives the
     * default, and a value out of range is clamped to it.
     */
    public static class IntTuningParam extends TuningParam
    {
        private final int defaultValue;

        private final int min;

        private final int max;

        /**
         * @param       name            The property name.
         * @param       defaultValue    The value when the property is not set.
         * @param       min             The least value.
         * @param       max             The greatest value.
         */
        public IntTuningParam(String name, int defaultValue, int min, int max)
        {
            super(name);
            this.defaultValue = defaultValue;
            this.min = min;
            this.max = max;
        }

        public int getIntValue()
        {
            int value = Integer.getInteger(name, defaultValue).intValue();
            return Math.max(min, Math.min(max, value));
        }
    }
}
