package com.sydeto.util;

import java.util.ArrayList;
import java.util.Arrays;

public final class IOUtils {

    private IOUtils() {
    }

    /**
     * A modifiable list of the values; null gives an empty list.
     */
    public static ArrayList<String> toArrayList(String[] values) {
        return values == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(values));
    }
}
