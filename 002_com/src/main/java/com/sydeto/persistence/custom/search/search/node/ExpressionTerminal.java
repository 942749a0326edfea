/*
 * Models a leaf comparison in the search expression tree: a key, a comparison operator and a
 * value, with the operator printed as its SQL symbol. Concrete subclasses split into custom-field
 * terminals and standard-column terminals. Each of them returns itself from exactly one of
 * isStandardExpression and isCustomExpression. During numbering each terminal takes one terminal
 * index and no group index, and subclasses use that index to name their bind parameters.
 */
package com.sydeto.persistence.custom.search.search.node;

import java.util.Objects;

public abstract class ExpressionTerminal extends Expression {

    public static enum Operator {
        NEQ("<>"), GTE(">="), LTE("<="), GT(">"), LT("<"), EQ("=");
        private final String sql;

        private Operator(String value) {
            this.sql = value;
        }

        @Override
        public String toString() {
            return sql;
        }

        /**
         * Matches the SQL symbol exactly, so an unknown symbol or one with extra spaces yields
         * null rather than an exception.
         */
        public static Operator parse(String operatorStr) {
            for (Operator operator : values()) {
                if(operator.sql.equals(operatorStr)) {
                    return operator;
                }
            }
            return null;
        }

        // operators are declared in mirrored pairs, so the negation is the opposite position
        public Operator not() {
            // For example GTE has ordinal 1, giving index 5 - 1 = 4, which is LT; EQ at 5 maps to
            // index 0, NEQ, and NEQ maps back to EQ.
            return values()[EQ.ordinal() - ordinal()];
        }
    }

    /**
     * Carries an optional join fragment and an optional where fragment; each single-part factory
     * leaves the other part null.
     */
    public static class TerminalSql {
        final String join;
        final String where;

        private TerminalSql(String join, String where) {
            this.join = join;
            this.where = where;
        }

        public static TerminalSql join(String join) {
            return new TerminalSql(join, null);
        }

        public static TerminalSql where(String where) {
            return new TerminalSql(null, where);
        }

        public static TerminalSql joinWhere(String join, String where) {
            return new TerminalSql(join, where);
        }
    }

    protected final Key key;
    protected final Operator operator;
    protected final Value value;

    protected ExpressionTerminal(Key left, Operator operator, Value right) {
        this.key = left;
        this.operator = operator;
        this.value = right;
    }

    @Override
    public final boolean isAndGroupable() {
        return true;
    }

    @Override
    public boolean isOrGroupable() {
        return true;
    }

    @Override
    public final ExpressionTerminal isTerminal() {
        return this;
    }

    @Override
    public final ExpressionLogical isLogical() {
        return null;
    }

    protected abstract ExpressionTerminalStandard isStandardExpression();

    protected abstract ExpressionTerminalCustom isCustomExpression();

    /**
     * @return left operand of the expression
     */
    public Key getKey() {
        return key;
    }

    public Value getValue() {
        return value;
    }

    /**
     * Stores the incoming counter and returns it plus one, so a call with 3 numbers this terminal
     * 3 and lets the next sibling start at 4.
     */
    @Override
    protected final int markTerminalIndex(int index) {
        this.index = index++;
        return index;
    }

    /**
     * Terminals consume no group numbers, so the counter passes through unchanged.
     */
    @Override
    protected final int markGroupIndex(int index) {
        return index;
    }

    @Override
    protected final int getTerminalIndex() {
        return index;
    }

    /**
     * Strips the ExpressionTerminal prefix from the runtime class name, so a custom terminal
     * prints as Custom[key op value].
     */
    @Override
    protected String toStringNode() {
        return this.getClass().getSimpleName().substring(ExpressionTerminal.class.getSimpleName().length())+"["+key+" "+operator+" "+value+"]";
    }

    public final Operator getOperator() {
        return operator;
    }

    @Override
    public Expression not() {
        return null;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, operator, value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison means a custom and a standard terminal with equal key, operator
        // and value never compare equal.
        if(this.getClass() != obj.getClass()) {
            return false;
        }
        ExpressionTerminal other = (ExpressionTerminal) obj;
        return  Objects.equals(key, other.key)
             && operator == other.operator
             && Objects.equals(value, other.value);
    }
}
