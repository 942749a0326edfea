/*
 * Static helpers that translate report strings written as $R{key} by looking up key in the
 * "reports-i18n" resource bundle for a given locale and class loader. Strings in any other form,
 * including null, come back unchanged. Two further methods pass through to ResourceBundle's cache
 * clearing.
 */
package com.sydeto.tools.impl.presenter.jasper;

import java.util.Locale;
import java.util.ResourceBundle;

public final class ReportResourceBundle {

    private ReportResourceBundle() {
    }

    public static String translateString(ClassLoader cl, Locale reportLocale, String string) {
        // translate text if it enclosed to $R{} construction, like $R{label}
        
        if (string != null && string.startsWith("$R{") && string.endsWith("}")) {
            ResourceBundle reportBundle = ResourceBundle.getBundle("reports-i18n",reportLocale, cl);
            // Strips the three-character "$R{" prefix and the closing brace, so "$R{title}" looks
            // up "title". A key absent from the bundle makes getString throw
            // MissingResourceException.
            return reportBundle.getString(string.substring(3, string.length()-1));
        } else {
            return string;
        }
    }

    public static String[] translateStringArray(ClassLoader cl, Locale reportLocale, String[] stringArray) {
        // Null or empty input is returned as the same reference; otherwise a new array is filled
        // and the input array is left untouched.
        if (stringArray == null || stringArray.length == 0) {
            return stringArray;
        }

        String[] newStringArray = new String[stringArray.length];

        for (int index = 0; index < stringArray.length; index++) {
            newStringArray[index] = translateString(cl, reportLocale, stringArray[index]);
        }

        return newStringArray;
    }
    
    /**
     * After clearing, the next translateString call loads the bundle again.
     */
    public static void clearCache() {
        ResourceBundle.clearCache(); 
    }

    public static void clearCache(ClassLoader loader) {
        ResourceBundle.clearCache(loader); 
    }
}
