/*
 * Writes Java values into Apache POI sheets, creating rows and cells when they are missing. The
 * instance methods act as a cursor: setSheet picks the sheet and starting row, and each addRow
 * call fills the next row and advances. The static helpers set a single cell's value or formula, a
 * column's default data format, or a header row. addRow hands each value to the same type dispatch
 * used by the static setCellValue.
 */
package com.sydeto.export.poi;

import com.sydeto.dbmaster.custom.CustomFieldConfig;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellUtil;

public class ExcelHelper {

    protected Sheet sheet;
    /**
     * Zero-based index of the row that the next addRow call writes.
     */
    protected int   rowIndex;

    public void setSheet(Sheet sheet, int rowIndex) {
        this.sheet = sheet;
        this.rowIndex = rowIndex;
    }

    public void addRow(Object... values) {
        // Null or empty input writes nothing and does not advance the row cursor.
        if (values == null || values.length == 0) {
            return;
        }
        // The index is consumed before the row is known to exist: with rowIndex 5, row 5 is reused
        // or created and the cursor moves to 6.
        Row row = sheet.getRow(rowIndex++);
        if (row == null) {
            row = sheet.createRow(rowIndex - 1);
        }
        for (int i = 0; i < values.length; i++) {
            // A null entry leaves its cell as it was but still takes up its column position.
            if (values[i] != null) {
                setCellValue(row, i, values[i]);
            }
        }
    }

    /**
     * Picks the POI setter by the value's runtime type. Integer and Long are stored as numbers,
     * Boolean as the text yes or no, and BigDecimal is converted to double. Any other type throws
     * RuntimeException after the cell has already been created.
     */
    public static Cell setCellValue(Row row, int j, Object value) {
        Cell cell = row.getCell(j);
        if (cell == null) {
            cell = row.createCell(j);
        }
        if (value == null) {
            return cell;
        } else if (value instanceof String) {
            cell.setCellValue((String) value);
        } else if (value instanceof Integer) {
            cell.setCellValue((Integer) value);
        } else if (value instanceof Long) {
            cell.setCellValue((Long) value);
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value ? "yes" : "no");
        } else if (value instanceof Date) {
            // The cell switches to a style like its current one but with the date format. An
            // equal style already in the workbook is reused, so cells sharing the original style
            // keep their format and the style count stays bounded (.xls allows 4000).
            Workbook workbook = cell.getSheet().getWorkbook();
            CellUtil.setCellStyleProperty(cell, workbook, CellUtil.DATA_FORMAT,
                    workbook.createDataFormat().getFormat(BuiltinFormats.getBuiltinFormat(22)));
            cell.setCellValue((Date) value);
        } else if (value instanceof Double) {
            cell.setCellValue(((Double) value));
        } else if (value instanceof BigDecimal) {
            cell.setCellValue(((BigDecimal) value).doubleValue());
        } else {
            throw new RuntimeException("Type " + value.getClass()
                    + " is not supported by ExcelHelper");
        }
        return cell;
    }
    
    /**
     * A null formula leaves the cell as it was, though the cell is still created if it was
     * missing.
     */
    public static Cell setCellFormula(Row row, int j, String formula){
        Cell cell = row.getCell(j);
        if (cell == null) {
            cell = row.createCell(j);
        }
        if (formula != null){
            cell.setCellFormula(formula);
        }
        return cell;
    }

    public static Cell setCellValue(Sheet sheet, int i, int j, Object value) {
        Row row = sheet.getRow(i);
        if (row == null) {
            row = sheet.createRow(i);
        }
        return setCellValue(row, j, value);
    }

    public static void setColumnDateFormat(Sheet sheet, int column, String format) {
        Workbook workbook = sheet.getWorkbook();
        CellStyle style = sheet.getColumnStyle(column);
        if (style == null) {
            style = workbook.createCellStyle();
        }
        // An existing column style is changed in place; otherwise a new one is created, and either
        // way it is set as the column's default style.
        style.setDataFormat(workbook.createDataFormat().getFormat(format));
        sheet.setDefaultColumnStyle(column, style);
    }

    /**
     * Header captions fill row 0 from column 0, then each custom field whose class equals
     * objectName takes the next column. With captions Id and Name and two matching fields, the
     * fields land in columns 2 and 3. fields must be non-null whenever objectName is.
     */
    public static void setHeader(Sheet sheet, String objectName,
            List<CustomFieldConfig> fields, String... header) {
        Row row = sheet.getRow(0);
        if (row == null) {
            row = sheet.createRow(0);
        }
        int j = 0;
        for (String headerCaption : header) {
            setCellValue(row, j++, headerCaption);
        }
        if (objectName != null){
            for (CustomFieldConfig field : fields) {
                if (field.getClazz().equals(objectName)) {
                    // name is caption
                    setCellValue(row, j++, field.getName());
                }
            }
        }
    }

}
