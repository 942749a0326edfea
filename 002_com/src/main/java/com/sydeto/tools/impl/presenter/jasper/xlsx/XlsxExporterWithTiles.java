/*
 * Extends XlsxExporter so that, after the first page is exported, repeating rows and columns for
 * printing are set on the sheet from the report property net.sf.jasperreports.export.xls.tiles.
 * Other pages are not changed, and neither are exports whose page range starts after page 0.
 */
package com.sydeto.tools.impl.presenter.jasper.xlsx;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.export.CutsInfo;
import net.sf.jasperreports.engine.util.JRProperties;

public class XlsxExporterWithTiles extends XlsxExporter {
    
    protected static final String XLS_EXPORTER_TILES = "net.sf.jasperreports.export.xls.tiles";

    @Override
    protected int exportPage(JRPrintPage page, CutsInfo xCuts, int startRow) throws JRException {
        // The base export runs first, so the sheet exists before its print settings are changed.
        int rowIndex = super.exportPage(page, xCuts, startRow);
        
        // This applies only while exporting the first page of an export that starts at page 0.
        if (pageIndex == 0 && startPageIndex == 0){
            String tiles = JRProperties.getProperty(jasperPrint, XLS_EXPORTER_TILES);
        
            // format: startColumn,endColumn,startRow,endRow
            if (tiles != null) {
                // The limit of 4 keeps any extra commas in the last piece, and fewer than four
                // numeric values throws while parsing; for example, "0,1,0,2" repeats columns 0 to
                // 1 and rows 0 to 2.
                String[] params = tiles.split(",",4);
                int tilesStartColumn = Integer.parseInt(params[0]);
                int tilesEndColumn = Integer.parseInt(params[1]);
                int tilesStartRow = Integer.parseInt(params[2]);
                int tilesEndRow = Integer.parseInt(params[3]);
                workbook.setRepeatingRowsAndColumns(sheetIndex - 1, tilesStartColumn, tilesEndColumn, tilesStartRow, tilesEndRow);
                workbook.getSheetAt(sheetIndex-1).getPrintSetup().setValidSettings(true);
            }
        }
        
        return rowIndex;
    }

}
