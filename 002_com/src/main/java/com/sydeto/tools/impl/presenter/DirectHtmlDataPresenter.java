/*
 * Wraps an already-rendered HTML string in a complete HTML document and writes it through the
 * output's HTML printer. The head inlines the stylesheet resource extra.css inside a style
 * element. configurePresenter ignores its arguments, and generate ignores the config, parameters,
 * export type and locale.
 */
package com.sydeto.tools.impl.presenter;

import com.sydeto.tools.api.ExportType;
import com.sydeto.tools.api.HtmlDataPresenter;
import com.sydeto.tools.api.HtmlPrinter;
import com.sydeto.tools.api.ToolOutput;
import com.sydeto.tools.model.ToolConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public final class DirectHtmlDataPresenter implements HtmlDataPresenter<String> {
    
    @Override
    public void configurePresenter(int pageIndex, boolean returnCount) {
        /* do nothing */
    }
    
    @Override
    public int generate(ToolConfig config, Map<String, Object> presenterConfig, Map<String, Object> paramMap,
            ExportType exportType, Locale locale, String content, Map<String, Object> additionalOptions,
            ToolOutput out) {
        // Every fragment goes through the same printer in this order, so the opening and closing
        // tags must stay paired.
        HtmlPrinter writer = out.getHtmlPrinter();
        writer.print("<!DOCTYPE html>");
        writer.print("<html><head>");
        
        try {
            writer.print("<style>");
            // getClass().getResource resolves "extra.css" relative to this class's package, and
            // the text is read as UTF-8.
            writer.print(IOUtils.toString(getClass().getResource("extra.css"), StandardCharsets.UTF_8));
            writer.print("</style>");
        } catch (IOException e) {
            // A read failure does not stop generation, and the body is still written after it.
            writer.print(e);
        }
        
        writer.print("</head><body>");
        
        writer.print("<div>");
        // The content is printed as-is with no escaping, so it must already be HTML.
        writer.print(content);
        writer.print("</div>");
        
        writer.print("</body></html>");
        // The page count is fixed at 1 because the content is one unpaged block.
        return 1;
    }
    
}
