package com.sydeto.tools.api;

import java.io.OutputStream;

/**
 * Where a presenter writes its result: as bytes or as HTML text.
 */
public interface ToolOutput {
    OutputStream getOutputStream();

    HtmlPrinter getHtmlPrinter();
}
