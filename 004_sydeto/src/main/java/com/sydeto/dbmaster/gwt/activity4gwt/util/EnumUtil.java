package com.sydeto.dbmaster.gwt.activity4gwt.util;

/**
 * Utilities for enums<br>
 * To allow storing multiple enums in one integer (bits representation)
 */
public abstract class EnumUtil
{
    /**
     * The private constructor together with abstract stops instances from being created.
     */
    private EnumUtil()
    {
    }
    
    /**
     * Sets "true" or "false" for specified enumValue in bits value
     */
    public static <T extends Enum<T>> int setBit(boolean set, T enumValue, int bits)
    {
        // With ordinal 2 and bits 0b0001, set gives 0b0101 and clear gives 0b0001. Java masks the
        // shift count to 5 bits, so ordinal 32 would land on bit 0.
        if (set) return bits | (1 << enumValue.ordinal());
        else return bits & ( ~ (1 << enumValue.ordinal()));
    }
    
    /**
     * Returns true/false for the specified enumValue from bits
     */
    public static <T extends Enum<T>> boolean isBit(T enumValue, int bits)
    {
        // A true result means the bit at the enum's ordinal is set.
        return (bits & (1 << enumValue.ordinal())) != 0;
    }
    
    /**
     * Returns bit-value for single enumValue
     */
    public static <T extends Enum<T>> int toBit(T enumValue)
    {
        return 1 << enumValue.ordinal();
    }
}
