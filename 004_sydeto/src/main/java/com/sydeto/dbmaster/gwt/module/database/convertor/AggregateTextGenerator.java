/*
 * Builds HTML fragments that describe a database object for display. A table gets caption rows for
 * its primary key, clustered index, other indexes, constraints and foreign keys, all wrapped in
 * one table element. A view gets its index rows and then its SQL source, and procedures and
 * functions get only their source. Each public asHtml makes its own StringBuffer, hands it to the
 * private print helpers in a fixed order, and adds the table wrapper last, only when something was
 * written. The one piece of shared state is a static number format, which is locked while index
 * fragmentation is formatted.
 */
package com.sydeto.dbmaster.gwt.module.database.convertor;

import com.sydeto.dbmaster.model.Constraint;
import com.sydeto.dbmaster.model.ForeignKey;
import com.sydeto.dbmaster.model.Function;
import com.sydeto.dbmaster.model.Index;
import com.sydeto.dbmaster.model.Procedure;
import com.sydeto.dbmaster.model.Table;
import com.sydeto.dbmaster.model.View;
import com.extjs.gxt.ui.client.util.Format;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.List;

public final class AggregateTextGenerator {
    /**
     * This format is shared by every call and NumberFormat is not thread-safe, so printIndex locks
     * on it. Because it is pinned to exactly one fraction digit, a fragmentation of 12 renders as
     * "12.0", using the default locale's separator.
     */
    private static NumberFormat NUMBER_FORMAT = NumberFormat.getInstance();
    static {
        NUMBER_FORMAT.setMaximumFractionDigits(1);
        NUMBER_FORMAT.setMinimumFractionDigits(1);
    }
    
    private AggregateTextGenerator() {
        // prevent instance creation
    }
    
    /**
     * The sections come in the order indexes, constraints, foreign keys, and each is skipped when
     * its list is empty. The wrapper is added after all sections: the closing tag is appended and
     * the opening tag is inserted at position 0, but only if some section wrote output. A table
     * with no indexes, constraints or keys therefore yields an empty string.
     */
    public static String asHtml(Table table) {
        StringBuffer buffer = new StringBuffer(10*1024);
        
        if (!table.getIndexes().isEmpty()) {
            printIndexes(buffer, table.getIndexes());
        }
        if (!table.getConstraints().isEmpty()) {
            printConstraints(buffer, table.getConstraints());
        }
        if (!table.getForeignKeys().isEmpty()) {
            printForeignKeys(buffer, table.getForeignKeys());
        }
        if (buffer.length() > 0) {
            buffer.append("</table>").insert(0, "<table class=\"infoTable\">");
        }
        return buffer.toString();
    }
    
    /**
     * The source is HTML-encoded inside a pre element whose class marks it as SQL. A null or empty
     * source leaves the buffer untouched.
     */
    public static void generateSource(StringBuffer buffer, String source) {
        if (source != null && source.length()>0) {
            buffer.append("<pre class=\"brush:sql;\">");
            buffer.append( Format.htmlEncode(source) );
            buffer.append("</pre>");
        }
    }
    
    /**
     * The index rows are wrapped before the source is appended, so the pre block follows the
     * closing table tag instead of sitting inside it. A view with neither indexes nor source
     * returns an empty string.
     */
    public static String asHtml(View view) {
        StringBuffer buffer = new StringBuffer(5*1024);
        
        if (!view.getIndexes().isEmpty()) {
            printIndexes(buffer, view.getIndexes());
        }
        if (buffer.length() > 0) {
            buffer.append("</table>").insert(0, "<table>");
        }
        generateSource(buffer, view.getSource());
        return buffer.toString();
    }
    
    /**
     * The result is only the encoded source block, or an empty string when the procedure has no
     * source.
     */
    public static String asHtml(Procedure proc) {
        StringBuffer buffer = new StringBuffer(5*1024);
        generateSource(buffer, proc.getSource());
        return buffer.toString();
    }
    
    /**
     * The result is only the encoded source block, or an empty string when the function has no
     * source.
     */
    public static String asHtml(Function function) {
        StringBuffer buffer = new StringBuffer(5*1024);
        generateSource(buffer, function.getSource());
        return buffer.toString();
    }
    
    /**
     * Each key renders as "name (a,b) -&gt; target (x,y)" followed by its delete and update
     * actions. Both column loops walk the same mapping list, so source and target columns stay in
     * matching positions.
     */
    private static void printForeignKeys(StringBuffer buffer, List<ForeignKey> foreignKeys) {
        buffer.append("<tr class=\"infoCaption\"><td>Foreign Keys</td></tr>");
        buffer.append("<tr class=\"infoObject\"><td><ul>");
        for (ForeignKey key : foreignKeys) {
            buffer.append("<li");
            if (key.isDisabled()) {
                buffer.append(" class=\"disabledObject\"");
            }
            buffer.append('>');
            buffer.append("<span class=\"objectName\">").append(encode(key.getName())).append("</span>");
            buffer.append(" (");
            {
                boolean skipComma = true;
                // Each element is typed as Object and cast to ForeignKey.ColumnMapping. The flag
                // suppresses the comma before the first name, so the columns a and b give "a,b".
                for (Object columnName : key.getColumns()) {
                    if (skipComma) {
                        skipComma = false;
                    } else {
                        buffer.append(',');
                    }
                    buffer.append(encode(((ForeignKey.ColumnMapping)columnName).getSourceColumnName()));
                }
            }
            // The arrow is written directly as an HTML entity and is not passed through encode.
            buffer.append(") -&gt; ").append(encode(key.getTargetTable())).append(" (");
            {
                boolean skipComma = true;
                for (Object columnName : key.getColumns()) {
                    if (skipComma) {
                        skipComma = false;
                    } else {
                        buffer.append(',');
                    }
                    buffer.append(encode(((ForeignKey.ColumnMapping)columnName).getTargetColumnName()));
                }
            }
            buffer.append(')');
            // The delete and update actions are appended through their toString values.
            buffer.append("<p>On Delete: <span class=\"value\">").append(key.getDeleteAction()).append("</span>");
            buffer.append("On Update: <span class=\"value\">").append(key.getUpdateAction()).append("</span>");
            if (key.isDisabled()) {
                buffer.append("<span class=\"value\">Disabled</span>");
            }
            buffer.append("</p></li>");
        }
        buffer.append("</ul></td></tr>");
    }
    
    /**
     * Each constraint renders as its name plus a paragraph holding its HTML-encoded definition. A
     * disabled constraint gets a class on its list item and an extra "Disabled" detail line.
     */
    private static void printConstraints(StringBuffer buffer, List<Constraint> constraints) {
        buffer.append("<tr class=\"infoCaption\"><td>Constraints</td></tr>");
        buffer.append("<tr class=\"infoObject\"><td><ul>");
        for (Constraint constraint : constraints) {
            buffer.append("<li");
            if (constraint.isDisabled()) {
                buffer.append(" class=\"objectDisabled\"");
            }
            buffer.append('>');
            buffer.append("<span class=\"objectName\">").append(encode(constraint.getName())).append("</span>");
            String definition = constraint.getDefinition();
            buffer.append("<p>").append(" Definition:").append("<span class=\"code\">").append(definition == null ? null : Format.htmlEncode(definition)).append("</span>").append("</p>");
            if (constraint.isDisabled()) {
                buffer.append("<p class=\"infoDetails\">Disabled</p>");
            }
            buffer.append("</li>");
        }
        buffer.append("</ul></td></tr>");
    }
    
    /**
     * Up to three sections are written: the primary key, then a separate clustered index, then
     * every remaining index.
     */
    private static void printIndexes(StringBuffer buffer, Collection<Index> indexes) {
        Index pk = getPrimaryKey(indexes);
        if (pk != null) {
            if (pk.getType() == Index.IndexType.Clustered) {
                buffer.append("<tr class=\"infoCaption\"><td>Primary Key (Clustered)</td></tr>");
            } else {
                buffer.append("<tr class=\"infoCaption\"><td>Primary Key</td></tr>");
            }
            buffer.append("<tr class=\"infoObject\"><td><ul>");
            printIndex( buffer, pk, false );
            buffer.append("</ul></td></tr>");
        }
        // When the primary key is itself clustered, its caption already says so, and the clustered
        // section is skipped so the same index is not listed twice.
        if (pk == null || pk.getType() != Index.IndexType.Clustered) {
            Index clusteredIndex = getClusteredIndex(indexes);
            if (clusteredIndex != null) {
                buffer.append("<tr class=\"infoCaption\"><td>Clustered Index</td></tr>");
                buffer.append("<tr class=\"infoObject\"><td><ul>");
                printIndex( buffer, clusteredIndex, false);
                buffer.append("</ul></td></tr>");
            }
        }
        // The general list takes every index that is neither the primary key nor clustered. Its
        // caption and opening list are written lazily on the first match, so if first is still
        // true afterwards, nothing was opened and nothing is closed. Example: a nonclustered PK, a
        // clustered IX1 and a plain IX2 give three sections, one holding each index.
        boolean first = true;
        for (Index index : indexes) {
            if (!index.isPrimaryKey() && index.getType()!=Index.IndexType.Clustered) {
                if (first) {
                    buffer.append("<tr class=\"infoCaption\"><td>Indexes</td></tr>");
                    buffer.append("<tr class=\"infoObject\"><td><ul>");
                    first = false;
                }
                printIndex(buffer, index, true);
            }
        }
        if (!first) {
            buffer.append("</ul></td></tr>");
        }
    }
    
    /**
     * printType is false for the primary-key and clustered sections, whose captions already name
     * the kind, and true for the general list. Key columns are written first and included columns
     * second, each group in its own parentheses, for example "(id, name desc)(note)".
     */
    private static void printIndex(StringBuffer buffer, Index index, boolean printType) {
        buffer.append("<li");
        if (index.isDisabled()) {
            buffer.append(" class=\"disabledObject\"");
        }
        buffer.append('>');
        
        buffer.append("<span class=\"objectName\">").append(encode(index.getName())).append("</span>");
        buffer.append("<span> ");
        listColumns(buffer, index, true);
        listColumns(buffer, index, false);
        buffer.append("</span>");
        buffer.append("<p>");
        
        if (printType) {
            buffer.append("Type: <span class=\"value\">").append(index.getType()).append("</span>");
        }
        if (index.isIgnoreDuplicates()) {
            buffer.append("<span class=\"value\">Ignore Duplicates</span>");
        }
        if (index.isUnique()) {
            buffer.append("<span class=\"value\">Unique</span>");
        }
        // The size is written as stored, followed by the unit " Kb".
        if (index.getIndexSize()!=null) {
            buffer.append("Size: <span class=\"value\">").append(index.getIndexSize()).append(" Kb</span>");
        }
        if (index.getFragmentation()!=null) {
            String fragmentation;
            // The lock is taken because the static format is shared across threads.
            synchronized (NUMBER_FORMAT) {
                fragmentation = NUMBER_FORMAT.format(index.getFragmentation());
            }
            buffer.append("Fragmentation: <span class=\"value\">").append(fragmentation).append("% </span>");
        }
        // A fill factor of zero or less is omitted.
        if (index.getFillFactor()>0) {
            buffer.append("Fill Factor: <span class=\"value\">").append(index.getFillFactor()).append("</span>");
        }
        if (index.isDisabled()) {
            buffer.append("<span class=\"value\">Disabled</span>");
        }
        
        buffer.append("</p>");
        buffer.append("</li>");
    }
    
    /**
     * Writes the columns whose included flag equals the argument, separated by ", ", adding "
     * desc" to each descending column. skipComma also records whether anything has been written
     * yet: the opening parenthesis comes with the first match and the closing one only after a
     * match, so an empty group writes nothing.
     */
    private static void listColumns(StringBuffer buffer, Index index, boolean included) {
        boolean skipComma = true;
        // The raw column list is cast through List to reach the element type IndexColumn.
        for (Index.IndexColumn ic : (List<Index.IndexColumn>) (List) index.getColumns()) {
            if (ic.isIncluded()==included){
                if (skipComma) {
                    skipComma = false;
                    buffer.append('(');
                } else {
                    buffer.append(", ");
                }
                buffer.append(encode(ic.getColumnName()));
                if (!ic.isAsc()) {
                    buffer.append(" desc");
                }
            }
        }
        if (!skipComma) {
            buffer.append(')');
        }
    }
    
    /**
     * Returns the first index flagged as primary key, or null when none is flagged.
     */
    private static Index getPrimaryKey(Collection<Index> indexes) {
        for (Index index : indexes) {
            if (index.isPrimaryKey()) {
                return index;
            }
        }
        return null;
    }
    
    /**
     * Returns null for a null value; otherwise it HTML-encodes the value's toString().
     */
    private static String encode(Object value) {
        return value == null ? null : Format.htmlEncode(value.toString());
    }
    
    /**
     * Returns the first index of type Clustered, whatever its primary-key flag. printIndexes calls
     * this only when the primary key is absent or not clustered, so the result there is never the
     * primary key.
     */
    private static Index getClusteredIndex(Collection<Index> indexes) {
        for (Index index : indexes) {
            if (index.getType()==Index.IndexType.Clustered) {
                return index;
            }
        }
        return null;
    }
}
