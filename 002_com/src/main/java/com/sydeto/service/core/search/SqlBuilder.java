/*
 * Holds a native SELECT as separate parts so searches can add joins, AND conditions and orders to
 * a base query and then print it back as SQL. A builder comes from the constructor, from
 * selectFrom, or from tryFromString, which splits existing SQL at top-level keywords found by
 * indexOfKeyword. toString puts the parts back in the order select, FROM, joins, WHERE, ORDER BY,
 * suffix. The append methods change the builder in place, so clone gives an independent copy for
 * branching from one base.
 */
package com.sydeto.service.core.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A native SELECT split into its parts (select list, FROM, joins, WHERE, ORDER BY and a suffix
 * such as a paging clause), so that searches can add conditions, joins and orders to a base query.
 */
public class SqlBuilder implements Cloneable {

    private static final List<String> JOIN_WORDS = Arrays.asList("INNER", "LEFT", "RIGHT", "FULL", "OUTER", "CROSS");

    private String select;
    private String from;
    private List<String> joins = new ArrayList<>();
    private StringBuilder where = new StringBuilder();
    private List<String> orders = new ArrayList<>();
    private String suffix;

    /**
     * select and from are trimmed, so both must be non-null; join, where and orderBy may be null
     * to leave that part empty.
     */
    public SqlBuilder(String select, String from, String join, String where, String orderBy) {
        this.select = select.trim();
        this.from = from.trim();
        if (join != null) {
            appendJoin(join);
        }
        if (where != null) {
            appendWhere(where);
        }
        if (orderBy != null) {
            appendOrder(orderBy);
        }
    }

    /**
     * Splits "SELECT ... FROM ... [WHERE ...] [ORDER BY ...]" at its top-level keywords (outside
     * parentheses and quotes). The joins stay in the FROM part.
     */
    public static SqlBuilder tryFromString(String sql) {
        String s = sql.trim();
        int select = indexOfKeyword(s, "SELECT", 0);
        int from = indexOfKeyword(s, "FROM", 0);
        if (select != 0 || from < 0) {
            throw new IllegalArgumentException("Cannot parse sql: " + sql);
        }
        int where = indexOfKeyword(s, "WHERE", from);
        int order = indexOfKeyword(s, "ORDER BY", from);
        // FROM ends at WHERE, else at ORDER BY, else at the end. For "SELECT a FROM t x WHERE x.b
        // = 1 ORDER BY a" this gives select "a", from "t x", where "x.b = 1" and order "a" after
        // trimming.
        int fromEnd = where >= 0 ? where : (order >= 0 ? order : s.length());
        int whereEnd = order >= 0 ? order : s.length();
        return new SqlBuilder(s.substring("SELECT".length(), from),
                s.substring(from + "FROM".length(), fromEnd), null,
                where >= 0 ? s.substring(where + "WHERE".length(), whereEnd).trim() : null,
                order >= 0 ? s.substring(order + "ORDER BY".length()).trim() : null);
    }

    public static SqlBuilder selectFrom(String select, String from) {
        return new SqlBuilder(select, from, null, null, null);
    }

    /**
     * Scans left to right, skipping quoted text and anything inside parentheses, and matches the
     * keyword case-insensitively only as a whole word; "FROM" inside "(SELECT y FROM u)" or in
     * "FROMDATE" is not found.
     */
    private static int indexOfKeyword(String s, String keyword, int start) {
        int depth = 0;
        char quote = 0;
        String upper = s.toUpperCase(Locale.ROOT);
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth == 0 && upper.startsWith(keyword, i)
                    && (i == 0 || !Character.isJavaIdentifierPart(s.charAt(i - 1)))
                    && (i + keyword.length() == s.length()
                        || !Character.isJavaIdentifierPart(s.charAt(i + keyword.length())))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The alias of the first table in FROM, or its name when it has no alias.
     */
    public String getTableAlias() {
        // For "orders o LEFT JOIN customers c ON ..." the text before JOIN splits into orders, o,
        // LEFT; trailing join words are dropped, giving "o". With only "orders" the result is
        // "orders".
        int join = indexOfKeyword(from, "JOIN", 0);
        String[] words = (join >= 0 ? from.substring(0, join) : from).trim().split("\\s+");
        int n = words.length;
        while (n > 1 && JOIN_WORDS.contains(words[n - 1].toUpperCase(Locale.ROOT))) {
            n--;
        }
        return words[n - 1];
    }

    public String getFrom() {
        return from;
    }

    public boolean isDistinct() {
        return select.toUpperCase(Locale.ROOT).startsWith("DISTINCT ");
    }

    public boolean hasOrderBy() {
        return !orders.isEmpty();
    }

    public SqlBuilder setSelect(String select) {
        this.select = select;
        return this;
    }

    public SqlBuilder appendSelect(String select) {
        this.select = this.select + ", " + select;
        return this;
    }

    public SqlBuilder appendJoin(String join) {
        joins.add(join);
        return this;
    }

    /**
     * Appends text to the WHERE part as it is (separated by a space).
     */
    public SqlBuilder appendWhere(String text) {
        // Unlike appendAndWhere this adds no AND or parentheses, so the caller supplies any
        // connective.
        if (where.length() != 0) {
            where.append(' ');
        }
        where.append(text);
        return this;
    }

    /**
     * Adds a condition that must hold as well; both sides are kept in parentheses.
     */
    public SqlBuilder appendAndWhere(String condition) {
        // Existing text is wrapped so an OR in it cannot bind the new condition: "a = 1 OR b = 2"
        // plus "c = 3" becomes "(a = 1 OR b = 2) AND (c = 3)".
        if (where.length() == 0) {
            where.append(condition);
        } else {
            where.insert(0, '(').append(") AND (").append(condition).append(')');
        }
        return this;
    }

    public SqlBuilder appendOrder(String order) {
        // Null or blank orders are ignored; each kept order is trimmed and later joined with
        // commas.
        if (order != null && !order.trim().isEmpty()) {
            orders.add(order.trim());
        }
        return this;
    }

    public SqlBuilder setSuffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    @Override
    public SqlBuilder clone() {
        try {
            // The lists and the WHERE builder are copied so appends to the copy leave the original
            // unchanged; the string parts can be shared because strings are immutable.
            SqlBuilder copy = (SqlBuilder) super.clone();
            copy.joins = new ArrayList<>(joins);
            copy.where = new StringBuilder(where);
            copy.orders = new ArrayList<>(orders);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder("SELECT ").append(select).append(" FROM ").append(from);
        // Appended joins follow the FROM text, so joins kept inside FROM by tryFromString come
        // before them.
        for (String join : joins) {
            sql.append(' ').append(join);
        }
        if (where.length() != 0) {
            sql.append(" WHERE ").append(where);
        }
        if (!orders.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(", ", orders));
        }
        if (suffix != null) {
            sql.append(' ').append(suffix);
        }
        return sql.toString();
    }
}
