package com.sydeto.tools.api;

/**
 * Writes HTML text to the tool output.
 */
public interface HtmlPrinter {
    void print(String text);

    void print(Object value);
}
