/*
 * Inner node of the filter tree, joining two subtrees with AND or OR. A subtree made only of ANDs
 * is written by the flat query in Expression. Otherwise each side is written on its own, and the
 * two results are combined with INTERSECT for AND or UNION for OR inside a derived table named
 * from the group index. Index marking, negation, field replacement and key lookup all recurse the
 * same way, left child first, then right.
 */
package com.sydeto.persistence.custom.search.search.node;

import com.sydeto.persistence.custom.api.StandardField;
import com.sydeto.service.core.search.SqlBuilder;

import java.util.Map;
import java.util.Objects;

public class ExpressionLogical extends Expression {

    public static enum LogicalOperator {
        AND, OR;

        /**
         * Swaps AND and OR for negation.
         */
        public LogicalOperator not() {
            return this == AND ? OR : AND;
        }
    };

    protected final Expression       left;
    protected final LogicalOperator  operator;
    protected final Expression       right;

    public ExpressionLogical(Expression left, LogicalOperator operator, Expression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    @Override
    public final boolean isAndGroupable() {
        // A single OR anywhere below makes the whole subtree non-groupable, which sends it down
        // the INTERSECT or UNION path.
        return operator == LogicalOperator.AND &&
                left.isAndGroupable() && right.isAndGroupable();
    }

    @Override
    public final boolean isOrGroupable() {
        return operator == LogicalOperator.OR && 
                left.isOrGroupable() && right.isOrGroupable();
    }

    @Override
    public final ExpressionTerminal isTerminal() {
        return null;
    }

    @Override
    public final ExpressionLogical isLogical() {
        return this;
    }

    public final Expression getLeft() {
        return left;
    }

    public final Expression getRight(){
        return right;
    }

    /**
     * Derived-table name, e.g. group index 4 gives ST4; separate group indexes keep nested derived
     * tables apart.
     */
    public final String getUnionAlias() {
        return "ST" + getGroupIndex();
    }

    @Override
    protected SqlBuilder toSql(SqlBuilder sql, String clazz,
                                String mainTableAlias, ParameterCollector queryParameters) {

        // Expression.toSql supports isAndGroupable=true only
        if (isAndGroupable()) {
            return super.toSql(sql, clazz,
                    mainTableAlias, queryParameters);
        } else if (operator == LogicalOperator.AND) {

            // AND with an OR somewhere below: both sides are built from the same base builder and
            // intersected, so only rows returned by both sides remain.
            String alias = getUnionAlias();

            SqlBuilder subQuery = SqlBuilder.selectFrom(
                    alias+ ".*",
                    "((" + left.toSql(sql, clazz, mainTableAlias, queryParameters) + ") INTERSECT ("
                            + right.toSql(sql, clazz, mainTableAlias, queryParameters) + ")) AS "
                            + alias);

            return subQuery;

        } else if (operator == LogicalOperator.OR) {

            // OR: the rows returned by either side.
            String alias = getUnionAlias();

            SqlBuilder subQuery = SqlBuilder.selectFrom(
                    alias+ ".*",
                    "((" + left.toSql(sql, clazz, mainTableAlias, queryParameters) + ") UNION ("
                            + right.toSql(sql, clazz, mainTableAlias, queryParameters) + ")) AS "
                            + alias);

            return subQuery;
        } else {
            // unreachable code
            throw new IllegalStateException();
        }
    }

    @Override
    protected final int markTerminalIndex(int index) {
        // The left subtree is numbered first, then the right, so terminals get indexes in reading
        // order.
        return right.markTerminalIndex(left.markTerminalIndex(index));
    }

    @Override
    protected final int markGroupIndex(int index) {
        // Children first, then this node takes the next index: if the children return 5, this node
        // gets 5 and returns 6.
        int markGroupIndex = right.markGroupIndex(left.markGroupIndex(index));
        this.index = markGroupIndex++;
        return markGroupIndex;
    }

    @Override
    protected String toStringNode() {
        return "ExpressionLogical " + operator+ "[\n"+left+"\n"+right+"]";
    }

    @Override
    public ExpressionLogical not() {
        // De Morgan: (a AND b).not() gives (not a) OR (not b).
        return new ExpressionLogical(left.not(), operator.not(), right.not());
    }

    @Override
    protected String toStringNode(int shift) {
        // The operator goes on its own line, with the children one level deeper.
        StringBuilder builder = new StringBuilder();
        builder.append(shift(shift));
        builder.append(operator);
        builder.append('\n');
        builder.append(left.toStringNode(shift+1));
        builder.append('\n');
        builder.append(right.toStringNode(shift+1));
        return builder.toString();
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, operator, right);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ExpressionLogical other = (ExpressionLogical) obj;
        // Order matters: a AND b does not equal b AND a. getClass also keeps subclass instances
        // from equalling this class.
        return Objects.equals(left, other.left) && operator == other.operator && Objects.equals(right, other.right);
    }

    @Override
    protected Expression withStandardFields(Map<String, StandardField> fields) {
        Expression newLeft = left.withStandardFields(fields);
        Expression newRight = right.withStandardFields(fields);
        // Returning this when neither child changed keeps an unchanged tree identical by
        // reference, which the same check relies on one level up.
        if(newLeft==left && newRight==right) {
            return this;
        } else {
            return new ExpressionLogical(newLeft, operator, newRight);
        }
    }

    @Override
    public Expression extendCustomAnyWithStandard(boolean includeCustomFields, StandardField... standardFields) {
        Expression newLeft = left.extendCustomAnyWithStandard(includeCustomFields, standardFields);
        Expression newRight = right.extendCustomAnyWithStandard(includeCustomFields, standardFields);
        // Same identity rule as withStandardFields, so untouched subtrees are not rebuilt.
        if(newLeft==left && newRight==right) {
            return this;
        } else {
            return new ExpressionLogical(newLeft, operator, newRight);
        }
    }

    @Override
    public boolean hasCustomKey(String key) {
        // True if either side mentions the key, whatever the operator.
        return left.hasCustomKey(key) || right.hasCustomKey(key);
    }

    @Override
    public boolean hasStandardKey(String key) {
        return left.hasStandardKey(key) || right.hasStandardKey(key);
    }

}
