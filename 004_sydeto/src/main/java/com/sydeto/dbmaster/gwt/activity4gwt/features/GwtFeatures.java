package com.sydeto.dbmaster.gwt.activity4gwt.features;

/**
 * Defines application features
 */
public enum GwtFeatures
{
    // NOTE: values are stored as bit numbers: 0..31 !!!!
    /**
     * Application extra info feature
     */
    APPLICATION_EXTRA_INFO,
    /**
     * Each ordinal is used as a bit number in an int, so there can be at most 32 constants, and
     * reordering them changes the meaning of stored values.
     */
    ;
    
    /**
     * Default state of features.<br>
     * If nothing shall be included by default - do nothing
     */
    public static final int DEFAULT =
        0
        ;
}
