/*
 * Plugs POI's XSSF workbook into the JasperReports XLS export pipeline. The base class lays out
 * the report pages as a grid and calls these hooks in order: openWorkbook, then createSheet per
 * sheet with its row heights, cells and column widths, then closeWorkbook, which writes the whole
 * workbook to the stream. Each export method creates the top left cell of its element with a
 * style; span then gives the other covered cells the same style and merges them. Styles and fonts
 * are cached per workbook under string keys built from their formatting, and palette colour
 * lookups are cached across all exporters.
 */
package com.sydeto.tools.impl.presenter.jasper.xlsx;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JRGenericPrintElement;
import net.sf.jasperreports.engine.JRPen;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintGraphicElement;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JRPrintLine;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.Renderable;
import net.sf.jasperreports.engine.export.Cut;
import net.sf.jasperreports.engine.export.ExporterNature;
import net.sf.jasperreports.engine.export.JRExporterGridCell;
import net.sf.jasperreports.engine.export.JRGridLayout;
import net.sf.jasperreports.engine.export.JRXlsAbstractExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterNature;
import net.sf.jasperreports.engine.export.OccupiedGridCell;
import net.sf.jasperreports.engine.export.XlsRowLevelInfo;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.export.data.BooleanTextValue;
import net.sf.jasperreports.engine.export.data.DateTextValue;
import net.sf.jasperreports.engine.export.data.NumberTextValue;
import net.sf.jasperreports.engine.export.data.TextValue;
import net.sf.jasperreports.engine.type.ImageTypeEnum;
import net.sf.jasperreports.engine.type.LineDirectionEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.util.JRStyledText;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Exports a filled report to an XLSX workbook through POI, one grid cell per cell. Colours are
 * mapped to the nearest colour of the indexed palette; cell styles and fonts are shared by equal
 * formatting.
 */
public class XlsxExporter extends JRXlsAbstractExporter {

    /**
     * Built fresh by openWorkbook and only written to the stream in closeWorkbook.
     */
    protected Workbook workbook;
    protected Sheet sheet;
    /**
     * The sheet's drawing layer, made on its first image and dropped with each new sheet because
     * it belongs to one sheet.
     */
    private Drawing drawing;
    private ExporterNature nature;
    /**
     * Cleared with each new workbook, because a POI cell style or font belongs to the workbook
     * that made it.
     */
    private final Map<String, CellStyle> styles = new HashMap<String, CellStyle>();
    private final Map<String, Font> fonts = new HashMap<String, Font>();

    /**
     * The POI border of a pen: none without width, else by line style and width.
     */
    static short getBorderStyle(JRPen pen) {
        // E.g. a solid pen of width 1.5 gives BORDER_MEDIUM, and 0.25 gives BORDER_HAIR. A dashed
        // pen of 0.5 gives BORDER_DASHED. Width 0 gives no border whatever the line style.
        float width = pen.getLineWidth().floatValue();
        if (width <= 0f) {
            return CellStyle.BORDER_NONE;
        }
        switch (pen.getLineStyleValue()) {
        case DOUBLE:
            return CellStyle.BORDER_DOUBLE;
        case DOTTED:
            return CellStyle.BORDER_DOTTED;
        case DASHED:
            return width >= 1f ? CellStyle.BORDER_MEDIUM_DASHED : CellStyle.BORDER_DASHED;
        default:
            return width >= 2f ? CellStyle.BORDER_THICK : width >= 1f ? CellStyle.BORDER_MEDIUM
                    : width >= 0.5f ? CellStyle.BORDER_THIN : CellStyle.BORDER_HAIR;
        }
    }

    /**
     * Static and concurrent because the palette is fixed and the cache is shared by every exporter
     * in every thread. The key is the ARGB value, so alpha takes part in the key but not in the
     * distance.
     */
    private static final Map<Integer, HSSFColor> NEAREST_COLORS = new ConcurrentHashMap<Integer, HSSFColor>();

    /**
     * The colour of the indexed palette nearest to the given colour (never the automatic colour).
     */
    static HSSFColor getWorkbookColor(Color color) {
        HSSFColor cached = NEAREST_COLORS.get(color.getRGB());
        if (cached != null) {
            return cached;
        }
        HSSFColor nearest = null;
        int min = Integer.MAX_VALUE;
        for (HSSFColor candidate : HSSFColor.getIndexHash().values()) {
            if (candidate.getIndex() == HSSFColor.AUTOMATIC.index) {
                continue;
            }
            short[] rgb = candidate.getTriplet();
            int dr = rgb[0] - color.getRed(), dg = rgb[1] - color.getGreen(), db = rgb[2] - color.getBlue();
            // Squared distance over red, green and blue, e.g. (250,250,250) against white
            // (255,255,255) is 25+25+25 = 75.
            int distance = dr * dr + dg * dg + db * db;
            // equal distances (the palette repeats colours) go to the lowest index
            if (distance < min || distance == min && candidate.getIndex() < nearest.getIndex()) {
                min = distance;
                nearest = candidate;
            }
        }
        // Two threads may compute the same colour at once; both store the same answer.
        NEAREST_COLORS.put(color.getRGB(), nearest);
        return nearest;
    }

    @Override
    protected String getExporterKey() {
        return JRXlsxExporter.XLSX_EXPORTER_KEY;
    }

    @Override
    protected ExporterNature getNature() {
        if (nature == null) {
            // Made on first use with the exporter's settings at that moment, and then kept.
            nature = new JRXlsExporterNature(jasperReportsContext, filter, isIgnoreGraphics, isIgnorePageMargins);
        }
        return nature;
    }

    /**
     * Cells are filled only where the report sets a background, or white when the white page
     * background is on; the style lookup reads isWhitePageBackground directly.
     */
    @Override
    protected void setBackground() {
    }

    @Override
    protected void openWorkbook(OutputStream os) {
        // The stream is not used here; the workbook is written to it in closeWorkbook.
        workbook = new XSSFWorkbook();
        styles.clear();
        fonts.clear();
    }

    @Override
    protected void createSheet(String name) {
        sheet = workbook.createSheet(name);
        // Reset so that the next image makes a drawing on the new sheet.
        drawing = null;
    }

    @Override
    protected void closeWorkbook(OutputStream os) throws JRException {
        try {
            workbook.write(os);
        } catch (IOException e) {
            throw new JRException("Error writing the workbook", e);
        }
    }

    @Override
    protected void setColumnWidth(int col, int width, boolean autoFit) {
        if (autoFit) {
            sheet.autoSizeColumn(col);
        } else {
            // Width 100 becomes 4300 units. Width 2000 would be 86000 and is capped at 255 * 256 =
            // 65280, the largest width POI accepts.
            sheet.setColumnWidth(col, Math.min(43 * width, 255 * 256));
        }
    }

    @Override
    protected void removeColumn(int col) {
        // Hidden rather than removed, so later columns keep the indexes the grid gives them.
        sheet.setColumnHidden(col, true);
    }

    @Override
    protected void updateColumn(int col, boolean autoFit) {
        if (autoFit) {
            sheet.autoSizeColumn(col);
        }
    }

    @Override
    protected void setRowHeight(int rowIndex, int height, Cut yCut, XlsRowLevelInfo levelInfo) {
        // The height is taken as points.
        row(rowIndex).setHeightInPoints(height);
    }

    private Row row(int rowIndex) {
        Row row = sheet.getRow(rowIndex);
        // Rows are made on demand, since cells and heights may reach a row in any order.
        return row == null ? sheet.createRow(rowIndex) : row;
    }

    private Cell cell(int col, int rowIndex, CellStyle style) {
        // createCell replaces any cell already at this column, so the last call for a position
        // wins.
        Cell cell = row(rowIndex).createCell(col);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * Merges the cells an element spans, giving each the element's style so borders show.
     */
    private void span(JRExporterGridCell gridCell, int col, int rowIndex, CellStyle style) {
        if (gridCell.getColSpan() > 1 || gridCell.getRowSpan() > 1) {
            // E.g. col 2 with colSpan 3 gives lastCol 4, and rowIndex 5 with rowSpan 1 gives
            // lastRow 5.
            int lastCol = col + gridCell.getColSpan() - 1, lastRow = rowIndex + gridCell.getRowSpan() - 1;
            for (int r = rowIndex; r <= lastRow; r++) {
                for (int c = col; c <= lastCol; c++) {
                    // The top left cell is created by the caller, together with its value.
                    if (r != rowIndex || c != col) {
                        cell(c, r, style);
                    }
                }
            }
            // Merging shows only the top left value. The styled covered cells let the borders show
            // on every edge of the region.
            sheet.addMergedRegion(new CellRangeAddress(rowIndex, lastRow, col, lastCol));
        }
    }

    private Color background(JRExporterGridCell gridCell, JRPrintElement element) {
        // The element's own colour only counts when the element is opaque; otherwise the grid
        // cell's colour is used.
        if (element != null && element.getModeValue() == ModeEnum.OPAQUE && element.getBackcolor() != null) {
            return element.getBackcolor();
        }
        return gridCell.getCellBackcolor();
    }

    private CellStyle style(Color background, BoxStyle box, JRPrintText text) {
        // A cell without a colour is filled white when the white page background is on.
        if (background == null && isWhitePageBackground) {
            background = Color.white;
        }
        Font font = text == null ? null : font(text.getFont() == null ? getDefaultFont() : text.getFont(),
                text.getForecolor());
        TextAlignHolder align = text == null ? null : getTextAlignHolder(text);
        String pattern = text == null ? null : getConvertedPattern(text, text.getPattern());
        // Equal keys share one style. The key holds the background palette index,
        // String.valueOf(box), the font index, alignment and rotation, the pattern ("null" when
        // none) and the wrap flag. Cells without text use "-" for font and alignment, so they
        // never share a style with text cells.
        String key = (background == null ? "-" : getWorkbookColor(background).getIndex()) + "|" + box + "|"
                + (font == null ? "-" : font.getIndex()) + "|"
                + (align == null ? "-" : align.horizontalAlignment + "/" + align.verticalAlignment + "/" + align.rotation)
                + "|" + pattern + "|" + (text != null && isWrapText(text));
        CellStyle style = styles.get(key);
        if (style == null) {
            style = workbook.createCellStyle();
            if (background != null) {
                style.setFillForegroundColor(getWorkbookColor(background).getIndex());
                style.setFillPattern(CellStyle.SOLID_FOREGROUND);
            }
            if (box != null) {
                style.setBorderTop(box.borderStyle[BoxStyle.TOP]);
                style.setTopBorderColor(box.borderColour[BoxStyle.TOP]);
                style.setBorderLeft(box.borderStyle[BoxStyle.LEFT]);
                style.setLeftBorderColor(box.borderColour[BoxStyle.LEFT]);
                style.setBorderBottom(box.borderStyle[BoxStyle.BOTTOM]);
                style.setBottomBorderColor(box.borderColour[BoxStyle.BOTTOM]);
                style.setBorderRight(box.borderStyle[BoxStyle.RIGHT]);
                style.setRightBorderColor(box.borderColour[BoxStyle.RIGHT]);
            }
            if (text != null) {
                style.setFont(font);
                style.setWrapText(isWrapText(text));
                style.setAlignment(horizontal(align));
                style.setVerticalAlignment(vertical(align));
                // Only reached when text is not null, so align is present here. LEFT turns the
                // text 90 degrees, RIGHT turns it -90, and other rotations leave it level.
                switch (align.rotation) {
                case LEFT:
                    style.setRotation((short) 90);
                    break;
                case RIGHT:
                    style.setRotation((short) -90);
                    break;
                default:
                    break;
                }
                if (pattern != null) {
                    // The data format is looked up, or added, by its pattern string.
                    style.setDataFormat(workbook.createDataFormat().getFormat(pattern));
                }
            }
            styles.put(key, style);
        }
        return style;
    }

    private static short horizontal(TextAlignHolder align) {
        switch (align.horizontalAlignment) {
        case CENTER:
            return CellStyle.ALIGN_CENTER;
        case RIGHT:
            return CellStyle.ALIGN_RIGHT;
        case JUSTIFIED:
            return CellStyle.ALIGN_JUSTIFY;
        default:
            return CellStyle.ALIGN_LEFT;
        }
    }

    private static short vertical(TextAlignHolder align) {
        switch (align.verticalAlignment) {
        case MIDDLE:
            return CellStyle.VERTICAL_CENTER;
        case BOTTOM:
            return CellStyle.VERTICAL_BOTTOM;
        default:
            return CellStyle.VERTICAL_TOP;
        }
    }

    private Font font(JRFont jrFont, Color color) {
        // Text without a forecolor is black.
        short colorIndex = getWorkbookColor(color == null ? Color.black : color).getIndex();
        // A font name found in fontMap is replaced by its mapped name; other names pass unchanged.
        String name = fontMap != null && fontMap.containsKey(jrFont.getFontName()) ? fontMap.get(jrFont.getFontName())
                : jrFont.getFontName();
        // The four flags are joined without separators, e.g. "truefalsefalsefalse" for bold only.
        // The name, size and colour index complete the key.
        String key = name + "|" + jrFont.getFontSize() + "|" + jrFont.isBold() + jrFont.isItalic()
                + jrFont.isUnderline() + jrFont.isStrikeThrough() + "|" + colorIndex;
        Font font = fonts.get(key);
        if (font == null) {
            font = workbook.createFont();
            font.setFontName(name);
            // The font size is narrowed to short points.
            font.setFontHeightInPoints((short) jrFont.getFontSize());
            font.setBold(jrFont.isBold());
            font.setItalic(jrFont.isItalic());
            font.setUnderline(jrFont.isUnderline() ? Font.U_SINGLE : Font.U_NONE);
            font.setStrikeout(jrFont.isStrikeThrough());
            font.setColor(colorIndex);
            fonts.put(key, font);
        }
        return font;
    }

    private BoxStyle box(JRExporterGridCell gridCell) {
        // With borders ignored, no BoxStyle is made, and style then sets no borders.
        return isIgnoreCellBorder ? null : new BoxStyle(gridCell);
    }

    /**
     * Called before each cell is exported. The export methods create their cells themselves, and
     * the cells an element spans already carry its style, so nothing is created here.
     */
    @Override
    protected void setCell(JRExporterGridCell gridCell, int col, int rowIndex) {
    }

    @Override
    protected void addBlankCell(JRExporterGridCell gridCell, int col, int rowIndex) {
        // A blank cell takes only the grid background and borders, never text formatting.
        cell(col, rowIndex, style(isIgnoreCellBackground ? null : gridCell.getCellBackcolor(), box(gridCell), null));
    }

    @Override
    protected void addOccupiedCell(OccupiedGridCell occupiedGridCell, int col, int rowIndex) {
        // the occupying element's merged region already covers this cell
    }

    @Override
    protected void exportText(JRPrintText text, JRExporterGridCell gridCell, int col, int rowIndex) {
        JRStyledText styledText = getStyledText(text);
        // No styled text gives an empty string cell.
        String content = styledText == null ? "" : styledText.getText();
        CellStyle style = style(isIgnoreCellBackground ? null : background(gridCell, text), box(gridCell), text);
        Cell cell = cell(col, rowIndex, style);
        // With type detection on, numbers, dates and booleans are stored as typed values. A null
        // typed value, or detection off, falls back to the plain text.
        TextValue value = isDetectCellType ? getTextValue(text, content) : null;
        if (value instanceof NumberTextValue && ((NumberTextValue) value).getValue() != null) {
            cell.setCellValue(((NumberTextValue) value).getValue().doubleValue());
        } else if (value instanceof DateTextValue && ((DateTextValue) value).getValue() != null) {
            cell.setCellValue(translateDateValue(text, ((DateTextValue) value).getValue()));
        } else if (value instanceof BooleanTextValue && ((BooleanTextValue) value).getValue() != null) {
            cell.setCellValue(((BooleanTextValue) value).getValue());
        } else {
            cell.setCellValue(content);
        }
        // The merge runs after the value is set on the top left cell.
        span(gridCell, col, rowIndex, style);
    }

    @Override
    protected void exportImage(JRPrintImage image, JRExporterGridCell gridCell, int col, int rowIndex,
            int emptyCols, int emptyRows, JRGridLayout layout) throws JRException {
        CellStyle style = style(isIgnoreCellBackground ? null : background(gridCell, image), box(gridCell), null);
        // The cell and the merge are made before the picture, so an image without a renderable
        // still leaves a styled region.
        cell(col, rowIndex, style);
        span(gridCell, col, rowIndex, style);
        Renderable renderable = image.getRenderable();
        if (renderable == null) {
            return;
        }
        // Only JPEG is kept as such; any other image type is added as PNG.
        int type = renderable.getImageTypeValue() == ImageTypeEnum.JPEG ? Workbook.PICTURE_TYPE_JPEG
                : Workbook.PICTURE_TYPE_PNG;
        int picture = workbook.addPicture(renderable.getImageData(jasperReportsContext), type);
        if (drawing == null) {
            drawing = sheet.createDrawingPatriarch();
        }
        ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
        anchor.setCol1(col);
        anchor.setRow1(rowIndex);
        // The anchor ends at the edge after the span, e.g. col 1 with colSpan 2 ends at column 3,
        // so the picture fills the merged cells.
        anchor.setCol2(col + gridCell.getColSpan());
        anchor.setRow2(rowIndex + gridCell.getRowSpan());
        drawing.createPicture(anchor, picture);
    }

    @Override
    protected void exportRectangle(JRPrintGraphicElement element, JRExporterGridCell gridCell, int col, int rowIndex) {
        CellStyle style = style(isIgnoreCellBackground ? null : background(gridCell, element), box(gridCell), null);
        cell(col, rowIndex, style);
        span(gridCell, col, rowIndex, style);
    }

    /**
     * A line becomes the border of its cell: a vertical line the left side, any other the top
     * side, or the bottom side for a horizontal line at the bottom of a taller cell.
     */
    @Override
    protected void exportLine(JRPrintLine line, JRExporterGridCell gridCell, int col, int rowIndex) {
        int side;
        if (line.getWidth() == 1 && line.getHeight() > 1) {
            side = BoxStyle.LEFT;
        } else if (line.getHeight() == 1 && gridCell.getHeight() > 1 && line.getY() > 0
                && line.getDirectionValue() == LineDirectionEnum.TOP_DOWN) {
            side = BoxStyle.BOTTOM;
        } else {
            side = BoxStyle.TOP;
        }
        // The line sets only its own side, from its pen, and the background comes from the grid
        // cell.
        CellStyle style = style(isIgnoreCellBackground ? null : gridCell.getCellBackcolor(),
                new BoxStyle(side, line.getLinePen()), null);
        cell(col, rowIndex, style);
        span(gridCell, col, rowIndex, style);
    }

    @Override
    protected void exportFrame(JRPrintFrame frame, JRExporterGridCell gridCell, int col, int rowIndex) {
        CellStyle style = style(isIgnoreCellBackground ? null : background(gridCell, frame), box(gridCell), null);
        cell(col, rowIndex, style);
        span(gridCell, col, rowIndex, style);
    }

    /**
     * Generic elements have no XLSX form here; their cells stay blank.
     */
    @Override
    protected void exportGenericElement(JRGenericPrintElement element, JRExporterGridCell gridCell, int col,
            int rowIndex, int emptyCols, int emptyRows, JRGridLayout layout) {
        addBlankCell(gridCell, col, rowIndex);
    }

    @Override
    protected void setFreezePane(int rowIndex, int colIndex, boolean isRowEdge, boolean isColumnEdge) {
        // Negative indexes are raised to 0.
        sheet.createFreezePane(Math.max(colIndex, 0), Math.max(rowIndex, 0));
    }

    @Override
    protected void setSheetName(String name) {
        // Renames the sheet last created by createSheet.
        workbook.setSheetName(workbook.getSheetIndex(sheet), name);
    }

    @Override
    protected void setAutoFilter(String range) {
        // The range is parsed from A1 notation, e.g. "A1:D10".
        sheet.setAutoFilter(CellRangeAddress.valueOf(range));
    }

    /**
     * Groups the rows of each outline level at or below the given one, from its start row to the
     * level end.
     */
    @Override
    protected void setRowLevels(XlsRowLevelInfo levelInfo, String level) {
        if (levelInfo == null || levelInfo.getLevelMap() == null || levelInfo.getLevelMap().isEmpty()) {
            return;
        }
        for (Map.Entry<String, Integer> entry : levelInfo.getLevelMap().entrySet()) {
            // Levels are compared as strings, so only those not before the given one are grouped,
            // each from its start row to the end index. A level whose start lies past the end is
            // skipped.
            if ((level == null || entry.getKey().compareTo(level) >= 0)
                    && levelInfo.getEndIndex() >= entry.getValue()) {
                sheet.groupRow(entry.getValue(), levelInfo.getEndIndex());
            }
        }
        // Puts the outline summary rows above their details.
        sheet.setRowSumsBelow(false);
    }

    @Override
    protected void setScale(Integer scale) {
        // Invalid scales are ignored, leaving the print setup as it was.
        if (isValidScale(scale)) {
            sheet.getPrintSetup().setScale(scale.shortValue());
        }
    }
}
