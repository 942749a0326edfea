/*
 * Value object holding a border style and colour index for each of a spreadsheet cell's four
 * sides, taken from JasperReports pens through XlsxExporter helpers. One constructor fills a
 * single side from one pen. The other uses a grid cell, where the cell's line box sets all four
 * sides and a graphic element's pen fills all four only when every side's style is still 0. equals
 * and hashCode compare the same eight values, so equal borders hash alike. Each method that
 * changes the values recomputes the stored hash.
 */
package com.sydeto.tools.impl.presenter.jasper.xlsx;

import net.sf.jasperreports.engine.JRCommonGraphicElement;
import net.sf.jasperreports.engine.JRLineBox;
import net.sf.jasperreports.engine.JRPen;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.export.JRExporterGridCell;

class BoxStyle {

    /**
     * These constants index both borderStyle and borderColour.
     */
    protected static final int TOP=0;
    protected static final int LEFT=1;
    protected static final int BOTTOM=2;
    protected static final int RIGHT=3;

    /**
     * Sides that are never set keep 0 from array initialisation.
     */
    protected short[] borderStyle = new short[4];
    protected short[] borderColour = new short[4];
    
    /**
     * Every method that changes the arrays must call computeHash afterwards, or hashCode would
     * disagree with equals.
     */
    private int hash;

    /**
     * Only the given side is filled, and the other three keep style 0 and colour 0.
     */
    public BoxStyle(int side, JRPen pen) {
        borderStyle[side] = XlsxExporter.getBorderStyle(pen);
        borderColour[side] = XlsxExporter.getWorkbookColor(pen.getLineColor()).getIndex();
        hash = computeHash();
    }

    public BoxStyle(JRExporterGridCell gridCell) {
        JRLineBox lineBox = gridCell.getBox();
        if (lineBox != null)
        {
                setBox(lineBox);
        }

        JRPrintElement element = gridCell.getElement();
        if (element instanceof JRCommonGraphicElement)
        {
                // The pen is applied after the box, so setPen sees the box's styles and leaves
                // them in place if any side is non-zero.
                setPen(((JRCommonGraphicElement)element).getLinePen());
        }    
        hash = computeHash();
    }

    public void setBox(JRLineBox box) {

        borderStyle[TOP]=XlsxExporter.getBorderStyle(box.getTopPen());
        borderColour[TOP]=XlsxExporter.getWorkbookColor(box.getTopPen().getLineColor()).getIndex();
        borderStyle[BOTTOM]=XlsxExporter.getBorderStyle(box.getBottomPen());
        borderColour[BOTTOM]=XlsxExporter.getWorkbookColor(box.getBottomPen().getLineColor()).getIndex();
        borderStyle[LEFT]=XlsxExporter.getBorderStyle(box.getLeftPen());
        borderColour[LEFT]=XlsxExporter.getWorkbookColor(box.getLeftPen().getLineColor()).getIndex();
        borderStyle[RIGHT]=XlsxExporter.getBorderStyle(box.getRightPen());
        borderColour[RIGHT]=XlsxExporter.getWorkbookColor(box.getRightPen().getLineColor()).getIndex();

        hash = computeHash();
    }

    public void setPen(JRPen pen) {

        // the pen only applies when no box border has been set
        if ((borderStyle[TOP] == 0) && (borderStyle[LEFT] == 0) && (borderStyle[BOTTOM] == 0) && (borderStyle[RIGHT] == 0))
            {
                // For example, a line element in a cell whose box styles are all 0 gets the pen's
                // style and colour on all four sides.
                short style=XlsxExporter.getBorderStyle(pen);
                short colour=XlsxExporter.getWorkbookColor(pen.getLineColor()).getIndex();

                borderStyle[TOP]=style;
                borderStyle[BOTTOM]=style;
                borderStyle[LEFT]=style;
                borderStyle[RIGHT]=style;

                borderColour[TOP]=colour;
                borderColour[BOTTOM]=colour;
                borderColour[LEFT]=colour;
                borderColour[RIGHT]=colour;
            }
        hash = computeHash();
    }
    
    private int computeHash() {
        // Folds the values top, bottom, left, right with multiplier 31, in the same order as
        // equals; the arithmetic wraps on int overflow.
        int hashCode = borderStyle[TOP];
        hashCode = 31*hashCode + borderColour[TOP];
        hashCode = 31*hashCode + borderStyle[BOTTOM];
        hashCode = 31*hashCode + borderColour[BOTTOM];
        hashCode = 31*hashCode + borderStyle[LEFT];
        hashCode = 31*hashCode + borderColour[LEFT];
        hashCode = 31*hashCode + borderStyle[RIGHT];
        hashCode = 31*hashCode + borderColour[RIGHT];
        
        return hashCode;
    }

    @Override
    public int hashCode() {
        return hash;
    }
    
    @Override
    public boolean equals(Object o) {
        BoxStyle b = (BoxStyle)o;
        return
            b.borderStyle[TOP] == borderStyle[TOP] &&
            b.borderColour[TOP] == borderColour[TOP] &&
            b.borderStyle[BOTTOM] == borderStyle[BOTTOM] &&
            b.borderColour[BOTTOM] == borderColour[BOTTOM] &&
            b.borderStyle[LEFT] == borderStyle[LEFT] &&
            b.borderColour[LEFT] == borderColour[LEFT] &&
            b.borderStyle[RIGHT] == borderStyle[RIGHT] &&
            b.borderColour[RIGHT] == borderColour[RIGHT];
    }

    @Override
    public String toString() {
        // Prints style/colour pairs in top, bottom, left, right order, for example
        // "(1/8,1/8,0/0,0/0)".
        return "("+borderStyle[TOP]+"/"+borderColour[TOP]+","+
                   borderStyle[BOTTOM]+"/"+borderColour[BOTTOM]+","+
                   borderStyle[LEFT]+"/"+borderColour[LEFT]+","+
                   borderStyle[RIGHT]+"/"+borderColour[RIGHT]+")";
    }
}
