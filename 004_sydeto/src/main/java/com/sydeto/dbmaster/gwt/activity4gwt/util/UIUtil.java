package com.sydeto.dbmaster.gwt.activity4gwt.util;

/**
 * HTML snippets for grid cells.
 */
public final class UIUtil {
    private UIUtil() {
    }

    /**
     * A link showing text that leads nowhere; the grid handles the click.
     */
    public static String anchor(String text) {
        return "<a href=\"javascript:;\">" + text + "</a>";
    }
}
