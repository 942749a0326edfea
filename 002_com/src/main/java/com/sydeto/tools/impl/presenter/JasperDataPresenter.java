/*
 * Exports a filled JasperReports print to the tool's output stream as HTML, PDF or XLSX, picking
 * the exporter from the export type. configurePresenter stores a page index that later generate
 * calls use to limit HTML export to that one page. A negative index, including the initial -1,
 * exports every page. The HTML exporter is an anonymous subclass that renders "GWT" links as a
 * clickable span carrying the link reference inside an HTML comment, and leaves other link types
 * to the default behaviour. Export errors are wrapped in ApiException, and the result is the
 * print's page count.
 */
package com.sydeto.tools.impl.presenter;

import com.sydeto.service.core.exception.ApiException;
import com.sydeto.tools.api.ExportType;
import com.sydeto.tools.api.HtmlDataPresenter;
import com.sydeto.tools.api.ToolOutput;
import com.sydeto.tools.impl.presenter.jasper.xlsx.XlsxExporterWithTiles;
import com.sydeto.tools.model.ToolConfig;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRPrintHyperlink;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsAbstractExporterParameter;
import net.sf.jasperreports.engine.util.JRStringUtil;

public class JasperDataPresenter implements HtmlDataPresenter<JasperPrint> {

    /**
     * Only configurePresenter writes this field, and it persists across generate calls until it is
     * set again. Only the HTML branch reads it.
     */
    private int pageIndex = -1;

    @Override
    public int generate(ToolConfig config, Map<String, Object> presenterConfig,
                        Map<String, Object> params,
                        ExportType type,
                        Locale locale,
                        JasperPrint jasperPrint,
                        Map<String, Object> additionalOptions, ToolOutput out) {

        // The full locale code is stored, e.g. "en_US" for en_US.
        jasperPrint.setLocaleCode(locale.toString());

        JRExporter exporter = null;

        // Any other type throws here, so exporter is never null once the switch ends.
        switch (type) {
            case HTML: {
                exporter = getHtmlExporter(jasperPrint, pageIndex);
                break;
            }
            
            case PDF: {
                exporter = new JRPdfExporter();
                break;
            }
            
            case XSLX: {
                exporter = new XlsxExporterWithTiles();
                // Turns off the exporter's white page background fill for XLSX output.
                exporter.setParameter(JRXlsAbstractExporterParameter.IS_WHITE_PAGE_BACKGROUND, false);
                break;
            }
            
            default: {
                throw new RuntimeException("Unsupported content type " + type);
            }
        }

        // These two parameters are set after the switch so that every exporter type receives the
        // same print and stream.
        exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
        exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out.getOutputStream());

        try {
            exporter.exportReport();
            
            // This is the total page count of the print, even when HTML export was limited to one
            // page; for example, a 5-page report with pageIndex 2 exports only that page but still
            // returns 5.
            return jasperPrint.getPages().size();
        } catch (Exception e) {
            // Any failure during export, checked or unchecked, reaches the caller as an
            // ApiException.
            throw new ApiException(e);
        }
    }
    
    @Override
    public void configurePresenter(int pageIndex, boolean returnCount) {       
        // returnCount is ignored.
        this.pageIndex = pageIndex;
    }

    /**
     * Builds an HTML exporter with custom handling for "GWT" hyperlinks and a 1.5 zoom, restricted
     * to one page when pageIndex is zero or more.
     */
    private JRExporter getHtmlExporter(JasperPrint jasperPrint, int pageIndex) {
        JRExporter exporter = new JRHtmlExporter(){
            // Records whether the open link was written as a GWT span, so that endHyperlink closes
            // that span instead of delegating to the base exporter.
            boolean GWTStarted = false;
            @Override
            protected boolean startHyperlink(JRPrintHyperlink link) throws IOException {
                if ("GWT".equals(link.getLinkType())) {
                    
                    // A GWT link with no reference writes nothing and reports that no link was
                    // started.
                    if (link.getHyperlinkReference()!=null)
                    {
                        writer.write("<span style='cursor:pointer;color:blue;'");
                        if (link.getHyperlinkTooltip() != null) {
                            writer.write(" title=\"");
                            writer.write(JRStringUtil.htmlEncode(link.getHyperlinkTooltip()));
                            writer.write("\"");
                        }
                        // the reference is carried inside an HTML comment
                        writer.write("><!--");
                        writer.write(encode(link.getHyperlinkReference()));
                        writer.write("-->");
                        
                        // Sets the inherited hyperlinkStarted flag as well as GWTStarted, and the
                        // return value mirrors the inherited flag.
                        hyperlinkStarted=true;
                        GWTStarted = true;
                    } else {
                        hyperlinkStarted=false;
                    }
                    return hyperlinkStarted;
                } else {
                    return super.startHyperlink(link);
                }
            }
            
            // keeps the text from closing the surrounding HTML comment
            private String encode(String str){
                // Each hyphen gets a trailing space, so "a-->b" becomes "a- - >b" and no "--" pair
                // remains.
                return str.replace("-", "- ");
            }
            
            @Override
            protected void endHyperlink() throws IOException {
                // The flag is cleared after the span closes, so the next non-GWT link falls
                // through to the base exporter.
                if( GWTStarted ) {
                    writer.write("</span>");
                    GWTStarted = false;
                }else {
                    super.endHyperlink();
                }
            }
            
        };
      
        exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, false);
        exporter.setParameter(JRHtmlExporterParameter.ZOOM_RATIO, 1.5f); 

        // Start and end use the same index, so exactly one zero-based page is exported; with a
        // negative index the range stays unset.
        if (pageIndex>=0) {
            exporter.setParameter(JRExporterParameter.START_PAGE_INDEX, pageIndex);
            exporter.setParameter(JRExporterParameter.END_PAGE_INDEX,pageIndex);
        }
        return exporter;
    }
    
    public static final String LAYOUT="layout";
}
