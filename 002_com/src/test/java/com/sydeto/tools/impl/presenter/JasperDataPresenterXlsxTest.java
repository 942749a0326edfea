/*
 * Builds a one-page JasperPrint by hand, has JasperDataPresenter export it as XLSX into an
 * in-memory ToolOutput, and reopens the bytes with Apache POI. Element positions become rows and
 * columns, a text spanning two column widths becomes a merged region, and the tiles report
 * property becomes repeating rows and columns on the sheet. Only the output stream of the
 * ToolOutput is used, and the stub throws if the HTML printer is asked for.
 */
package com.sydeto.tools.impl.presenter;

import static org.junit.Assert.assertEquals;

import com.sydeto.tools.api.ExportType;
import com.sydeto.tools.api.HtmlPrinter;
import com.sydeto.tools.api.ToolOutput;
import com.sydeto.tools.model.ToolConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Locale;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.base.JRBasePrintPage;
import net.sf.jasperreports.engine.base.JRBasePrintText;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class JasperDataPresenterXlsxTest {

    /**
     * Every element is 20 high, so texts at y 0 and y 20 fall into consecutive rows.
     */
    private static JRBasePrintText text(JasperPrint print, int x, int y, int width, String value) {
        JRBasePrintText text = new JRBasePrintText(print.getDefaultStyleProvider());
        text.setX(x);
        text.setY(y);
        text.setWidth(width);
        text.setHeight(20);
        text.setText(value);
        text.setLineSpacingFactor(1f);
        text.getLineBox().getPen().setLineWidth(1f);
        return text;
    }

    @Test
    public void reportIsWrittenAsWorkbookWithMergedCellsAndTiles() throws Exception {
        JasperPrint print = new JasperPrint();
        print.setName("disks");
        print.setPageWidth(300);
        print.setPageHeight(100);
        print.setProperty("net.sf.jasperreports.export.xls.tiles", "0,1,0,0");
        JRBasePrintPage page = new JRBasePrintPage();
        page.addElement(text(print, 0, 0, 100, "Server"));
        page.addElement(text(print, 100, 0, 100, "Disk"));
        // Total spans x 0 to 200, the same width as Server and Disk together, so it covers both
        // columns and becomes the merged region A2:B2.
        page.addElement(text(print, 0, 20, 200, "Total"));
        print.addPage(page);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        // generate returns the number of exported pages, which is one for this single-page print.
        int pages = new JasperDataPresenter().generate(new ToolConfig("t", null, "T"),
                Collections.<String, Object> emptyMap(), Collections.<String, Object> emptyMap(), ExportType.XSLX,
                Locale.US, print, null, new ToolOutput() {
                    public OutputStream getOutputStream() {
                        return out;
                    }

                    public HtmlPrinter getHtmlPrinter() {
                        throw new UnsupportedOperationException();
                    }
                });

        assertEquals(1, pages);
        // Only the first sheet is checked, because the print has a single page.
        Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
        assertEquals("Server", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("Disk", sheet.getRow(0).getCell(1).getStringCellValue());
        assertEquals("Total", sheet.getRow(1).getCell(0).getStringCellValue());
        assertEquals("A2:B2", sheet.getMergedRegion(0).formatAsString());
        // the tiles property repeats the first row and the first two columns on every printed page
        assertEquals("1:1", sheet.getRepeatingRows().formatAsString());
        assertEquals("A:B", sheet.getRepeatingColumns().formatAsString());
    }
}
